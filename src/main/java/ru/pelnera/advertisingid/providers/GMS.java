package ru.pelnera.advertisingid.providers;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import ru.pelnera.advertisingid.bean.AdvertiserInfo;
import ru.pelnera.advertisingid.interfaces.IAdvertiserProvider;

/**
 * Класс для получения рекламного идентификатора google сервисов.
 */
public class GMS implements IAdvertiserProvider {
	/**
	 * Функция позволяет определить рекламный идентификатор.
	 *
	 * @param context - контекст приложения;
	 * @return информация о рекламном идентификаторе.
	 */
	public static AdvertiserInfo processFindAdvInfo(Context context)
		throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Delegates to the shared reflective lookup with the Google client class. Its exceptions
		// propagate unchanged to the caller.
		return IAdvertiserProvider.processFindAdvInfo(context, EAdvertisingProvider.GOOGLE);
	}
}

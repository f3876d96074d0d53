package ru.pelnera.advertisingid;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import com.google.android.gms.common.GoogleApiAvailability;

import ru.pelnera.advertisingid.bean.AdvertiserInfo;
import ru.pelnera.advertisingid.providers.AdvertiserFactory;
import ru.pelnera.advertisingid.providers.EAdvertisingProvider;

/**
 * Класс для нахождения информации о рекламном идентификаторе сервисов Google или Huawei.
 */
public class AdvertiserClientIdFinder {

	/**
	 * Функция проверяет на возможность работы с провайдером.
	 *
	 * @param context   - контекст приложения;
	 * @param providers - сет, в который записываем возможные провайдеры.
	 * @return если true - доступен хоть один из расширений, в противном случае false.
	 */
	private static boolean isAllowCollectAdvInfo(Context context, Set<EAdvertisingProvider> providers) {
		// Refuses the main thread, since the provider lookups are blocking calls.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return false;
		}
		if (context == null) {
			return false;
		}

		// A provider counts as available only if its client class is on the classpath. UNKNOWN is
		// never probed because getValues omits it.
		EAdvertisingProvider[] values = EAdvertisingProvider.getValues();
		for (EAdvertisingProvider value : values) {
			try {
				Class.forName(value.getClassName());
				providers.add(value);
			} catch (ClassNotFoundException ignored) {
				new StringBuilder().append("Provider not found :").append(value.name());
			}
		}
		if (providers.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Функция запускает механизм определения провайдера.
	 *
	 * @param context - контекст приложения для получения модуля рекламы.
	 * @return информация о рекламном идентификаторе; пустой объект, если получить её не удалось.
	 */
	public static AdvertiserInfo process(Context context) {
		// Every failure path returns this empty object, never null.
		AdvertiserInfo advertiserInfo = new AdvertiserInfo();
		Set<EAdvertisingProvider> providers = new HashSet<EAdvertisingProvider>();
		if (!isAllowCollectAdvInfo(context, providers)) return advertiserInfo;
		try {
			EAdvertisingProvider providerSearch = null;
			// Google is chosen only when this check returns SUCCESS. Huawei is considered only
			// otherwise, and only when the brand is exactly "HUAWEI" or "HONOR" (case-sensitive).
			if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS) {
				if (providers.contains(EAdvertisingProvider.GOOGLE)) {
					providerSearch = EAdvertisingProvider.GOOGLE;
				}
			} else {
				String deviceBrand = android.os.Build.BRAND;
				if (deviceBrand.equals("HUAWEI") || deviceBrand.equals("HONOR")) {
					if (providers.contains(EAdvertisingProvider.HUAWEI)) {
						providerSearch = EAdvertisingProvider.HUAWEI;
					}
				}
			}
			if (providerSearch != null) {
				try {
					return AdvertiserFactory.build(context, providerSearch);
				} catch (InvocationTargetException e) {
					new StringBuilder().append(providerSearch.name()).append(" Services not available");
					return advertiserInfo;
				} catch (Exception e) {
					new StringBuilder().append("Error connecting to ").append(providerSearch.name()).append(" Services");
					return advertiserInfo;
				}
			}
		} catch (Exception ignored) {
		}
		return advertiserInfo;
	}
}

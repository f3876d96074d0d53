/*
 * Reads the advertising id through reflection. It loads the client class named by the enum value
 * and calls its static getAdvertisingIdInfo(Context). It then reads getId and
 * isLimitAdTrackingEnabled from the returned object. Reflection failures propagate to the caller,
 * and an exception thrown inside the SDK arrives wrapped as InvocationTargetException.
 */
package ru.pelnera.advertisingid.interfaces;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import ru.pelnera.advertisingid.bean.AdvertiserInfo;
import ru.pelnera.advertisingid.providers.EAdvertisingProvider;

public interface IAdvertiserProvider {

	static AdvertiserInfo processFindAdvInfo(Context context, EAdvertisingProvider providerName)
		throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class clientClass = Class.forName(providerName.getClassName());

		Method method = clientClass.getMethod("getAdvertisingIdInfo", Context.class);
		// The target object is null because getAdvertisingIdInfo is looked up as a static method.
		Object advertisingIdInfo = method.invoke(null, context);

		Method isLimitAdTrackingEnabled = advertisingIdInfo.getClass().getMethod("isLimitAdTrackingEnabled");
		Boolean limitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(advertisingIdInfo);

		Method getId = advertisingIdInfo.getClass().getMethod("getId");
		String id = (String) getId.invoke(advertisingIdInfo);

		return new AdvertiserInfo(providerName, id, limitAdTracking);
	}
}

/*
 * Dispatches a provider to its reflective lookup: GMS handles GOOGLE and HMS handles HUAWEI. A
 * null provider gives null, and UNKNOWN throws IllegalArgumentException.
 */
package ru.pelnera.advertisingid.providers;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import ru.pelnera.advertisingid.bean.AdvertiserInfo;

public class AdvertiserFactory {
	public static AdvertiserInfo build(Context context, EAdvertisingProvider providerName)
		throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		if (providerName == null) {
			return null;
		}

		switch (providerName) {
			case GOOGLE:
				return GMS.processFindAdvInfo(context);
			case HUAWEI:
				return HMS.processFindAdvInfo(context);
			default:
				throw new IllegalArgumentException("Unknown provider " + providerName);
		}
	}
}

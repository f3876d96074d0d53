package ru.pelnera.advertisingid.providers;

/**
 * Enum, помогающий определить нужный SDK.
 */
public enum EAdvertisingProvider {
	/**
	 * Each is the fully qualified name of the provider's client class, passed to Class.forName.
	 */
	GOOGLE("com.google.android.gms.ads.identifier.AdvertisingIdClient"),
	HUAWEI("com.huawei.hms.ads.identifier.AdvertisingIdClient"),
	UNKNOWN("");

	private String className;

	EAdvertisingProvider(String className) {
		this.className = className;
	}

	/**
	 * Excludes UNKNOWN, whose class name is empty.
	 */
	public static EAdvertisingProvider[] getValues() {
		return new EAdvertisingProvider[]{
			GOOGLE,
			HUAWEI
		};
	}

	public String getClassName() {
		return this.className;
	}
}

package ru.pelnera.advertisingid.providers;

/**
 * Enum, помогающий определить нужный SDK.
 */
public enum EAdvertisingProvider {
	/**
	 * Each path is a fully qualified class name passed to Class.forName.
	 */
	GOOGLE("com.google.android.gms.ads.identifier.AdvertisingIdClient"),
	HUAWEI("com.huawei.hms.ads.identifier.AdvertisingIdClient"),
	UNKNOWN("");

	private String _packagePath;

	EAdvertisingProvider(String packagePath) {
		this._packagePath = packagePath;
	}

	/**
	 * Excludes UNKNOWN, whose empty path names no class.
	 */
	public static EAdvertisingProvider[] getValues() {
		return new EAdvertisingProvider[]{
			GOOGLE,
			HUAWEI
		};
	}

	public String getPackagePath() {
		return this._packagePath;
	}
}

package ru.pelnera.advertisingid.bean;

import ru.pelnera.advertisingid.providers.EAdvertisingProvider;

/**
 * Класс, содержащий информацию о результатах выполнения AdvertiserClientIdFinder
 */
public class AdvertiserInfo {

	/**
	 * All fields are final and set once in a constructor.
	 */
	private final EAdvertisingProvider provider;
	private final String id;
	private final Boolean isLimitAdTrackingEnabled;

	/**
	 * Empty result: provider UNKNOWN, empty id, and a null limit flag meaning the flag is unknown
	 * rather than false.
	 */
	public AdvertiserInfo() {
		provider = EAdvertisingProvider.UNKNOWN;
		id = "";
		isLimitAdTrackingEnabled = null;
	}

	/**
	 * Конструктор.
	 *
	 * @param provider                - провайдер данных;
	 * @param id                      - рекламный идентификатор.
	 */
	public AdvertiserInfo(EAdvertisingProvider provider, String id, Boolean isLimitAdTrackingEnabled) {
		this.provider = provider;
		this.id = id;
		this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
	}

	/**
	 * Функция позволяет получить идентификатор, полученный сервисов.
	 *
	 * @return строка с рекламным идентификатором сервисов.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Функция позволяет получить название сетевого сервиса.
	 *
	 * @return объект {@link EAdvertisingProvider}.
	 */
	public EAdvertisingProvider getProvider() {
		return this.provider;
	}

    /**
     * May return null, so unboxing it without a check throws NullPointerException.
     */
    public Boolean isLimitAdTrackingEnabled() {
		return isLimitAdTrackingEnabled;
	}
}

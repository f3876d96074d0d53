/*
 * Abstract hardware-backed key with readiness checks, deletion and byte encryption, plus a shared
 * key name (isLegacyDevice returns false, so "PCSDKHWKey") and a one-permit fair semaphore.
 */
package app.crypto;

import java.util.concurrent.Semaphore;

public abstract class HardwareKey {

    public static final String hwKeyName = NetworkUtils.isLegacyDevice() ? "PayControlHWKey" : "PCSDKHWKey";
    public static Semaphore hwSemaphore = new Semaphore(1, true);

    public abstract boolean isReady();

    public abstract boolean deleteKey();

    public abstract byte[] encrypt(final byte[] bytes);

    public abstract byte[] decrypt(final byte[] bytes);

}

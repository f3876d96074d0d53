/*
 * Picks and caches one hardware key store for the process, an RSA store below Android M and the
 * AES/CBC singleton from M on, and forwards key deletion, readiness and data calls to it.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;

// Provides the crypto store matching the Android version
public final class CryptoStoreProvider {
    public static HardwareKey cryptoStore;

    public static boolean deleteKey(Context context) {
        return getStore(context).deleteKey();
    }

    /**
     * Only the first call chooses the store, so the context matters only then, and only below M.
     */
    public static HardwareKey getStore(Context context) {
        if (cryptoStore == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                cryptoStore = new RsaKeyStoreCipher(context);
            } else {
                cryptoStore = AesCbcCryptoStore.getInstance();
            }
        }
        return cryptoStore;
    }

    public static void initStore(Context context) {
        getStore(context).isReady();
    }

    /**
     * Maps onto the store's encrypt, which in the AES stores decrypts; both helpers pass a null
     * context, which is used only if no store is cached yet.
     */
    public static byte[] decrypt(byte[] ciphered) {
        return getStore(null).encrypt(ciphered);
    }

    public static byte[] encrypt(byte[] clear) {
        return getStore(null).decrypt(clear);
    }

} // end CryptoStoreProvider

package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's hardware-backed keystore, the "AndroidKeyStore" provider, which
 * Robolectric lacks. Keys live in this process's memory: AES keys made by KeyGenerator and EC
 * (P-256) key pairs made by KeyPairGenerator from a KeyGenParameterSpec, stored under its alias
 * and read back through KeyStore. The keys are real software keys, so wrapping with them is real
 * encryption. The host registers it with register().
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, Key> keys = new ConcurrentHashMap<>();
    static final Map<String, Certificate> certificates = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /**
     * One provider per JVM; one left by another Robolectric class loader is replaced, as it would
     * not accept this loader's KeyGenParameterSpec (its keys are then gone, as after a reboot).
     */
    public static synchronized void register() {
        Provider current = Security.getProvider("AndroidKeyStore");
        if (current != null && current.getClass() == AndroidKeyStoreProvider.class) return;
        if (current != null) Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = certificates.get(alias);
            return c == null ? null : new Certificate[]{c};
        }
        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        /**
         * A device keystore gives each entry's creation date; this stub always gives null.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * The chain is dropped here, where a device keystore keeps a private key's certificate
         * chain.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { certificates.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); certificates.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        /**
         * A certificate-only entry is never reported as one here, and containsAlias, size and
         * aliases miss it, unlike on a device.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        /**
         * Only the key size and alias come from the spec; the purposes, block modes, padding and
         * user-authentication rules that a device enforces on use are ignored.
         */
        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Always P-256, whatever key size or curve the spec names; a device honours them.
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                keys.put(spec.getKeystoreAlias(), pair.getPrivate());
                certificates.put(spec.getKeystoreAlias(), new PublicKeyHolder(pair.getPublic()));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * What the keystore keeps beside a private key: its public key (a device would hold a
     * self-signed certificate).
     */
    static final class PublicKeyHolder extends Certificate {
        private final PublicKey publicKey;

        PublicKeyHolder(PublicKey publicKey) {
            super("public key");
            this.publicKey = publicKey;
        }

        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
        @Override public String toString() { return "public key " + publicKey; }
        @Override public PublicKey getPublicKey() { return publicKey; }
    }
}

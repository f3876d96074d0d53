/*
 * Every CryptoHelper operation here refuses to run. The methods that return KeyResult,
 * CipherResult or HmacResult each build a fresh result whose error field holds a PcError with code
 * 15 wrapping an IllegalStateException. createMac throws that exception instead, and deleteKeyPair
 * returns code 15 with no cause. No state is kept beyond the lazily created shared instance, so
 * callers must check the error (or catch the exception) before using any output.
 */
package app.crypto;

import app.errors.PcError;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * This class is used when GOST cryptography is disabled in SDK
 */
public class GostUnsupportedProvider extends CryptoHelper {

    public static GostUnsupportedProvider instance;

    /**
     * Creates the object on the first call and returns that same object on every later call; a
     * value assigned directly to the public instance field is returned as is.
     */
    public static GostUnsupportedProvider getInstance() {
        if (instance == null) {
            instance = new GostUnsupportedProvider();
        }
        return instance;
    }

    /**
     * Returns the PcError itself rather than a result wrapper; the alias and both credential
     * arrays are never read, so nothing about the stored key changes.
     */
    public PcError changeKeyProtection(String alias, byte[] oldCredentials, byte[] newCredentials) {
        return new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
    }

    @Override
    public KeyResult deriveKey(byte[] pin, byte[] salt, int pinHashes) {
        // The error is the only field this method sets, so callers must test error before reading
        // anything else from the KeyResult.
        KeyResult keyResult = new KeyResult();
        keyResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return keyResult;
    }

    @Override
    public CipherResult generateKeyPair(byte[] credentials) {
        CipherResult cipherResult = new CipherResult();
        cipherResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return cipherResult;
    }

    @Override
    public Mac createMac(byte[] macKey) {
        // A Mac has no error slot, so this failure reaches the caller as an unchecked
        // IllegalStateException that must be caught.
        throw new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms");
    }

    @Override
    public HmacResult decrypt(SecretKey secretKey, byte[] dataBytes, byte[] ivBytes, byte[] macKey) {
        // encrypt, decrypt, calculateHash, loadPublicKey, generateHmac and sign all share this
        // shape: a new HmacResult carrying only the code 15 error.
        HmacResult decryptResult = new HmacResult();
        decryptResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return decryptResult;
    }

    @Override
    public HmacResult encrypt(SecretKey secretKey, byte[] dataBytes, byte[] ivBytes, byte[] macKey) {
        HmacResult encryptResult = new HmacResult();
        encryptResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return encryptResult;
    }

    @Override
    public HmacResult calculateHash(byte[] data) {
        HmacResult hmacResult = new HmacResult();
        hmacResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return hmacResult;
    }

    @Override
    public HmacResult loadPublicKey(String alias) {
        HmacResult hmacResult = new HmacResult();
        hmacResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return hmacResult;
    }

    @Override
    public HmacResult generateHmac(byte[] macKey, ByteSource byteSource) {
        HmacResult hmacResult = new HmacResult();
        hmacResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return hmacResult;
    }

    @Override
    public HmacResult sign(String keyAlias, byte[] privateKey, byte[] credentials, ByteSource data) {
        // The alias, private key bytes, credentials and ByteSource are all ignored; no data is
        // read from the source.
        HmacResult hmacResult = new HmacResult();
        hmacResult.error = new PcError(15, new IllegalStateException("This version of DALREMEX is not designed to work with GOST algorithms"));
        return hmacResult;
    }

    /**
     * Ignores the alias and returns code 15 without a cause.
     */
    @Override
    public PcError deleteKeyPair(String alias) {
        return new PcError(15);
    }

}

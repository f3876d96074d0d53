/*
 * Confirms and declines a user's transactions, and generates key pairs, off the main thread.
 * execute first validates the subscription, unlocks the kHMAC with the hardware key and a
 * key-encryption key derived from the credentials handle and user id, and, when there is something
 * to confirm, also unlocks the ECDSA private key. It then submits one task per transaction to a
 * fixed pool sized by getThreadCount, and every task reads the same unlocked keys. Setup errors
 * reach the callback on the main thread through SdkManager.runOnMainThread, while per-transaction
 * results are delivered from the pool threads. requestKeyPair runs generateKeyPair on a new
 * thread, which posts its outcome to the main thread.
 */
package app.crypto;

import app.errors.KeyGenerator;
import app.errors.KeyPairCallback;
import app.errors.PcError;
import app.errors.TransactionsCallback;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RegularKeysProcessor implements KeyGenerator {
    private static final String LOG_TAG = "PCRegularKeysProcessor";
    public static RegularKeysProcessor instance;

    /**
     * Creates the processor on the first call, while the field is null, and returns that same
     * object afterwards.
     */
    public static RegularKeysProcessor getInstance() {
        if (instance == null) {
            instance = new RegularKeysProcessor();
        }
        return instance;
    }

    /**
     * Returns at once; the key pair is generated on a new thread outside any pool, and the
     * callback runs later on the main thread.
     */
    @Override
    public void requestKeyPair(final PCUser aUser, final KeyPairCallback aCallback) {
        new Thread(() -> generateKeyPair(aUser, aCallback)).start();
    }

    /**
     * Validation and key unlocking run on the calling thread, which blocks until they finish; only
     * the per-transaction work is parallel. Each setup failure reports one error and returns
     * before any transaction is processed.
     */
    @Override
    public void execute(final PCUser aUser, final List<PCTransaction> aTransactionsToConfirm, final List<PCTransaction> aTransactionsToDecline, final TransactionsCallback aCallback) {
        PcLogger.info(LOG_TAG,
                " --- processing transactions: " + (aTransactionsToConfirm == null ? 0 : aTransactionsToConfirm.size()) + " to be confirmed; "
                + (aTransactionsToDecline == null ? 0 : aTransactionsToDecline.size()) + " to be declined");
        PcLogger.info(LOG_TAG, "STEP 1. Checking if PCUser is in valid state");
        // A non-zero code means the user cannot confirm or decline, and that code becomes the
        // PcError passed to onError.
        int res = PcSyncHelper.validateSubscription(aUser);
        if (res != 0) {
            PcLogger.error(LOG_TAG, "User " + aUser.userId + " is in inappropriate state to perform confirmation or declination");
            SdkManager.runOnMainThread(() -> reportStateError(aCallback, res));
            return;
        }
        PcLogger.info(LOG_TAG, "STEP 2. Extracting kHMAC to reuse for processing all transactions");
        // The kHMAC goes through the hardware key's encrypt, which in the AES stores runs the
        // cipher in decrypt mode; a null result is reported as error 16.
        byte[] encryptedKhmac = aUser.getHardwareKey().encrypt(aUser.getKHmac());
        if (encryptedKhmac == null) {
            SdkManager.runOnMainThread(() -> reportKhmacMissing(aCallback));
            return;
        }

        // The key-encryption key comes from the credentials handle data and the user id bytes, and
        // it unlocks both the kHMAC and, later, the ECDSA key.
        CryptoHelper.KeyResult derived = aUser.getCryptoHelper().deriveKeyEncryptionKey(HandleHelper.getData(aUser.credentialsHandle), aUser.userId.getBytes());
        if (derived.error != null) {
            PcLogger.error(LOG_TAG, "Failed to generate KEK");
            SdkManager.runOnMainThread(() -> reportKekFailure(aCallback, derived));
            return;
        }

        // 1 is the data type of the kHMAC blob
        CryptoHelper.HmacResult hmacRes = aUser.decryptKey(derived.secretKey, encryptedKhmac, 1);
        if (hmacRes.error != null) {
            SdkManager.runOnMainThread(() -> reportKhmacError(aCallback, hmacRes));
            return;
        }


        PcLogger.info(LOG_TAG, "STEP 3. Preparing thread pool to process transactions in parallel");
        // Null and empty lists are treated alike, and transCount is the sum of both sizes; for
        // example, 3 to confirm and 2 to decline give 5.
        boolean areTransToConfirm = aTransactionsToConfirm != null && aTransactionsToConfirm.size() > 0;
        boolean areTransToDecline = aTransactionsToDecline != null && aTransactionsToDecline.size() > 0;
        int transCount = 0;
        if (areTransToConfirm) {
            transCount += aTransactionsToConfirm.size();
        }
        if (areTransToDecline) {
            transCount += aTransactionsToDecline.size();
        }
        int threadsCount = getThreadCount(transCount);
        PcLogger.info(LOG_TAG, "Processing " + transCount + " transactions in " + threadsCount + " threads");
        ExecutorService threadPool;
        // getThreadCount never returns less than 1; if creating the fixed pool still throws, a
        // single-thread executor is used instead.
        try {
            threadPool = Executors.newFixedThreadPool(threadsCount);
        } catch (Exception e) {
            PcLogger.errorWithThrowable(LOG_TAG, "Failed to allocate " + threadsCount + " threads", e);
            threadPool = Executors.newSingleThreadExecutor();
        }

        PcLogger.info(LOG_TAG, "STEP 4. Executing confirmation tasks");
        final byte[] ecdsaKey;
        // The private key is unlocked only when there are transactions to confirm; a user without
        // ecdsaKeyBlob passes a null key to TransactionsManager.signTransaction.
        if (areTransToConfirm) {
            if (aUser.ecdsaKeyBlob != null) {
                PcLogger.info(LOG_TAG, "STEP 4.1. Extracting private key to sign all the transactions");
                byte[] encrEcdsa = aUser.getHardwareKey().encrypt(aUser.getEcdsaEncrypted());
                if (encrEcdsa == null) {
                    SdkManager.runOnMainThread(() -> reportEcdsaKeyMissing(aCallback));
                    // No task has been submitted yet, so this shutdown only releases the pool
                    // before returning.
                    threadPool.shutdown();
                    return;
                }
                // 6 is the data type of the ECDSA private key blob
                CryptoHelper.HmacResult ecdsaRes = aUser.decryptKey(derived.secretKey, encrEcdsa, 6);
                PcLogger.info(LOG_TAG, "Private key was extracted: " + (ecdsaRes.hmac != null));
                if (ecdsaRes.error != null) {
                    SdkManager.runOnMainThread(() -> reportEcdsaKeyError(aCallback, ecdsaRes));
                    threadPool.shutdown();
                    return;
                }
                ecdsaKey = ecdsaRes.hmac;
            } else {
                ecdsaKey = null;
            }
            for (final PCTransaction trans : aTransactionsToConfirm) {
                // Every task shares the same hmacRes and ecdsaKey objects; tasks may finish in any
                // order, and their callbacks arrive on pool threads.
                threadPool.submit(() -> processConfirmation(trans, aUser, hmacRes, ecdsaKey, aCallback));
            }
        }

        PcLogger.info(LOG_TAG, "STEP 5. Executing declination tasks");
        if (areTransToDecline) {
            for (final PCTransaction trans : aTransactionsToDecline) {
                threadPool.submit(() -> processDeclination(trans, aUser, hmacRes, aCallback));
            } // end submit loop for transactions
        } // end if there are transactions to decline
        // The submitted tasks still run; the pool's threads end once they are done.
        threadPool.shutdown();
    } // end execute

    /**
     * Uses one thread fewer than there are processors, capped by the transaction count and raised
     * to at least 1: 8 processors and 3 transactions give 3, 8 and 20 give 7, and 1 processor
     * gives min(0, n) = 0, raised to 1.
     */
    public int getThreadCount(int aTransactionCount) {
        int minSize = Math.min(Runtime.getRuntime().availableProcessors() - 1, aTransactionCount);
        if (minSize == 0) {
            minSize = 1;
        }
        return minSize;
    }

    public static void reportStateError(final TransactionsCallback aCallback, final int error) {
        aCallback.onError(new PcError(error));
    }

    /**
     * A missing kHMAC and a missing ECDSA key are both reported with error code 16.
     */
    public static void reportKhmacMissing(final TransactionsCallback aCallback) {
        aCallback.onError(new PcError(16));
    }

    public static void reportEcdsaKeyMissing(final TransactionsCallback aCallback) {
        aCallback.onError(new PcError(16));
    }

    /**
     * Forwards the error object produced by key derivation unchanged; the two HmacResult reporters
     * below do the same with their results.
     */
    public static void reportKekFailure(final TransactionsCallback aCallback, final CryptoHelper.KeyResult aKekResult) {
        aCallback.onError(aKekResult.error);
    }

    public static void reportKhmacError(TransactionsCallback aCallback, CryptoHelper.HmacResult aKhmacResult) {
        aCallback.onError(aKhmacResult.error);
    }

    public static void reportEcdsaKeyError(TransactionsCallback aCallback, CryptoHelper.HmacResult aEcdsaResult) {
        aCallback.onError(aEcdsaResult.error);
    }

    /**
     * Runs on a pool thread and calls onDeclined there rather than on the main thread; it uses
     * only the kHMAC bytes from aResult.
     */
    public static void processDeclination(final PCTransaction aTransaction, final PCUser aUser, final CryptoHelper.HmacResult aResult, final TransactionsCallback aCallback) {
        PcLogger.debug(LOG_TAG, "Getting declination result for transaction " + aTransaction.version);
        PCExtendedInfo res = TransactionsManager.declineTransaction(aUser, aTransaction, aResult.hmac);
        PcLogger.debug(LOG_TAG, "Got declination result for transaction " + aTransaction.version);
        aCallback.onDeclined(res);
    }

    /**
     * Signs with the kHMAC and the shared ECDSA key, then calls onConfirmed on the pool thread, so
     * callbacks from several tasks can overlap.
     */
    public static void processConfirmation(final PCTransaction aTransaction, final PCUser aUser, final CryptoHelper.HmacResult aResult, final byte[] ecdsaKey, final TransactionsCallback aCallback) {
        PcLogger.debug(LOG_TAG, "Getting confirmation result for transaction " + aTransaction.version);
        ConfigHolder result = TransactionsManager.signTransaction(aUser, aTransaction, aResult.hmac, ecdsaKey);
        PcLogger.debug(LOG_TAG, "Got confirmation result for transaction " + aTransaction.version);
        aCallback.onConfirmed(result);
    }

    /**
     * A non-null PcError from generateKeyPair means failure and goes to onError. Null means
     * success, and the user's public key is delivered.
     */
    public static void generateKeyPair(final PCUser aUser, final KeyPairCallback aCallback) {
        PcLogger.info(LOG_TAG, "Generating keypair");
        PcError res = aUser.generateKeyPair(PCUser.KeyType.SIGNATURE);
        PcLogger.info(LOG_TAG, "Done with result " + res);
        if (res != null) {
            SdkManager.runOnMainThread(() -> reportKeyPairError(aCallback, res));
        } else {
            SdkManager.runOnMainThread(() -> reportPublicKey(aCallback, aUser));
        }
    }

    /**
     * Delivers the generation error. reportPublicKey delivers the public key on success.
     */
    public static void reportKeyPairError(final KeyPairCallback aCallback, final PcError aResult) {
        aCallback.onError(aResult);
    }

    /**
     * Reads aUser.publicKey on the main thread, after generateKeyPair has returned without an
     * error.
     */
    public static void reportPublicKey(final KeyPairCallback aCallback, PCUser aUser) {
        aCallback.onSuccess(aUser.publicKey);
    }


}

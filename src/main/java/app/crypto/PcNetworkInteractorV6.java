/*
 * Builds and sends the v6 credential requests (credentials setup, online activation, code check
 * and salt retrieval), each as an asynchronous POST through executeAsync, which comes from
 * NetworkInteractorV5. The three code-based requests hash the entered value followed by the user's
 * decoded B token, then bind that hash to a corrected timestamp. Setup binds it with an HMAC;
 * activation and the check use a second hash. A local failure stops a method before any request
 * goes out and is reported on the main thread through the static report helpers. Server outcomes
 * reach the CredentialsListener as onResponse, onCancel, onError or onSuccess. The class declares
 * no fields; it reads the user object and the shared PcSyncHelper time source.
 */
package app.crypto;

import android.content.Context;
import android.os.Bundle;

import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.CredentialsListener;
import app.errors.PcError;

import java.nio.charset.StandardCharsets;

/**
 * Network interactor that uses the v6 API methods.
 */
public class PcNetworkInteractorV6 extends NetworkInteractorV5 {
    /**
     * Passes the url and context unchanged to NetworkInteractorV5; this subclass adds no
     * construction state.
     */
    public PcNetworkInteractorV6(String url, Context context) {
        super(url, context);
    }

    /**
     * API version 6 adds the online activation and credentials requests below.
     */
    @Override
    public int getApiVersion() {
        return 6;
    }

    @Override
    public int getRequestVersion() {
        // The request version is returned independently of getApiVersion, so it reports 3 while
        // the API version reports 6.
        return 3;
    }

    @Override
    public void setCredentials(final PCUser curUser, String activationValue,
                          final CredentialsListener listener) {
        // Sets up credentials for the user: sends SHA-256(code || B) as the check value
        // together with a confirmation HMAC over it and the timestamp.

        Bundle params = new Bundle();
        // Everything that runs synchronously sits inside this try, including the executeAsync
        // dispatch. A malformed base64 token, or a null activationValue that makes getBytes throw,
        // lands in the catch below and is reported as PcError(7).
        try {
            final byte[] tokenB = HexUtils.base64Decode(curUser.tokenB);
            final byte[] activationBytes
                    = activationValue.getBytes(StandardCharsets.UTF_8);

            // SHA-256(code || B), sent as the "check_value" value.
            CryptoHelper.HmacResult checkHmac = curUser.getCryptoHelper()
                    .calculateHash(NetworkUtils.concatBytes(activationBytes, tokenB));
            // A failed hash ends setup here, before the key work or any request is made.
            if (checkHmac.error != null) {
                SdkManager.runOnMainThread(() -> reportSetupEncryptError(listener, checkHmac));
                return;
            }

            // SHA-256(code || B) followed by the timestamp
            long totpTimestamp = PcSyncHelper.timeSource.correctedTimeSeconds();
            // The same hash bytes serve twice: base64-encoded as check_value, and as the prefix of
            // the buffer that confirm_code is computed over.
            byte[] binaryCode = checkHmac.hmac;
            // The buffer is the hash bytes followed by the bytes of the timestamp; the same
            // timestamp value is later put into params so the server can rebuild this buffer.
            byte[] concatBuff = NetworkUtils.concatBytes(
                    binaryCode, HexUtils.longToBytes(totpTimestamp));
            // The user's KHmac is passed through the hardware key's encrypt; a null result is
            // treated as a missing key and reported with PcError(16), the only place that code is
            // used here.
            byte[] kHmac = curUser.getHardwareKey().encrypt(curUser.getKHmac());

            if (kHmac == null) {
                SdkManager.runOnMainThread(() -> reportSetupMissingKey(listener));
                return;
            }

            // Derive the key used to decrypt K.
            CryptoHelper.KeyResult initKeyRes = curUser.getCryptoHelper()
                    .deriveKeyEncryptionKey(HandleHelper.getData(curUser.credentialsHandle),
                            curUser.userId.getBytes());
            // The key-encryption key is derived from the credentials handle data and the user id
            // bytes. Those bytes use the platform default charset, because getBytes is called
            // without an argument. An error stops setup before decryptKey runs.
            if (initKeyRes.error != null) {
                SdkManager.runOnMainThread(() -> reportSetupKeyError(listener, initKeyRes));
                return;
            }

            // Decrypt K (secret key) with the derived key
            CryptoHelper.HmacResult s = curUser.decryptKey(initKeyRes.secretKey,
                    kHmac, 1);
            // decryptKey uses index 1, the same index passed to generateHmac below; a non-null
            // error is reported through reportSetupSignFailure and no request is sent.
            if (s.error != null) {
                SdkManager.runOnMainThread(() -> reportSetupSignFailure(listener, s));
                return;
            }

            // confirm_code comes from generateHmac with index 1, the same index passed to
            // decryptKey, not from the CryptoHelper hash used for check_value.
            CryptoHelper.HmacResult hmac = curUser.generateHmac(
                    1, new ByteArrayHolder(concatBuff));
            // This is the only early exit in the file that logs before reporting; the others only
            // post the error to the main thread.
            if (hmac.error != null) {
                PcLogger.error("PCNetworkInteractorV6",
                        "Generated HMAC is null");

                SdkManager.runOnMainThread(() -> reportSetupHmacFailure(listener, hmac));
                return;
            }

            // The timestamp is read once above, so the value sent here is the one hashed into
            // concatBuff.
            params.putLong("timestamp", totpTimestamp);
            // check_value carries the bare SHA-256(code || B). Only confirm_code binds it to the
            // timestamp.
            params.putString("check_value", HexUtils.base64Encode(binaryCode));
            params.putString("confirm_code", HexUtils.base64Encode(hmac.hmac));

            // Send the confirmation request.
            executeAsync(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_SET_V6),
                    RequestHandler.HttpMethod.POST,
                    params,
                    DeviceInfo.getInstance(),
                    curUser,
                    new PcNetworkClient.ResponseCallback() {

                        // Unlike the cancel path, onResponse is called directly on whatever thread
                        // runs the callback, not posted through runOnMainThread.
                        @Override
                        public void onTaskStarted(ApiResponse value) {
                            listener.onResponse(value);
                        }

                        @Override
                        public void onResult(ApiResponse2 value) {
                            // Cancellation is posted to the main thread, while onError and
                            // onSuccess in this callback are called directly on the callback's
                            // thread.
                            if (value.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                                SdkManager.runOnMainThread(listener::onCancel);
                                return;
                            } else if (value.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                                // The failure payload is cast to ApiError here and to PcNetError in
                                // activation and the salt request. A payload of the other type
                                // throws ClassCastException inside this callback. Once the method
                                // has returned, the surrounding try does not catch it.
                                listener.onError((ApiError) value.getPayload());
                                return;
                            }

                            // Any status other than TaskCancelled and RequestFail falls through to
                            // here and is treated as success, with the payload cast to String.
                            final String confirmation = (String) value.getPayload();
                            listener.onSuccess(confirmation);
                        }
                    });

        } catch (Exception e) {
            // This catch sees only exceptions thrown before or during dispatch. It logs them, then
            // posts PcError(7), the same code that activation and the check use for their
            // exceptions.
            PcLogger.errorWithThrowable("PCNetworkInteractorV6",
                    "Failed to perform online credentials setup", e);

            SdkManager.runOnMainThread(() -> reportSetupException(listener));
        }
    }

    @Override
    public void activateOnline(final PCUser curUser, String activationValue,
                               final CredentialsListener listener) {
        // Activates the client on the server.

        Bundle params = new Bundle();
        try {
            // A null activationValue throws here and is handled by the catch, which reports
            // PcError(7) on the main thread.
            byte[] activationBytes = activationValue.getBytes(StandardCharsets.UTF_8);
            byte[] tokenB = HexUtils.base64Decode(curUser.tokenB);
            // The activation value comes first and B second. Swapping them changes the hash the
            // server compares against.
            byte[] concatActivationBuffer = NetworkUtils.concatBytes(activationBytes, tokenB);

            // Calculates SHA-256(activation value || B)
            CryptoHelper.HmacResult c = curUser.getCryptoHelper().calculateHash(concatActivationBuffer);
            if (c.error != null) {
                SdkManager.runOnMainThread(() -> reportActivateEncryptError(listener, c));
                return;
            }
            // Despite the name, this holds the plain calculateHash result of the activation value
            // followed by B; no key is involved in activation.
            byte[] hmac = c.hmac;

            // One timestamp read feeds both the second hash and the timestamp parameter, so the
            // server sees the value that was hashed.
            long totpTimestamp = PcSyncHelper.timeSource.correctedTimeSeconds();
            byte[] concatBuff = NetworkUtils.concatBytes(hmac, HexUtils.longToBytes(totpTimestamp));

            // Hash SHA-256(activation value || B) together with the timestamp
            CryptoHelper.HmacResult s = curUser.getCryptoHelper().calculateHash(concatBuff);
            // A failure in the second hash is reported through reportActivateFailure; no request
            // is sent.
            if (s.error != null) {
                SdkManager.runOnMainThread(() -> reportActivateFailure(listener, s));
                return;
            }

            // Only the second hash is sent. The intermediate SHA-256(activation value || B) never
            // leaves the device.
            params.putString("activation", HexUtils.base64Encode(s.hmac));
            params.putLong("timestamp", totpTimestamp);
            // is_delayed reflects curUser.delayed at the moment of the call. This request is
            // the only one sent without device info.
            params.putBoolean("is_delayed", curUser.delayed);

            // Create request to activation endpoint
            executeAsync(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_ACTIVATE_V6),
                    RequestHandler.HttpMethod.POST,
                    params,
                    null,
                    curUser,
                    new PcNetworkClient.ResponseCallback() {
                        // onResponse is forwarded directly, as in the other code-based requests.
                        @Override
                        public void onTaskStarted(ApiResponse value) {
                            listener.onResponse(value);
                        }
                        @Override
                        public void onResult(ApiResponse2 value) {
                            if (value.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                                SdkManager.runOnMainThread(listener::onCancel);
                                return;
                            } else if (value.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                                // On RequestFail the payload is delivered to onError directly on
                                // the callback's thread; only cancellation is posted to the main
                                // thread.
                                listener.onError((PcNetError) value.getPayload());
                                return;
                            }

                            // On any other status the payload is read as the tokenA string and
                            // passed to onSuccess.
                            final String tokenA = (String) value.getPayload();
                            listener.onSuccess(tokenA);
                        }
                    });
        } catch (Exception e) {
            // This catch logs the exception and reports PcError(7) on the main thread.
            PcLogger.errorWithThrowable("PCNetworkInteractorV6",
                    "Failed to perform online activation", e);

            SdkManager.runOnMainThread(() -> reportActivateException(listener));
        }
    }

    @Override
    public void checkCredentials(final PCUser curUser, String otpVal,
                          final CredentialsListener listener) {
        // Checks the entered code: calculates SHA-256(code || B), where B is the
        // user-specific value, then sends SHA-256(SHA-256(code || B) || timestamp)
        // to the server as the authorization value.

        Bundle params = new Bundle();
        // The checking steps mirror activateOnline: hash the code followed by B, append the
        // timestamp, hash again. Failures before dispatch end here without a request.
        try {
            byte[] tokenB = HexUtils.base64Decode(curUser.tokenB);
            byte[] otpStr = otpVal.getBytes(StandardCharsets.UTF_8);

            // SHA-256(code || B)
            CryptoHelper.HmacResult helper = curUser.getCryptoHelper().calculateHash(NetworkUtils.concatBytes(otpStr, tokenB));
            // If the first hash fails, the error is reported through reportAuthEncryptError and
            // the second hash is never computed.
            if (helper.error != null) {
                SdkManager.runOnMainThread(() -> reportAuthEncryptError(listener, helper));
                return;
            }

            // The corrected time source is read once so that the hashed timestamp and the sent
            // timestamp are identical.
            long totpTimestamp = PcSyncHelper.timeSource.correctedTimeSeconds();
            byte[] concatBuff = NetworkUtils.concatBytes(helper.hmac, HexUtils.longToBytes(totpTimestamp));

            // Hash the result again, combined with timestamp
            CryptoHelper.HmacResult authHmac = curUser.getCryptoHelper().calculateHash(concatBuff);
            // If the second hash fails, the error is reported through reportAuthFailure and no
            // request is sent.
            if (authHmac.error != null) {
                SdkManager.runOnMainThread(() -> reportAuthFailure(listener, authHmac));
                return;
            }

            // auth_value is SHA-256(SHA-256(code || B) || timestamp). The server needs the sent
            // timestamp to rebuild it.
            params.putLong("timestamp", totpTimestamp);
            params.putString("auth_value",
                    HexUtils.base64Encode(authHmac.hmac));

            // Unlike activation, this request carries DeviceInfo.getInstance() along with the
            // user.
            executeAsync(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_AUTH_V6),
                    RequestHandler.HttpMethod.POST,
                    params,
                    DeviceInfo.getInstance(),
                    curUser,
                    new PcNetworkClient.ResponseCallback() {

                        @Override
                        public void onTaskStarted(ApiResponse value) {
                            listener.onResponse(value);
                        }

                        @Override
                        public void onResult(ApiResponse2 value) {
                            if (value.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                                SdkManager.runOnMainThread(listener::onCancel);
                                return;
                            } else if (value.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                                // The failure payload goes to onError as an ApiError, called
                                // directly on the callback's thread.
                                listener.onError((ApiError) value.getPayload());
                                return;
                            }

                            // Any status that is neither cancelled nor failed is taken as success,
                            // with a String payload.
                            final String tokenA = (String) value.getPayload();
                            listener.onSuccess(tokenA);
                        }
                    });

        } catch (Exception e) {
            // This catch logs the exception and reports PcError(7), matching the other two
            // code-based methods.
            PcLogger.errorWithThrowable("PCNetworkInteractorV6",
                    "Failed to perform online credentials check", e);

            SdkManager.runOnMainThread(() -> reportAuthException(listener));
        }
    }

    @Override
    public void getCredentialsSalt(final PCUser curUser, final CredentialsListener listener) {
        // The salt request sends an empty parameter bundle; the user and the device info passed to
        // executeAsync are all it carries.
        Bundle params = new Bundle();
        // There is no try here, so an exception thrown while dispatching propagates to the caller
        // instead of reaching the listener.
        executeAsync(new ApiRequest(ApiRequest.ApiMethod.METHOD_KEY_CREDENTIALS_GET_SALT_V6),
                RequestHandler.HttpMethod.POST,
                params,
                DeviceInfo.getInstance(),
                curUser,
                new PcNetworkClient.ResponseCallback() {

                    @Override
                    public void onTaskStarted(ApiResponse value) {
                        // Here onTaskStarted is posted to the main thread before onResponse runs,
                        // unlike the other three requests, which call onResponse directly.
                        SdkManager.runOnMainThread(() -> notifyFailure(listener, value));
                    }

                    @Override
                    public void onResult(ApiResponse2 value) {
                        if (value.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                            SdkManager.runOnMainThread(listener::onCancel);
                            return;
                        }

                        // A single post chooses the handler. RequestFail goes to onError, and
                        // every other status that is not cancelled goes to onSuccess. In this
                        // method all listener calls therefore happen on the main thread.
                        SdkManager.runOnMainThread(
                                value.getStatus() == ApiResponse2.ResultStatus.RequestFail
                                        ? () -> notifyServerError(listener, value)
                                        : () -> notifySuccess(listener, value));
                    }

                    private void notifyFailure(CredentialsListener listener, ApiResponse value) {
                        listener.onResponse(value);
                    }

                    private void notifyServerError(CredentialsListener listener, ApiResponse2 value) {
                        listener.onError((PcNetError) value.getPayload());
                    }

                    private void notifySuccess(CredentialsListener listener, ApiResponse2 value) {
                        listener.onSuccess((String) value.getPayload());
                    }
                });
    }

    /**
     * Each report helper only forwards the error carried by the result to onError; the callers run
     * them through runOnMainThread so the listener sees them on the main thread.
     */
    public static void reportSetupEncryptError(CredentialsListener listener, CryptoHelper.HmacResult helper) {
        listener.onError(helper.error);
    }

    public static void reportActivateEncryptError(CredentialsListener listener, CryptoHelper.HmacResult helper) {
        listener.onError(helper.error);
    }

    public static void reportActivateFailure(CredentialsListener listener, CryptoHelper.HmacResult s) {
        listener.onError(s.error);
    }

    public static void reportAuthEncryptError(CredentialsListener listener, CryptoHelper.HmacResult helper) {
        listener.onError(helper.error);
    }

    public static void reportAuthFailure(CredentialsListener listener, CryptoHelper.HmacResult helper) {
        listener.onError(helper.error);
    }

    public static void reportSetupKeyError(CredentialsListener listener, CryptoHelper.KeyResult initKeyRes) {
        listener.onError(initKeyRes.error);
    }

    public static void reportSetupSignFailure(CredentialsListener listener, CryptoHelper.HmacResult s) {
        listener.onError(s.error);
    }

    public static void reportSetupHmacFailure(CredentialsListener listener, CryptoHelper.HmacResult hmac) {
        listener.onError(hmac.error);
    }

    /**
     * Used only when the hardware key returns null for KHmac; no result object exists to supply an
     * error, so a fixed PcError(16) is built.
     */
    public static void reportSetupMissingKey(CredentialsListener listener) {
        listener.onError(new PcError(16));
    }

    /**
     * The activation, check and setup exception paths all report a fresh PcError(7), so the
     * listener cannot tell from the code which step threw.
     */
    public static void reportActivateException(CredentialsListener listener) {
        listener.onError(new PcError(7));
    }

    public static void reportAuthException(CredentialsListener listener) {
        listener.onError(new PcError(7));
    }

    public static void reportSetupException(CredentialsListener listener) {
        listener.onError(new PcError(7));
    }
}

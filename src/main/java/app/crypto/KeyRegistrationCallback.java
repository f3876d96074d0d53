/*
 * Receives the result of key-pair generation and, on success, sends the user's public key to the
 * server for registration. Failures reach the RegistrationListener on the main thread through the
 * static notify helpers. The fields carry the interactor, user, listener, device name and push
 * provider forward. PublicKeyResultCallback then uses them to go on to registerDevice once the key
 * request finishes.
 */
package app.crypto;

import android.os.Bundle;

import app.errors.ApiError;
import app.errors.KeyPairCallback;
import app.errors.RegistrationListener;

public class KeyRegistrationCallback implements KeyPairCallback {
  public final NetworkInteractorV1 interactor;
  public final PCUser user;
  public final RegistrationListener callback;
  public final String keyName;
  public final PushProvider pushProvider;

  public KeyRegistrationCallback(NetworkInteractorV1 interactor, PCUser user, RegistrationListener callback,
                                 final String keyName, final PushProvider pushProvider) {

    this.interactor = interactor;
    this.user = user;
    this.callback = callback;
    this.keyName = keyName;
    this.pushProvider = pushProvider;
  }

  public static void notifyAuthCodeError(RegistrationListener callback, CryptoHelper.HmacResult authResult) {
    callback.onError(authResult.error);
  }

  public static void notifyKeyPairError(RegistrationListener callback, ApiError result) {
    callback.onError(result);
  }

  @Override
  public void onError(ApiError result) {
      PcLogger.info("PCNetworkInteractorV1", "Done with result: " + result.getMessage());
      SdkManager.runOnMainThread(() -> notifyKeyPairError(callback, result));
  }

  @Override
  public void onSuccess(byte[] publicKey) {
    PcLogger.info("PCNetworkInteractorV1", "    Sending request");
    Bundle result = new Bundle();
    // The key sent is read from user.publicKey and hex-encoded once, so the same string goes into
    // public_key and into the HMAC input.
    String encodedKey = HexUtils.toHex(user.publicKey);
    result.putString("public_key", encodedKey);
    result.putString("system_id", user.getAccountId());
    result.putString("user_id", user.getUserId());
    // The auth code is computed with the server-corrected clock in seconds, which keeps it in step
    // with the time the server checks against.
    CryptoHelper.HmacResult authResult = PCUsersManager.createPublicKeyAuthCode(user, encodedKey, PcSyncHelper.timeSource.correctedTimeSeconds());
    // If the HMAC cannot be computed, no request is sent and the listener gets the HmacResult
    // error.
    if (authResult.error != null) {
      SdkManager.runOnMainThread(() -> notifyAuthCodeError(callback, authResult));
      return;
    }
    result.putString("auth_code", HexUtils.toHex(authResult.hmac));
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_PUBLIC_KEY);
    // The reply goes to PublicKeyResultCallback, which reads this object's fields to continue the
    // flow.
    interactor.executeAsync(request, RequestHandler.HttpMethod.POST, result, DeviceInfo.getInstance(),
            user, new PublicKeyResultCallback(this));
  }
}

/*
 * Handles the server reply to public-key registration and then moves on to device registration
 * through parent.interactor.registerDevice. Start and cancel are forwarded to the parent's
 * listener on the main thread. On failure the signature key pair is cleared; some errors end the
 * flow, and other network failures fall through to device registration. On success, stored
 * credentials are saved as the password when the user has an account id.
 */
package app.crypto;

import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.RegistrationListener;

public class PublicKeyResultCallback implements PcNetworkClient.ResponseCallback {
  public final KeyRegistrationCallback parent;

  public PublicKeyResultCallback(KeyRegistrationCallback parent) {
    this.parent = parent;
  }

  public static void notifyRegisterKeyStarted(RegistrationListener callback, ApiResponse status) {
    callback.onResponse(status);
  }

  public static void notifyRegisterKeyResult(RegistrationListener callback, ApiError result) {
    callback.onError(result);
  }

  public static void notifyRegisterKeyError(RegistrationListener callback, PcNetError error) {
    callback.onError(error);
  }

  @Override
  public void onTaskStarted(ApiResponse status) {
    SdkManager.runOnMainThread(() -> notifyRegisterKeyStarted(parent.callback, status));
  }

  @Override
  public void onResult(ApiResponse2 status) {
    if (status.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
      SdkManager.runOnMainThread(parent.callback::onCancelled);
      return;
    }
    if (status.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
      parent.user.clearKeyPair(PCUser.KeyType.SIGNATURE);
      ApiError error = (ApiError) status.getPayload();
      // Payloads that are not PcNetError, including null, end the flow with that value as the
      // error.
      if (!(error instanceof PcNetError)) {
        SdkManager.runOnMainThread(() -> notifyRegisterKeyResult(parent.callback, error));
        return;
      }
      PcNetError e = (PcNetError)error;
      // These failures are reported; any other failure still goes on to device registration
      if ((e.getStatusCode() >= 500 || e.getErrorCode() == 277) && e.getCategory() != 1) {
        SdkManager.runOnMainThread(() -> notifyRegisterKeyError(parent.callback, e));
        return;
      }
    } else {
      // The credentials handle is decoded into a String and stored as the user's password.
      if (parent.user.accountId != null && HandleHelper.hasData(parent.user.credentialsHandle)) {
        PCUsersManager.storePassword(parent.user, null, new String(HandleHelper.getData(parent.user.credentialsHandle)));
      }
    }
    // Reached after success and after network failures that are not reported; registerDevice is
    // called on this callback's thread.
    parent.interactor.registerDevice(parent.user, parent.keyName, parent.pushProvider, parent.callback);
  }
}

/*
 * Sends a password-incorrect event to the API as an asynchronous POST that carries the user's id
 * and account id, and passes each outcome to the listener on the main thread. Any other event type
 * is logged and answered with a network error, also on the main thread. Both the API version and
 * the request version are 2.
 */
package app.crypto;

import android.content.Context;
import android.os.Bundle;

import app.errors.PcNetError;
import app.errors.EventListener;
import app.errors.PcError;

public class PcNetworkInteractorV2 extends NetworkInteractorV1 {
  public PcNetworkInteractorV2(String url, Context appContext) {
    super(url, appContext);
  }

  @Override
  public void sendEvent(final PCUser user, PCEvent event, final EventListener listener) {
    Bundle data = new Bundle();
    data.putString("user_id", user.getUserId());
    data.putString("system_id", user.getAccountId());
    // Only PasswordIncorrect is sent, and every other type falls through to default.
    switch (event.type) {
      case PasswordIncorrect:
        executeAsync(new ApiRequest(ApiRequest.ApiMethod.METHOD_INVALID_PASSWORD), RequestHandler.HttpMethod.POST, data,
            DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
              @Override
              public void onTaskStarted(final ApiResponse task) {
                // The listener gets the task's ApiResponse as soon as the request starts, before
                // any result arrives.
                SdkManager.runOnMainThread(() -> listener.onResponse(task));
              }

              @Override
              public void onResult(final ApiResponse2 result) {
                // Every listener callback is posted to the main thread. Redirect ends up in
                // onSuccess along with RequestSuccess.
                if (result.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                  SdkManager.runOnMainThread(listener::onCancelled);
                } else if (result.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                  // A RequestFail payload that is neither a PcNetError nor a PcError triggers no
                  // listener callback.
                  if (result.getPayload() instanceof PcNetError) {
                    SdkManager.runOnMainThread(
                        () -> listener.onError(null, (PcNetError) result.getPayload()));
                  } else if (result.getPayload() instanceof PcError) {
                    SdkManager
                        .runOnMainThread(() -> listener.onError((PcError) result.getPayload(), null));
                  }
                } else {
                  SdkManager.runOnMainThread(listener::onSuccess);
                }
              }
            }
        );
        break;

      default:
        PcLogger.warn("PCNetworkInteractorV2", "Unsupported event type: " + event.type);
        // reportError calls the listener on the calling thread, so it is wrapped here to keep
        // every outcome on the main thread.
        SdkManager.runOnMainThread(() -> reportError(listener));
        break;
    }
  }

  /**
   * This calls the listener on the current thread, so the caller chooses the thread.
   */
  public static void reportError(final EventListener listener) {
    listener.onError(null, new PcNetError(7));
  }

  /**
   * API version 2 and request format 2.
   */
  @Override
  public int getApiVersion() {
    return 2;
  }

  @Override
  public int getRequestVersion() {
    return 2;
  }
}

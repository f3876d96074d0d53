/*
 * Sends the version 3 requests for device registration, events, transaction confirm, decline,
 * fetch, list and binary download. Each request body is a Bundle passed to the inherited
 * executeAsync along with DeviceInfo and the user. An anonymous ResponseCallback forwards the
 * start response to the listener and maps the final status (cancelled, failed or succeeded) to a
 * listener call posted through SdkManager.runOnMainThread. Registration first creates a key pair
 * on a new thread when the user has none, then calls registerDevice. Downloads set the inherited
 * progressListener field before the request and clear it in every result branch.
 */
package app.crypto;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.EventListener;
import app.errors.KeyGenerator;
import app.errors.KeyPairCallback;
import app.errors.PcError;
import app.errors.ProgressListener;
import app.errors.RegistrationListener;
import app.errors.TransactionDataListener;
import app.errors.TransactionListListener;

public class NetworkInteractorV3 extends PcNetworkInteractorV2 {

  private static final String TAG = "PCNetworkInteractorV3";

  public NetworkInteractorV3(String url, Context context) {
    super(url, context);
  }

  /**
   * API version 3, and request format 3, which every later version keeps.
   */
  @Override
  public int getRequestVersion() {
    return 3;
  }

  /**
   * Both versions are 3 here, and NetworkInteractorV4 overrides only the API version, so the
   * request bodies built below are shared by both classes.
   */
  @Override
  public int getApiVersion() {
    return 3;
  }

  /**
   * Collects optional fingerprint and push fields into params, then either generates a key first
   * or registers at once. The two "added" flags record which optional fields went into params, and
   * registerDevice receives them.
   */
  @Override
  public void registerUser(final PCUser user, final String pushId, final PushProvider pushProvider, final KeyGenerator keyGenerator, final RegistrationListener callback) {
    final Bundle params = new Bundle();
    // When the generator is a RegularKeysProcessor, the new public key is still sent to the server
    // but is not kept on the user.
    final boolean storePublicKey = !(keyGenerator instanceof RegularKeysProcessor);
    boolean deviceFingPrintAdded = false;
    // The fingerprint is sent only when fingerprints are enabled and fingerprintSet is false.
    if (user.hasFlagBit0() && !user.fingerprintSet) {
      deviceFingPrintAdded = true;
      params.putString("device_fingerprint", PCUsersManager.getDeviceFingerprint());
    }
    boolean devicePushIdAdded = false;
    // Push data is added only for a non-empty id that differs from the stored one, ignoring case.
    // For example, a stored "ABC" and a new "abc" count as equal, so no push_address is sent.
    if (pushId != null && !pushId.isEmpty() && !(user.getPushId() != null && user.getPushId().equalsIgnoreCase(pushId))) {
      devicePushIdAdded = true;
      final Bundle pushInfo = new Bundle();
      // A null provider falls back to Firebase's platform name.
      pushInfo.putString("device_type", pushProvider == null ? PushProvider.Firebase.platformName : pushProvider.platformName);
      pushInfo.putString("device_push_id", pushId);
      pushInfo.putString("app_id", SdkManager.getInstance().getContext().getPackageName());
      params.putBundle("push_address", pushInfo);
    }

    // The user has no public key yet, so one is generated off the calling thread before
    // registration goes on.
    if (user.publicKey == null) {
      // Lambdas can capture only effectively final locals, and the two flags are reassigned above,
      // so they are copied into final variables here.
      final boolean finalDeviceFingPrintAdded = deviceFingPrintAdded;
      final boolean finalDevicePushIdAdded = devicePushIdAdded;
      new Thread(() -> generateKeyPair(keyGenerator, user, params, storePublicKey, finalDeviceFingPrintAdded, finalDevicePushIdAdded, callback)).start();
    } else {
      PcLogger.info(TAG, "Public key has already been generated for this user");
      // The false argument tells registerDevice that no key was generated in this call, so params
      // carries no public_key.
      registerDevice(user, params, deviceFingPrintAdded, devicePushIdAdded, false, storePublicKey, callback);
    }
  }

  /**
   * Runs on the thread started by registerUser. On success it puts the key into params and
   * continues to registerDevice. On failure it only reports the error, and no registration request
   * is made.
   */
  private void generateKeyPair(KeyGenerator keyGenerator,
                               PCUser user,
                               Bundle params,
                               boolean storePublicKey,
                               boolean deviceFingPrintAdded,
                               boolean devicePushIdAdded,
                               RegistrationListener callback) {
    PcLogger.info(TAG, "Generating keypair");

    keyGenerator.requestKeyPair(user, new KeyPairCallback() {
      @Override
      public void onSuccess(byte[] publicKey) {
        // The key is sent as hex with two characters per byte, so a 65-byte key becomes a
        // 130-character string.
        final String encodedPublicKey = HexUtils.toHex(publicKey);
        params.putString("public_key", encodedPublicKey);
        if (storePublicKey) {
          user.publicKey = publicKey;
        }

        // The true argument marks params as carrying a freshly generated public_key.
        registerDevice(user, params, deviceFingPrintAdded, devicePushIdAdded, true, storePublicKey, callback);
      }

      @Override
      public void onError(ApiError error) {
        PcLogger.error(TAG, "Key pair generation is done with result " + error.getMessage());
        // The error is delivered on the main thread, matching how the request callbacks below
        // deliver results.
        SdkManager.runOnMainThread(() -> reportError(callback, error));
      }
    });
  }

  private static void reportError(RegistrationListener callback, ApiError error) {
    callback.onError(error);
  }

  @Override
  public void sendEvent(final PCUser user, final PCEvent event, final EventListener listener) {
    // The body always carries event_type. Extra fields are added only for the two event types
    // handled below.
    Bundle data = new Bundle();
    data.putString("event_type", event.type.getKey());

    // For KeyDeleted, a non-null message only triggers sending the device's push address fields.
    // The message text itself is not put into the body.
    if (event.type == PCEvent.EventType.KeyDeleted) {
      if (event.message != null) {
        data.putString("device_type", "Android");
        data.putString("device_push_id", user.getPushId());
        data.putString("app_id", SdkManager.getInstance().getContext().getPackageName());
      }

    } else if (event.type == PCEvent.EventType.HighRiskAppsDetected) {
      // Each entry in params maps a package id to an app name. Each entry becomes one JSON string,
      // for example {"packageName":"p","appName":"n"}, in the highRiskApps list.
      if (event.params != null) {
        try {
          ArrayList<String> availableAppsList = new ArrayList<>();
          for (String packageId : event.params.keySet()) {
            String appName = event.params.get(packageId);

            JSONObject json = new JSONObject();
            json.put("packageName", packageId);
            json.put("appName", appName);
            availableAppsList.add(json.toString());
          }
          Bundle device = new Bundle();
          device.putStringArrayList("highRiskApps", availableAppsList);
          // The device bundle is attached only after every entry has been converted.
          data.putBundle("device", device);

        } catch (Exception e) {
          // If any conversion throws, the device bundle is left out, but the event is still sent
          // with just its type.
          PcLogger.errorWithThrowable(TAG, "Caught unexpected exception", e);
        }
      }
    }

    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_EVENT_V3);
    executeAsync(request, RequestHandler.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse response) {
        SdkManager.runOnMainThread(() -> notifyResponse(listener, response));
      }

      @Override
      public void onResult(ApiResponse2 result) {
        Runnable runnable;

        // Shared outcome pattern: cancelled calls onCancelled, and a failure with PcNetError or
        // PcError calls onError. Any other failure payload returns without notifying the listener.
        if (result.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          runnable = listener::onCancelled;
        } else if (result.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          if (result.getPayload() instanceof PcNetError) {
            runnable = () -> notifyApiError(listener, result);
          } else if (result.getPayload() instanceof PcError) {
            runnable = () -> notifyPcError(listener, result);
          } else {
            return;
          }
        } else {
          // On success, notifySuccess is itself posted to the main thread and then posts
          // listener.onSuccess once more.
          runnable = () -> notifySuccess(listener);
        }

        SdkManager.runOnMainThread(runnable);
      }

      private void notifySuccess(EventListener listener) {
        SdkManager.runOnMainThread(listener::onSuccess);
      }

      private void notifyPcError(EventListener listener, ApiResponse2 result) {
        listener.onError((PcError) result.getPayload(), null);
      }

      private void notifyApiError(EventListener listener, ApiResponse2 result) {
        listener.onError(null, (PcNetError) result.getPayload());
      }

      private void notifyResponse(EventListener listener, ApiResponse response) {
        listener.onResponse(response);
      }
    });
  }

  @Override
  public void confirmTransaction(final PCUser user, String transactionId, ConfirmData confirmData, String sessionId, final EventListener listener) {
    // confirm_code and signature are always sent, even when their values are null.
    Bundle data = new Bundle();
    data.putString("confirm_code", confirmData.getConfirmCode());
    data.putString("signature", confirmData.getSignature());
    // The scoring_settings.gib_sb.session_id nesting is added only for a non-empty session id.
    // Otherwise the body holds just the two confirm fields.
    if (sessionId != null && !sessionId.isEmpty()) {
      Bundle scoringSettings = new Bundle();
      Bundle gibSb = new Bundle();
      gibSb.putString("session_id", sessionId);
      scoringSettings.putBundle("gib_sb", gibSb);
      data.putBundle("scoring_settings", scoringSettings);
    }
    // The transaction id goes into the ApiRequest, not into the body.
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_CONFIRM_TRANSACTION_V3, transactionId);
    executeAsync(request, RequestHandler.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse response) {
        SdkManager.runOnMainThread(() -> notifyResponse(listener, response));
      }

      @Override
      public void onResult(ApiResponse2 result) {
        Runnable runnable;
        if (result.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          runnable = listener::onCancelled;
        } else if (result.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          if (result.getPayload() instanceof PcNetError) {
            runnable = () -> notifyApiError(listener, result);
          } else if (result.getPayload() instanceof PcError) {
            runnable = () -> notifyPcError(listener, result);
          } else {
            return;
          }
        } else {
          // Unlike sendEvent, success calls onSuccess directly inside the single main-thread post.
          runnable = listener::onSuccess;
        }

        SdkManager.runOnMainThread(runnable);
      }

      private void notifyPcError(EventListener listener, ApiResponse2 result) {
        listener.onError((PcError) result.getPayload(), null);
      }

      private void notifyApiError(EventListener listener, ApiResponse2 result) {
        listener.onError(null, (PcNetError) result.getPayload());
      }

      private void notifyResponse(EventListener listener, ApiResponse response) {
        listener.onResponse(response);
      }
    });
  }

  @Override
  public void fetchTransaction(final PCUser user, final String transactionId, final TransactionDataListener listener) {
    Bundle data = new Bundle();
    // The body is empty. The transaction is selected by the id passed to the ApiRequest.
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTION_DATA_V3, transactionId);
    executeAsync(request, RequestHandler.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse response) {
        SdkManager.runOnMainThread(() -> notifyResponse(listener, response));
      }

      @Override
      public void onResult(ApiResponse2 result) {
        Runnable runnable;

        if (result.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          runnable = listener::onCancelled;
        } else if (result.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          if (result.getPayload() instanceof PcNetError) {
            runnable = () -> notifyApiError(listener, result);
          } else if (result.getPayload() instanceof ApiError) {
            PcLogger.error(TAG, "Network request was not performed: " + ((ApiError) result.getPayload()).getMessage());
            runnable = () -> notifyGenericError(listener);
          } else {
            return;
          }
        } else {
          // On success the payload must be a PCTransaction, or the cast throws.
          PCTransaction pcTransaction = (PCTransaction) result.getPayload();
          // The transaction id is set from the requested id, overwriting whatever the response
          // object held.
          pcTransaction.transactionId = transactionId;
          // The content type is worked out from both the binary data URL and the text of the
          // parsed transaction.
          pcTransaction.dataType = NetworkUtils.getStringContentType(pcTransaction.binaryDataUrl, pcTransaction.text);

          runnable = () -> notifyTransaction(listener, pcTransaction);
        }

        SdkManager.runOnMainThread(runnable);
      }

      private void notifyGenericError(TransactionDataListener listener) {
        listener.onError(new PcNetError(3));
      }

      private void notifyTransaction(TransactionDataListener listener, PCTransaction transaction) {
        listener.onTransaction(transaction);
      }

      private void notifyApiError(TransactionDataListener listener, ApiResponse2 result) {
        listener.onError((PcNetError) result.getPayload());
      }

      private void notifyResponse(TransactionDataListener listener, ApiResponse response) {
        listener.onResponse(response);
      }
    });
  }

  @Override
  public void downloadTransactionData(final PCUser user, final PCTransaction transaction, final ProgressListener listener) {
    Bundle data = new Bundle();
    // The field holds the listener while the download runs and is cleared when it ends.
    progressListener = listener;
    // The binary data is requested by the transaction's own id, and the result file is attached to
    // this same transaction object.
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_BINARY_DATA_V3, transaction.getTransactionId());
    executeAsync(request, RequestHandler.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse response) {
        SdkManager.runOnMainThread(() -> notifyResponse(listener, response));
      }

      @Override
      public void onResult(ApiResponse2 result) {
        Runnable runnable;

        if (result.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          // Every branch clears the shared field before notifying. Here the listener gets
          // onCancelled straight away, without a Runnable variable.
          progressListener = null;
          SdkManager.runOnMainThread(listener::onCancelled);

        } else if (result.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          // The field is cleared even when the payload type is unknown and the method returns
          // below without notifying the listener.
          progressListener = null;

          if (result.getPayload() instanceof PcNetError) {
            runnable = () -> notifyApiError(listener, result);
          } else if (result.getPayload() instanceof PcError) {
            runnable = () -> notifyPcError(listener, result);
          } else {
            return;
          }

          SdkManager.runOnMainThread(runnable);

        } else {
          // The file is attached before the listener is told, so onSuccess receives the
          // transaction with binaryFile already set.
          transaction.binaryFile = result.getFile();
          progressListener = null;
          runnable = () -> notifyTransaction(listener, transaction);

          SdkManager.runOnMainThread(runnable);
        }
      }

      private void notifyPcError(ProgressListener listener, ApiResponse2 result) {
        listener.onError((PcError) result.getPayload(), null);
      }

      private void notifyApiError(ProgressListener listener, ApiResponse2 result) {
        listener.onError(null, (PcNetError) result.getPayload());
      }

      private void notifyTransaction(ProgressListener listener, PCTransaction transaction) {
        listener.onSuccess(transaction);
      }

      private void notifyResponse(ProgressListener listener, ApiResponse response) {
        listener.onResponse(response);
      }
    });
  }

  @Override
  public void fetchTransactionList(final PCUser user, final TransactionListListener listener) {
    Bundle data = new Bundle();
    // The body is empty. The list is selected only by the user passed to executeAsync.
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTIONS_V3);
    executeAsync(request, RequestHandler.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse response) {
        SdkManager.runOnMainThread(() -> notifyResponse(listener, response));
      }

      @Override
      public void onResult(ApiResponse2 result) {
        Runnable runnable;

        if (result.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          runnable = listener::onCancelled;
        } else if (result.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          if (result.getPayload() instanceof PcNetError) {
            runnable = () -> notifyApiError(listener, result);
          } else if (result.getPayload() instanceof ApiError) {
            PcLogger.error(TAG, "Network request was not performed: " + ((ApiError) result.getPayload()).getMessage());
            runnable = () -> notifyGenericError(listener);
          } else {
            return;
          }
        } else {
          runnable = () -> notifyTransactions(listener, result);
        }

        SdkManager.runOnMainThread(runnable);
      }

      private void notifyTransactions(TransactionListListener listener, ApiResponse2 result) {
        // A successful payload must be a String array, or the cast throws inside the posted
        // runnable on the main thread.
        String[] transactionsList = (String[]) result.getPayload();

        listener.onTransactions(transactionsList);
      }

      private void notifyApiError(TransactionListListener listener, ApiResponse2 result) {
        listener.onError((PcNetError) result.getPayload());
      }

      private void notifyGenericError(TransactionListListener listener) {
        listener.onError(new PcNetError(3));
      }

      private void notifyResponse(TransactionListListener listener, ApiResponse response) {
        listener.onResponse(response);
      }
    });
  }

  @Override
  public void declineTransaction(final PCUser user, String transactionId, DeclineData declineData, final EventListener listener) {
    Bundle data = new Bundle();
    // The reason and code from DeclineData are sent as they are, with no check for null or empty
    // values.
    data.putString("decline_reason", declineData.getReason());
    data.putString("decline_code", declineData.getCode());
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_DECLINE_TRANSACTION_V3, transactionId);
    executeAsync(request, RequestHandler.HttpMethod.POST, data, DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse response) {
        SdkManager.runOnMainThread(() -> notifyResponse(listener, response));
      }

      @Override
      public void onResult(ApiResponse2 result) {
        Runnable runnable;

        if (result.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          runnable = listener::onCancelled;
        } else if (result.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          if (result.getPayload() instanceof PcNetError) {
            runnable = () -> notifyApiError(listener, result);
          } else if (result.getPayload() instanceof PcError) {
            runnable = () -> notifyPcError(listener, result);
          } else {
            return;
          }
        } else {
          // As in sendEvent, success goes through notifySuccess, which posts onSuccess to the main
          // thread a second time.
          runnable = () -> notifySuccess(listener);
        }

        SdkManager.runOnMainThread(runnable);
      }

      private void notifySuccess(EventListener listener) {
        SdkManager.runOnMainThread(listener::onSuccess);
      }

      private void notifyPcError(EventListener listener, ApiResponse2 result) {
        listener.onError((PcError) result.getPayload(), null);
      }

      private void notifyApiError(EventListener listener, ApiResponse2 result) {
        listener.onError(null, (PcNetError) result.getPayload());
      }

      private void notifyResponse(EventListener listener, ApiResponse response) {
        listener.onResponse(response);
      }
    });
  }
}

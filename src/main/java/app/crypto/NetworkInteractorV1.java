/*
 * Implements version 1 of the client's server calls: fetching a transaction list or a single
 * transaction, confirming or declining a transaction, and the user registration chain. Most
 * requests build a Bundle, add a hex HMAC auth_code computed with the corrected clock, and run
 * through executeAsync with a callback that forwards start, cancel, failure and success to the
 * listener on the main thread. Registration runs in order: registerUser checks the generator,
 * registerFingerprint sends the fingerprint, ensureKeyAndRegister creates a key pair if none
 * exists, and registerDevice sends the push device id.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.EventListener;
import app.errors.KeyGenerator;
import app.errors.PcError;
import app.errors.RegistrationListener;
import app.errors.TransactionDataListener;
import app.errors.TransactionListListener;

/**
 * Reports request and API version 1; executeAsync, used by every request here, comes from
 * PcNetworkClient.
 */
public class NetworkInteractorV1 extends PcNetworkClient {
  public NetworkInteractorV1(String serverUrl, Context context) {
    super(serverUrl, context);
  }


  @Override
  public int getRequestVersion() {return 1;}

  @Override
  public int getApiVersion() {return 1;}

  /**
   * Local HMAC failures and non-network PcError results for the list request are both reported as
   * PcNetError code 3.
   */
  public static void reportTransactionListError(TransactionListListener callback) {
    callback.onError(new PcNetError(3));
  }

  @Override
  public void fetchTransactionList(PCUser user, final TransactionListListener callback) {
    Bundle result = new Bundle();
    result.putString("user_id", user.getUserId());
    // The status filter goes into the Bundle as a three-element array, while the HMAC signs the
    // same statuses as one comma-joined string.
    result.putStringArray("transaction_status", "initialized,pushSent,dataSent".split(","));
    CryptoHelper.HmacResult authResult = PCUsersManager.createTransactionListAuthCode(user, "initialized,pushSent,dataSent",
                    PcSyncHelper.timeSource.correctedTimeSeconds());
    // With no auth code, nothing is sent; the error is logged and the listener gets code 3 on the
    // main thread.
    if (authResult.error != null) {
      PcLogger.error("PCNetworkInteractorV1", "Failed to calculate confirmation code: " + authResult.error.getMessage());
      SdkManager.runOnMainThread(() -> reportTransactionListError(callback));
      return;
    }
    result.putString("auth_code", HexUtils.toHex(authResult.hmac));
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTIONS);
    // Each branch of the callback passes the listener call to SdkManager.runOnMainThread instead
    // of calling it on the callback's thread.
    executeAsync(request, RequestHandler.HttpMethod.POST, result, DeviceInfo.getInstance(), user, new ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse status) {
        SdkManager.runOnMainThread(() -> callback.onResponse(status));
      }

      @Override
      public void onResult(ApiResponse2 status) {
        // Cancellation is checked first, so a cancelled task reports neither failure nor success.
        if (status.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          SdkManager.runOnMainThread(callback::onCancelled);
          return;
        }
        if (status.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          // PcNetError payloads reach the caller unchanged. A PcError is logged and replaced by
          // error code 3.
          if (status.getPayload() instanceof PcNetError) {
            SdkManager.runOnMainThread(() -> callback.onError((PcNetError) status.getPayload()));
          } else if (status.getPayload() instanceof PcError) {
            PcLogger.error("PCNetworkInteractorV1", "Network request was not performed: " + ((PcError) status.getPayload()).getMessage());
            SdkManager.runOnMainThread(() -> reportTransactionListError(callback));
          }
          return;
        }
        // Any status other than cancel or fail counts as success, and the payload is expected to
        // be a String array.
        SdkManager.runOnMainThread(() -> callback.onTransactions((String[])status.getPayload()));
      }
    });
  }

  /**
   * Reports PcNetError code 7 when the key generator is not supported.
   */
  public static void reportGeneratorNotSupported(RegistrationListener callback) {
    callback.onError(new PcNetError(7));
  }

  @Override
  public void registerUser(PCUser user, String deviceName, PushProvider provider, final KeyGenerator generator,
                       final RegistrationListener callback) {
    // Only a RegularKeysProcessor is accepted; any other generator, null included, ends
    // registration with code 7 before any request.
    if (!(generator instanceof RegularKeysProcessor)) {
      SdkManager.runOnMainThread(() -> reportGeneratorNotSupported(callback));
      return;
    }

    // The chain continues: fingerprint first, then the key pair if needed, then the device.
    registerFingerprint(user, deviceName, provider, generator, callback);
  }

  public static void reportTransactionError(TransactionDataListener callback) {
    callback.onError(new PcNetError(3));
  }

  @Override
  public void fetchTransaction(PCUser user, final String transactionId, final TransactionDataListener callback) {
    Bundle result = new Bundle();
    result.putString("transaction_id", transactionId);

    // The HMAC covers only the transaction id and the corrected time; the id is also the only
    // request parameter besides auth_code.
    CryptoHelper.HmacResult authResult = PCUsersManager.createTransactionAuthCode(user, transactionId,
                    PcSyncHelper.timeSource.correctedTimeSeconds());
    if (authResult.error != null) {
      PcLogger.error("PCNetworkInteractorV1", "Failed to calculate HMAC: " + authResult.error.getMessage());
      SdkManager.runOnMainThread(() -> reportTransactionError(callback));
      return;
    }
    result.putString("auth_code", HexUtils.toHex(authResult.hmac));
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_GET_TRANSACTION_DATA);
    executeAsync(request, RequestHandler.HttpMethod.POST, result,
            DeviceInfo.getInstance(), user, new ResponseCallback() {
              @Override
              public void onTaskStarted(ApiResponse status) {
                SdkManager.runOnMainThread(() -> callback.onResponse(status));
              }

              @Override
              public void onResult(ApiResponse2 status) {
                if (status.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                  SdkManager.runOnMainThread(callback::onCancelled);
                  return;
                }
                if (status.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                  if (status.getPayload() instanceof PcNetError) {
                    SdkManager.runOnMainThread(() -> callback.onError((PcNetError)status.getPayload()));
                  } else if (status.getPayload() instanceof PcError) {
                    PcLogger.error("PCNetworkInteractorV1", "Network request was not performed: " + ((PcError) status.getPayload()).getMessage());
                    SdkManager.runOnMainThread(() -> reportTransactionError(callback));
                  }
                  return;
                }
                // The requested id is written onto the returned transaction, replacing any id in
                // the payload, before the listener receives it.
                PCTransaction transaction = (PCTransaction)status.getPayload();
                transaction.transactionId = transactionId;
                SdkManager.runOnMainThread(() -> callback.onTransaction(transaction));
              }
            });
  }

  /**
   * Reports PcError 37 when the device name equals the user's stored push id.
   */
  public static void notifySameDevice(RegistrationListener callback) {
    callback.onError(new PcError(37));
  }

  public static void reportDeviceError(RegistrationListener callback, CryptoHelper.HmacResult result) {
    callback.onError(result.error);
  }

  /**
   * Registers the push device for the user and, on success, stores deviceName as pushId. A null or
   * empty name ends at once with success. A name equal to the stored pushId, ignoring case, ends
   * with PcError 37. Neither case sends a request.
   */
  public void registerDevice(PCUser user, String deviceName,
                            PushProvider provider, final RegistrationListener callback) {
    if (null == deviceName || deviceName.isEmpty()) {
      SdkManager.runOnMainThread(callback::onSuccess);
      return;
    }
    if (user.getPushId() != null && user.getPushId().equalsIgnoreCase(deviceName)) {
      SdkManager.runOnMainThread(() -> notifySameDevice(callback));
      return;
    }
    // The device id sent is the name, then "####", then the app package, e.g. "abc" in
    // com.example.app becomes "abc####com.example.app"; pushId keeps only the bare name.
    String fullName = deviceName + "####" + SdkManager.getInstance().getContext().getPackageName();

    Bundle result = new Bundle();
    result.putString("system_id", user.getAccountId());
    result.putString("user_id", user.getUserId());
    // With no provider, the device type defaults to Firebase's platform name.
    String token = provider == null? PushProvider.Firebase.platformName : provider.platformName;
    result.putString("device_type", token);
    result.putString("device_id", fullName);
    CryptoHelper.HmacResult authResult = PCUsersManager.createDeviceAuthCode(user, provider,
            fullName, PcSyncHelper.timeSource.correctedTimeSeconds());
    if (authResult.error != null) {
      SdkManager.runOnMainThread(() -> reportDeviceError(callback, authResult));
      return;
    }
    result.putString("auth_code", HexUtils.toHex(authResult.hmac));
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_DEVICE);
    executeAsync(request, RequestHandler.HttpMethod.POST, result, DeviceInfo.getInstance(), user, new ResponseCallback() {
      @Override
      public void onTaskStarted(ApiResponse status) {
        SdkManager.runOnMainThread(() -> callback.onResponse(status));
      }

      @Override
      public void onResult(ApiResponse2 status) {
        if (status.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
          SdkManager.runOnMainThread(callback::onCancelled);
          return;
        }
        if (status.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
          // A failure with no error payload is still reported as success, and pushId is left
          // unchanged.
          ApiError error = (ApiError) status.getPayload();
          if (null != error) {
            SdkManager.runOnMainThread(() -> callback.onError(error));
            return;
          }
          SdkManager.runOnMainThread(callback::onSuccess);
          return;
        }
        // pushId is saved only after a successful reply, so a later call with the same name stops
        // at the same-device check above.
        user.pushId = deviceName;
        PCUsersManager.updateUser(user);
        SdkManager.runOnMainThread(callback::onSuccess);
      }
    });
  }

  @Override
  public void confirmTransaction(PCUser user, final String transactionId, final ConfirmData confirmData,
                        final String signature, final EventListener listener) {
    // Confirm sends confirmData's code and signature and adds no auth_code.
    Bundle result = new Bundle();
    result.putString("transaction_id", transactionId);
    result.putString("confirm_code", confirmData.getConfirmCode());
    result.putString("signature", confirmData.getSignature());
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_CONFIRM_TRANSACTION);
    executeAsync(request, RequestHandler.HttpMethod.POST, result,
            DeviceInfo.getInstance(), user, new ResponseCallback() {
              @Override
              public void onTaskStarted(ApiResponse status) {
                SdkManager.runOnMainThread(() -> listener.onResponse(status));
              }

              @Override
              public void onResult(ApiResponse2 status) {
                if (status.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                  SdkManager.runOnMainThread(listener::onCancelled);
                  return;
                }
                // The listener gets exactly one non-null error through onError: PcError as the
                // first argument or PcNetError as the second.
                if (status.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                  if (status.getPayload() instanceof PcNetError) {
                    SdkManager.runOnMainThread(() -> listener.onError(null, (PcNetError)status.getPayload()));
                  } else if (status.getPayload() instanceof PcError) {
                    SdkManager.runOnMainThread(() -> listener.onError((PcError) status.getPayload(), null));
                  }
                  return;
                }
                SdkManager.runOnMainThread(listener::onSuccess);
              }
            });
  }

  /**
   * Reports the HmacResult error when the fingerprint auth code cannot be computed.
   */
  public static void reportFingerprintError(RegistrationListener callback, CryptoHelper.HmacResult authResult) {
    callback.onError(authResult.error);
  }

  /**
   * The device fingerprint is sent at most once per user. Then fingerprintSet sends later calls
   * straight to ensureKeyAndRegister.
   */
  public void registerFingerprint(final PCUser user, final String deviceName, final PushProvider provider,
                                  final KeyGenerator generator, final RegistrationListener callback) {
    // A request is made only when hasFlagBit0 is true and fingerprintSet is false; otherwise the
    // chain goes straight to ensureKeyAndRegister below.
    if (user.hasFlagBit0() && !user.fingerprintSet) {
      Bundle result = new Bundle();
      result.putString("system_id", user.getAccountId());
      result.putString("user_id", user.getUserId());
      result.putString("fingerprint", PCUsersManager.getDeviceFingerprint());
      CryptoHelper.HmacResult authResult = PCUsersManager.createFingerprintAuthCode(user, PcSyncHelper.timeSource.correctedTimeSeconds());
      if (authResult.error != null) {
        SdkManager.runOnMainThread(() -> reportFingerprintError(callback, authResult));
        return;
      }
      result.putString("auth_code", HexUtils.toHex(authResult.hmac));
      ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER_FINGERPRINT);
      executeAsync(request, RequestHandler.HttpMethod.POST, result, DeviceInfo.getInstance(),
              user, new ResponseCallback() {

                // Re-enters the chain from the main thread; ensureKeyAndRegister then moves key
                // generation to a new thread if it is needed.
                private void continueRegistration(final PCUser user, final String deviceName, final PushProvider provider,
                                   final KeyGenerator generator, final RegistrationListener callback) {
                  NetworkInteractorV1.this.ensureKeyAndRegister(user, deviceName, provider, generator, callback);
                }

                @Override
                public void onTaskStarted(ApiResponse status) {
                  SdkManager.runOnMainThread(() -> callback.onResponse(status));
                }

                @Override
                public void onResult(ApiResponse2 status) {
                  if (status.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                    SdkManager.runOnMainThread(callback::onCancelled);
                    return;
                  }
                  if (status.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                    ApiError error = (ApiError) status.getPayload();
                    // A failure with no error payload does not stop registration; fingerprintSet
                    // stays false, so the fingerprint is tried again on the next registration.
                    if (null == error) {
                      SdkManager.runOnMainThread(() -> continueRegistration(user, deviceName, provider, generator, callback));
                    } else {
                      SdkManager.runOnMainThread(() -> callback.onError(error));
                    }
                    return;
                  }
                  // Bit 0 and fingerprintSet are set together and stored before continuing, so the
                  // fingerprint is not sent again for this user.
                  user.flags = BitFlags.setBit0(user.flags, true);
                  user.fingerprintSet = true;
                  PCUsersManager.updateUser(user);
                  // On success the chain continues on the callback's own thread, unlike the
                  // failure path above, which posts to the main thread.
                  NetworkInteractorV1.this.ensureKeyAndRegister(user, deviceName, provider, generator, callback);
                }
              });
      // Returning here means the direct call below runs only when no fingerprint request was made.
      return;
    }
    ensureKeyAndRegister(user, deviceName, provider, generator, callback);
  }

  @SuppressLint("DefaultLocale")
  public void ensureKeyAndRegister(final PCUser user, final String deviceName, final PushProvider provider,
                            final KeyGenerator generator, final RegistrationListener callback) {
    // Without a public key the chain detours: KeyRegistrationCallback registers the new key, then
    // PublicKeyResultCallback calls registerDevice. With a key, device registration runs at once.
    if (null == user.publicKey) {
      // Generation runs on a new thread, never on the caller's thread, which may be the main
      // thread when reached through continueRegistration.
      Thread thread = new Thread(() -> generateKeypairAndRegister(generator, user, callback, deviceName, provider));
      thread.start();
      return;
    }
    registerDevice(user, deviceName, provider, callback);
  }


  /**
   * Runs on the thread started in ensureKeyAndRegister; the device name travels as keyName so
   * registerDevice can use it after the key is registered.
   */
  private void generateKeypairAndRegister(final KeyGenerator generator, final PCUser user,
                                          final RegistrationListener callback, final String deviceName, final PushProvider provider) {
    PcLogger.info("PCNetworkInteractorV1", "    Generating keypair");
    generator.requestKeyPair(user, new KeyRegistrationCallback(this, user, callback, deviceName, provider));
  }

  /**
   * No request is made here. The listener always receives PcNetError code 7.
   */
  @Override
  public void sendEvent(PCUser user, PCEvent event, final EventListener listener) {
    SdkManager.runOnMainThread(() -> reportEventNotSupported(listener));
  }

  /**
   * The error goes in the second onError argument, with the PcError slot left null.
   */
  public static void reportEventNotSupported(EventListener listener) {
    listener.onError(null, new PcNetError(7));
  }

  @Override
  public void declineTransaction(PCUser user, final String transactionId, final DeclineData declineData,
                            final EventListener listener) {
    // Decline sends the reason and code from declineData, also without an auth_code; its reply is
    // handled like confirmTransaction's.
    Bundle result = new Bundle();
    result.putString("transaction_id", transactionId);
    result.putString("decline_reason", declineData.getReason());
    result.putString("decline_code", declineData.getCode());
    ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_DECLINE_TRANSACTION);
    executeAsync(request, RequestHandler.HttpMethod.POST, result, DeviceInfo.getInstance(),
            user, new ResponseCallback() {
              @Override
              public void onTaskStarted(ApiResponse status) {
                SdkManager.runOnMainThread(() -> listener.onResponse(status));
              }

              @Override
              public void onResult(ApiResponse2 status) {
                if (status.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                  SdkManager.runOnMainThread(listener::onCancelled);
                  return;
                }
                if (status.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                  if (status.getPayload() instanceof PcNetError) {
                    SdkManager.runOnMainThread(() -> listener.onError(null, (PcNetError)status.getPayload()));
                  } else if (status.getPayload() instanceof PcError) {
                    SdkManager.runOnMainThread(() -> listener.onError((PcError) status.getPayload(), null));
                  }
                  return;
                }
                SdkManager.runOnMainThread(listener::onSuccess);
              }
            });
  }
}

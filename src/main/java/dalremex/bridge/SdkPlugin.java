/*
 * Serves calls from the Flutter side over a method channel. onMethodCall switches on the method
 * name, parses JSON-string arguments, and resolves users and transactions through findUser and
 * findTransaction. It then calls the SDK and answers through the Result, often from inside an SDK
 * callback. Argument and lookup failures reply with an ErrorCode pair, while SDK failures go
 * through replyError, which turns an ApiError into a string code via ErrorResponse. The users list
 * and transactionsByUser map are shared state: addUser and storeTransactionFor fill them and
 * create them on first use, and the sdk field is only assigned by "initialize", so calls that use
 * it depend on that call coming first.
 */
package dalremex.bridge;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.crypto.ConfigHolder;
import app.crypto.ConfirmData;
import app.crypto.DeclineData;
import app.crypto.PCBaseInfo;
import app.crypto.PCExtendedInfo;
import app.crypto.PCTransaction;
import app.crypto.PCUsersManager;
import app.crypto.PCUser;
import app.crypto.PushProvider;
import app.crypto.RegularKeysProcessor;
import app.crypto.SdkManager;
import app.crypto.TransactionsManager;

import app.errors.ActivationCallback;
import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.ConfirmCallback;
import app.errors.DeclineCallback;
import app.errors.ErrorCallback;
import app.errors.PasswordCallback;
import app.errors.PcError;
import app.errors.ProgressListener;
import app.errors.RegisterCallback;
import app.errors.TransactionDataListener;
import app.errors.TransactionListListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the "dalremex" method channel to the SDK. It keeps an in-memory cache of users and of
 * fetched transactions per user, which the lookups check before the SDK.
 */
public class SdkPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Set in onAttachedToEngine; onDetachedFromEngine removes its handler but keeps the reference.
   */
  public MethodChannel channel;
  /**
   * Null until the "initialize" call creates it. checkRoot, clearCaches, reset, removeAllUsers and
   * setFixedApiVersion (with a non-null value) dereference it, so they rely on "initialize" having
   * run first.
   */
  public SdkManager sdk;
  /**
   * Holds the last value from "setLogLevel". It reaches the SDK only when "initialize" runs, so a
   * level set after initialization stays here and is not passed on until the next "initialize".
   */
  public int logLevel = 0;
  /**
   * Derived from logLevel each time "setLogLevel" receives a non-null value.
   */
  public boolean debugEnabled = false;
  /**
   * Application context from the engine binding, handed to SdkManager.init by "initialize".
   */
  public Context context;
  /**
   * Null until addUser first runs; entries are unique by exact userId because addUser replaces a
   * matching entry before appending.
   */
  public List<PCUser> users;

  /**
   * Keyed by the exact string given to storeTransactionFor, a user id or a transaction alias; null
   * until the first store. Neither "reset", "removeAllUsers" nor deleteUser clears it.
   */
  public HashMap<String, List<PCTransaction>> transactionsByUser;

  /**
   * Plugin-side failures, each a pair of machine code and human text sent as the first two
   * arguments of Result.error with null details.
   */
  public enum ErrorCode {
    MISSING_ARGUMENTS("ARGUMENTS_ARE_MISSING","Arguments are missing"),
    MISSING_JSON_TO_IMPORT("IMPORT_JSON_IS_MISSING", "Provide json value to import a user"),
    USER_NOT_FOUND("USER_NOT_FOUND", "User is not found. Import it before."),
    MISSING_ACTIVATION_CODE("MISSING_ACTIVATION_CODE", "Activation code is missing. Provide activation code."),
    MISSING_PASSWORD("MISSING_PASSWORD", "Password is missing. Provide password to store user."),
    TRANSACTION_NOT_FOUND("TRANSACTION_NOT_FOUND", "Transaction not found. Try to get the transactions list again");
    public String code;
    public String message;

    ErrorCode(String code, String message) {
      this.code = code;
      this.message = message;
    }

    /**
     * Returns the six constants in declaration order, as a new array on every call.
     */
    public static ErrorCode[] allCodes() {
      return new ErrorCode[]{MISSING_ARGUMENTS, MISSING_JSON_TO_IMPORT, USER_NOT_FOUND, MISSING_ACTIVATION_CODE, MISSING_PASSWORD, TRANSACTION_NOT_FOUND};
    }
  }

  /**
   * Maps an SDK ApiError into the code, message and errorType strings that the channel reports.
   */
  public static class ErrorResponse {
    /**
     * message is taken first, so it is set for every error; for types other than PcError and
     * PcNetError the constructor returns before assigning, leaving code and errorType null.
     */
    public ErrorResponse(ApiError error) {
      message = error.getMessage();
      String result;
      if (error instanceof PcError) {
        errorType = "PCError";
        // PcError codes map one-to-one except that 2 and 12 share a name, and unlisted codes fall
        // to PC_ERROR_GENERAL. For example, the PcError(7) built by the offline confirm, offline
        // decline and deleteUser branches becomes PC_ERROR_GENERAL, since 7 has no case.
        result = switch (error.getCode()) {
          case 1 -> "PC_ERROR_USER_IS_EXPIRED";
          case 2, 12 -> "PC_ERROR_ACTIVATION_CODE_INCORRECT";
          case 3 -> "PC_ERROR_NAME_EMPTY";
          case 4 -> "PC_ERROR_PASS_EMPTY";
          case 5 -> "PC_ERROR_PASS_INCORRECT";
          case 6 -> "PC_ERROR_KEY_SAVE_FAILED";
          case 8 -> "PC_ERROR_NAME_EXISTS";
          case 10 -> "PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED";
          case 11 -> "PC_ERROR_USER_NOT_FOUND";
          case 13 -> "PC_ERROR_HANDLE_INVALID";
          case 14 -> "PC_ERROR_KEYPAIR_EXISTS";
          case 15 -> "PC_ERROR_OPERATION_NOT_SUPPORTED";
          case 16 -> "PC_ERROR_HARDWARE_DECRYPTION";
          case 17 -> "PC_ERROR_PASS_POLICY_MISMATCH";
          case 18 -> "PC_ERROR_EXT_AUTH_NOT_FOUND";
          case 19 -> "PC_ERROR_MISSING_TRANSACTION_DATA";
          case 20 -> "PC_ERROR_ACTIVATION_REQUIRED";
          case 21 -> "PC_ERROR_SCORING_INIT_ERROR";
          case 22 -> "PC_ERROR_SCORING_DISABLED";
          case 23 -> "PC_ERROR_AUTOSIGN_UNAVAILABLE";
          case 24 -> "PC_ERROR_SCORING_NOT_INITIALIZED";
          case 25 -> "PC_ERROR_SCORING_UNAVAILABLE";
          case 26 -> "PC_ERROR_UNKNOWN_SYSTEM_ID";
          case 27 -> "PC_ERROR_QR_CODE_EXPIRED";
          case 28 -> "PC_ERROR_INVALID_QR";
          case 29 -> "PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN";
          case 30 -> "PC_ERROR_WRONG_USER_TO_LOGIN";
          case 31 -> "PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE";
          case 32 -> "PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED";
          case 33 -> "PC_ERROR_BACKUP_DATA_CORRUPTED";
          case 34 -> "PC_ERROR_REMOTE_UPDATE_DISABLED";
          case 35 -> "PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION";
          case 36 -> "PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS";
          case 37 -> "PC_ERROR_INVALID_METHOD_USAGE";
          case 38 -> "PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES";
          case 39 -> "PC_ERROR_ACCESSING_KEY";
          default -> "PC_ERROR_GENERAL";
        };
      } else if (error instanceof PcNetError) {
        errorType = "PCNetError";
        // A positive server code takes priority over the error's own code; zero or negative falls
        // through to the local code switch.
        int sc = ((PcNetError)error).getServerCode();
        if (sc > 0) {
          // Kept as the answer if fromCode throws, or if it returns null, since calling name() on
          // null also throws into the catch below.
          result = "PC_SERVER_ERROR_UNDEFINED";
          try {
            result = "PC_SERVER_ERROR_" + PcNetError.ServerErrorCode.fromCode(sc).name();
          } catch (Exception ignored ) {}
        } else {
          // Local network codes; unlisted ones such as 3 or anything above 11 become
          // PC_ERROR_GENERAL.
          result = switch (error.getCode()) {
            case 1 -> "PCIS_ERROR_NO_CONNECTION";
            case 2 -> "PCIS_ERROR_SERVER_NOT_AVAILABLE";
            case 4 -> "PC_ERROR_ENDPOINT_UNAVAILABLE";
            case 5 -> "PCIS_ERROR_USER_NOT_READY_TO_SIGN";
            case 6 -> "PCIS_ERROR_FINGERPRINT_ALREADY_SET";
            case 7 -> "PC_ERROR_API_IS_NOT_SUPPORTED";
            case 8 -> "PCIS_ERROR_REQUEST_TIMEOUT";
            case 9 -> "PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT";
            case 10 -> "PC_ERROR_UNABLE_TO_STORE_BINARY_DATA";
            case 11 -> "PCIS_ERROR_CANNOT_DEFINE_API_VERSION";
            default -> "PC_ERROR_GENERAL";
          };
        }
      } else {
        // do nothing
        return;
      }
      code = result;
    }

    /**
     * Stays null for an ApiError that is neither PcError nor PcNetError.
     */
    public String code;
    public String message;
    /**
     * "PCError" or "PCNetError", or null in the same case as code.
     */
    public String errorType;

    /**
     * Only code and message are written; errorType is left out, so the per-transaction errors in
     * batch replies carry no error type.
     */
    public JSONObject toJson() {
      JSONObject result = new JSONObject();
      try {
        result.put("code", code);
        result.put("message", message);
      } catch (Exception ignored){}
      return result;
    }
  }

  /**
   * errorType travels as the details argument of Result.error, next to code and message.
   */
  public final void replyError(Result result, ApiError error) {
    ErrorResponse errorResponse = new ErrorResponse(error);
    result.error(errorResponse.code, errorResponse.message, errorResponse.errorType);
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // The channel name has to match the one the Dart side opens, or no calls arrive here.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "dalremex");
    channel.setMethodCallHandler(this);
    // Kept for "initialize", which passes it to SdkManager.init.
    context = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Only the handler is removed; sdk, the caches and the channel field keep their values.
    channel.setMethodCallHandler(null);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // Every case either replies directly or hands the Result to an SDK callback that replies
    // later; each break after an error reply keeps the branch from reaching a second reply.
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "getVersion":
        result.success(SdkManager.getVersion());
        break;
      case "setFixedApiVersion":
        // Only the key's presence is checked here; a present key with a null value passes and is
        // handled below.
        if (!call.hasArgument("value")) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
          break;
        }
        Boolean fixed = call.argument("value");
        // A null value leaves the SDK setting unchanged but still replies success.
        if (fixed != null)
          sdk.setApiVersionFixed(fixed);
        result.success(null);
        break;
      case "setLogLevel":
        if (!call.hasArgument("value")) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
          break;
        }
        Integer level = call.argument("value");
        // For example, 0x10002 sets debugEnabled true while logLevel keeps the whole value
        // 0x10002; 0x2 sets it false. A null value changes neither field but still replies
        // success.
        if (level != null) {
          logLevel = level;
          // bit 0x10000 of the log level turns on debug output
          debugEnabled = (logLevel & 0x10000) != 0;
        }
        result.success(null);
        break;
      case "getFingerPrint":
        // A static call that uses no plugin state, so it does not touch the sdk field.
        String fingerPrint = PCUsersManager.getDeviceFingerprint();
        result.success(fingerPrint);
        break;
      case "initialize":
        // Each "initialize" replaces sdk with a fresh SdkManager, and the level stored by an
        // earlier "setLogLevel" is applied right after init.
        sdk = new SdkManager();
        sdk.init(context);
        sdk.setLogLevel(logLevel);
        result.success(null);
        break;
      case "checkRoot":
        boolean isRooted = sdk.hasRootAccess();
        result.success(isRooted);
        break;
      case "clearCaches":
        sdk.clearCache();
        result.success(null);
        break;
      case "analyzeQR":
        if (!call.hasArgument("value")) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
          break;
        }
        String qr = call.argument("value");
        // Replies with the detected enum constant's name(), so the Dart side receives a plain
        // string.
        String section = SdkManager.detectMessageType(qr).name();
        result.success(section);

        break;
      case "registerUser":
        // This catch takes any Exception, so a malformed user JSON or an unknown pushServiceType
        // name also replies MISSING_ARGUMENTS.
        try {
          if (!call.hasArgument("user")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          // May be null; it is passed to registerUser as is.
          String pushToken = call.argument("pushToken");
          PCUser user = findUser(userJson);
          if (user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          String pushProvider = call.argument("pushServiceType");
          // Without pushServiceType Firebase is used; otherwise valueOf needs the exact constant
          // name, and a name with no match throws IllegalArgumentException into the catch below.
          PushProvider provider = pushProvider == null ? PushProvider.Firebase : PushProvider.valueOf(pushProvider);
          // The reply comes only from the callback: null on success, or the mapped PcNetError.
          PCUsersManager.registerUser(user, pushToken, provider,
                  new RegisterCallback() {
                    @Override
                    public void onSuccess() {
                      result.success(null);
                    }
                    @Override
                    public void onError(PcNetError error) {
                      replyError(result, error);
                    }
                  }
          );
        } catch (Exception ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "activateUser":
        try {
          // Both keys must be present; an empty or null activation code is then rejected before
          // the user is looked up, so that error wins over USER_NOT_FOUND.
          if (!call.hasArgument("user") || !call.hasArgument("activationCode")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          String activationCode = call.argument("activationCode");
          if (activationCode == null || activationCode.isEmpty()) {
            ErrorCode error = ErrorCode.MISSING_ACTIVATION_CODE;
            result.error(error.code, error.message, null);
            break;
          }
          PCUser user = findUser(userJson);
          if (user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          PCUsersManager.activate(user, activationCode,
                  new ActivationCallback() {
                    @Override
                    public void onSuccess() {
                      result.success(null);
                    }

                    @Override
                    public void onError(ApiError error) {
                      replyError(result, error);
                    }
                  });
        } catch (JSONException ignored) {
          // Only JSONException is caught here, unlike the broader catch in registerUser.
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "isActivated":
      case "isReadyToSign":
        try {
          if (!call.hasArgument("user")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          PCUser user = findUser(userJson);
          if (user == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // One branch serves both methods; the method name picks which user flag is returned as a
          // boolean.
          boolean success = call.method.equals("isActivated") ? user.isActivated() : user.isReadyToSign();
          result.success(success);
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "listUsers":
        // Reads users straight from PCUsersManager; the plugin's users cache is neither read nor
        // filled here.
        List<PCUser> allUsers = PCUsersManager.getUsers();
        JSONArray jsonUsers = new JSONArray();
        for (PCUser user : allUsers)
          jsonUsers.put(JsonConverter.toJson(user));
        result.success(jsonUsers.toString());
        break;
      case "importUser":
        if (!call.hasArgument("source")) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
          break;
        }
        String source = call.argument("source");
        // A present key with a null value is reported as missing import JSON rather than missing
        // arguments.
        if (source == null) {
          ErrorCode error = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(error.code, error.message, null);
          break;
        }
        PCUser user = PCUsersManager.importUser(source);
        // A null import result reuses MISSING_JSON_TO_IMPORT, so the caller cannot tell unparsable
        // input from absent input.
        if (user == null) {
          ErrorCode error = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(error.code, error.message, null);
          break;
        }
        // Caching the imported user lets findUser resolve it by id; an earlier cached user with
        // the same id is replaced.
        addUser(user);
        JSONObject json = JsonConverter.toJson(user);
        result.success(json.toString());

        break;
      case "importTransaction": {
        if (!call.hasArgument("source")) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
          break;
        }
        String jsonString = call.argument("source");
        if (jsonString == null) {
          ErrorCode error = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(error.code, error.message, null);
          break;
        }
        PCTransaction transaction = TransactionsManager.parseTransaction(jsonString);
        // A parsed transaction with an id is stored for its user (its alias), so findTransaction
        // finds it later, as it finds a fetched one. A server answer carries no id (a fetch takes
        // it from its request), so it is returned but not stored.
        if (transaction == null) {
          ErrorCode error = ErrorCode.MISSING_JSON_TO_IMPORT;
          result.error(error.code, error.message, null);
          break;
        }
        if (transaction.getTransactionId() != null)
          storeTransactionFor(transaction.getAlias(), transaction);
        // The reply is built from the parsed transaction whether or not it was stored.
        JSONObject transactionJson = JsonConverter.toJson(transaction);
        result.success(transactionJson.toString());
        break;
      }
      case "getTransactionBinaryData":
        try {
          if (!call.hasArgument("transaction")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject transactionJson = new JSONObject((String) call.argument("transaction"));
          // The transaction must already be in transactionsByUser; one seen only in
          // getTransactionsList output is not found.
          PCTransaction pcTransaction = findTransaction(transactionJson);
          if (pcTransaction == null) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // The owner comes from the transaction's alias. The cache and then the SDK list are
          // searched with case-sensitive equals, unlike findUser, which ignores case, and a user
          // found in the SDK list is cached for later calls.
          String transactionAlias = pcTransaction.getAlias();
          PCUser pcUser = null;
          if (users != null)
            for (PCUser u : users)
              if (u.getUserId().equals(transactionAlias)) {
                pcUser = u;
                break;
              }
          if (pcUser == null) {
            List<PCUser> allPcUsers = PCUsersManager.getUsers();
            for (PCUser u : allPcUsers)
              if (u.getUserId().equals(transactionAlias)) {
                pcUser = u;
                addUser(pcUser);
                break;
              }
          }
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // Success replies null; the transaction handed to onSuccess is not returned to the
          // caller.
          TransactionsManager.loadTransactionData(pcUser,
                  pcTransaction,
                  new ProgressListener() {
                    @Override
                    public void onSuccess(PCTransaction transaction) {
                      result.success(null);
                    }

                    @Override
                    public void onError(PcError error, PcNetError apiError) {
                      // A PcError is preferred when both errors are given; otherwise the PcNetError
                      // is reported.
                      replyError(result, error == null ? apiError : error);
                    }
                  });
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "setRequestTimeout":
        // Ignores its arguments and only replies success; no timeout is set anywhere here.
        result.success(null);
        break;
      case "storeUser":
          try {
            if (!call.hasArgument("user")) {
              ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
              result.error(error.code, error.message, null);
              break;
            }
            JSONObject userJson = new JSONObject((String) call.argument("user"));
            // name and password are not checked for null or empty here, unlike submitPassword;
            // they go straight to setNewPassword.
            final String name = call.argument("name");
            final String newPassword = call.argument("password");
            PCUser pcUser = findUser(userJson);
            if (pcUser == null) {
              ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
              result.error(errorCode.code, errorCode.message, null);
              break;
            }
            PCUsersManager.setNewPassword(pcUser, name, newPassword, new ErrorCallback() {
              @Override
              public void onSuccess() {
                result.success(null);
              }
              @Override
              public void onError(ApiError error) {
                replyError(result, error);
              }
            });
          } catch (JSONException ignored) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
          }
        break;
      case "declineTransactionOffline":
      case "confirmTransactionOffline":
        try {
          if (!call.hasArgument("user") || !call.hasArgument("transaction")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          PCUser pcUser = findUser(userJson);
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // The user is looked up before the transaction, so a call where both are unknown replies
          // USER_NOT_FOUND. The transaction's alias is not compared with the user.
          JSONObject transactionJson = new JSONObject((String) call.argument("transaction"));
          PCTransaction pcTransaction = findTransaction(transactionJson);
          if (pcTransaction == null) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          JSONObject resultJson;
          if (call.method.equals("confirmTransactionOffline")) {
            ConfirmData confirmData = TransactionsManager.calculateConfirmationCode(pcUser, pcTransaction);
            if (confirmData == null) {
              // PcError(7) has no case in ErrorResponse, so the caller gets PC_ERROR_GENERAL with
              // that error's message.
              replyError(result, new PcError(7));
              break;
            }
            // The confirm code on the returned object is set to an empty string before
            // serialization, so the reply carries an empty confirmation code.
            confirmData.setConfirmCode("");
            resultJson = JsonConverter.toJson(confirmData);
          } else {
            DeclineData data = TransactionsManager.declineOffline(pcUser, pcTransaction);
            if (data == null) {
              replyError(result, new PcError(7));
              break;
            }
            resultJson = JsonConverter.toJson(data);
          }
          result.success(resultJson.toString());
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "confirmTransactions":
      case "declineTransactions":
        try {
          if (!call.hasArgument("transactions")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          // Entries whose transaction is not cached are dropped silently; only an entirely empty
          // result is an error. For example, three entries with one unknown send two transactions
          // to the SDK.
          List<PCTransaction> transactions = new ArrayList<>();
          // A JSON array encoded as a string; an entry that is not an object makes getJSONObject
          // throw JSONException, which fails the whole call.
          JSONArray transactionsJson = new JSONArray((String) call.argument("transactions"));
          for (int i = 0; i < transactionsJson.length(); i++) {
            JSONObject transactionJson = transactionsJson.getJSONObject(i);
            PCTransaction pcTransaction = findTransaction(transactionJson);
            if (pcTransaction != null)
              transactions.add(pcTransaction);
          }
          if (transactions.isEmpty()) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // All transactions are signed or declined for the user owning the first found
          // transaction; the aliases of the rest are not checked against it.
          String transactionListAlias = transactions.get(0).getAlias();
          PCUser pcUser = null;
          if (users != null)
            for (PCUser u : users)
              if (u.getUserId().equals(transactionListAlias)) {
                pcUser = u;
                break;
              }
          if (pcUser == null) {
            List<PCUser> allPcUsers = PCUsersManager.getUsers();
            for (PCUser u : allPcUsers)
              if (u.getUserId().equals(transactionListAlias)) {
                pcUser = u;
                addUser(pcUser);
                break;
              }
          }
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // Shared by the callbacks: each one adds one info, and the reply is sent only when the
          // count reaches the number of found transactions, e.g. after the second callback when
          // two were found.
          List<PCBaseInfo> results = new ArrayList<>();
          if (call.method.equals("confirmTransactions"))
            TransactionsManager.signTransactionsSimple(pcUser,
                    transactions,
                    RegularKeysProcessor.getInstance(), new ConfirmCallback() {
              @Override
              public void onSuccess(ConfigHolder res) {
                results.add(res);
                if (results.size() == transactions.size()) {
                  JSONArray array = new JSONArray();
                  for (PCBaseInfo info : results) {
                    JSONObject jo = new JSONObject();
                    try {
                      // An entry whose JSON cannot be built is left out of the array, so the reply
                      // can hold fewer entries than transactions.
                      jo.put("transactionId", info.getTransaction().getTransactionId());
                      if (info.getError() != null)
                        jo.put("error", new ErrorResponse(info.getError()).toJson());
                      array.put(jo);
                    } catch (JSONException ignored) {
                    }
                  }
                  result.success(array.toString());
                }
              }
              @Override
              public void onError(ApiError error) {
                replyError(result, error);
              }
            });
          else {
            // Same assembly as the confirm branch, driven by onDeclined instead of onSuccess.
            TransactionsManager.declineAsync(pcUser,
                    transactions,
                    RegularKeysProcessor.getInstance(), new DeclineCallback() {
              @Override
              public void onDeclined(PCExtendedInfo res) {
                results.add(res);
                if (results.size() == transactions.size()) {
                  JSONArray array = new JSONArray();
                  for (PCBaseInfo info : results) {
                    JSONObject jo = new JSONObject();
                    try {
                      jo.put("transactionId", info.getTransaction().getTransactionId());
                      if (info.getError() != null)
                        jo.put("error", new ErrorResponse(info.getError()).toJson());
                      array.put(jo);
                    } catch (JSONException ignored) {
                    }
                  }
                  result.success(array.toString());
                }
              }
              @Override
              public void onError(ApiError error) {
                replyError(result, error);
              }
            });
          }
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "submitPassword":
        try {
          if (!call.hasArgument("user") || !call.hasArgument("password")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          String password = call.argument("password");
          PCUser pcUser = findUser(userJson);
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // The user is resolved first, so an unknown user is reported before an empty password,
          // the reverse of the order in activateUser.
          if (password == null || password.isEmpty()) {
            ErrorCode errorCode = ErrorCode.MISSING_PASSWORD;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          PCUsersManager.verifyPasswordAsync(pcUser, password,
                  new PasswordCallback() {
                    @Override
                    public void onSuccess() {
                      result.success(null);
                    }

                    @Override
                    public void onError(ApiError error) {
                      replyError(result, error);
                    }
                  });
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "resetUser":
        try {
          if (!call.hasArgument("user")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          PCUser pcUser = findUser(userJson);
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // Only the SDK object is freed; the user stays in the users cache and its transactions
          // stay in transactionsByUser, so later lookups still return this object.
          pcUser.free();
          result.success(null);
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "deleteUser":
        try {
          if (!call.hasArgument("user")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          PCUser pcUser = findUser(userJson);
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // The cache entry is removed by exact id before the SDK reset, so it is gone even when
          // resetUser then fails. Cached transactions for the user are kept.
          if (users != null)
            for (Iterator<PCUser> iterator = users.iterator(); iterator.hasNext();) {
              PCUser u = iterator.next();
              if (u.getUserId().equals(pcUser.getUserId())) {
                iterator.remove();
                break;
              }
            }
          boolean removed = PCUsersManager.resetUser(pcUser);
          if (!removed) {
            replyError(result, new PcError(7));
            break;
          }
          result.success(null);
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "getTransaction":
        try {
          if (!call.hasArgument("user") || !call.hasArgument("transactionId")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          PCUser pcUser = findUser(userJson);
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // May be null; it is passed to the SDK unchecked.
          String transactionId = call.argument("transactionId");
          TransactionsManager.getTransaction(pcUser, transactionId, new TransactionDataListener() {
            @Override
            public void onTransaction(PCTransaction transaction) {
              // Cached under the requesting user's id rather than the transaction alias, replacing
              // a stored copy with the same id and alias.
              storeTransactionFor(pcUser.getUserId(), transaction);
              JSONObject json = JsonConverter.toJson(transaction);
              result.success(json.toString());
            }

            @Override
            public void onError(PcNetError error) {
              replyError(result, error);
            }
          });
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "getTransactionsList":
        try {
          if (!call.hasArgument("user")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject userJson = new JSONObject((String) call.argument("user"));
          PCUser pcUser = findUser(userJson);
          if (pcUser == null) {
            ErrorCode errorCode = ErrorCode.USER_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // Replies with the strings as a JSON array and caches nothing, so a listed transaction
          // needs a getTransaction call before findTransaction can see it.
          TransactionsManager.getTransactionList(pcUser, new TransactionListListener() {
            @Override
            public void onTransactions(String[] transactions) {
              JSONArray transactionsJson = new JSONArray();
              for (String tr: transactions)
                transactionsJson.put(tr);
              result.success(transactionsJson.toString());
            }

            @Override
            public void onError(PcNetError error) {
              replyError(result, error);
            }
          });
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "getBinaryDataUrl":
        try {
          if (!call.hasArgument("transaction")) {
            ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
            result.error(error.code, error.message, null);
            break;
          }
          JSONObject transactionJson = new JSONObject((String) call.argument("transaction"));
          PCTransaction tr = findTransaction(transactionJson);
          if (tr == null) {
            ErrorCode errorCode = ErrorCode.TRANSACTION_NOT_FOUND;
            result.error(errorCode.code, errorCode.message, null);
            break;
          }
          // The binary file is wrapped in a file Uri only to read its path back, so the reply is a
          // local file path string.
          Uri uri = Uri.fromFile(tr.getBinaryFile());
          result.success(uri.getPath());
        } catch (JSONException ignored) {
          ErrorCode error = ErrorCode.MISSING_ARGUMENTS;
          result.error(error.code, error.message, null);
        }
        break;
      case "reset":
        // Only SDK state is reset; users and transactionsByUser keep their entries.
        sdk.resetState();
        result.success(null);
        break;
      case "removeAllUsers":
        // The plugin caches are left as they are, so findUser can still return users cached before
        // this call.
        sdk.removeAllUsers();
        result.success(null);
        break;
      default:
        // Unknown method names get Flutter's not-implemented reply.
        result.notImplemented();
    }
  }

  /**
   * Looks in the users cache by userId ignoring case, then asks PCUsersManager.findUserByName with
   * the same string; the SDK result is not cached. A missing "userId" key gives null, which
   * callers report as USER_NOT_FOUND.
   */
  public final PCUser findUser(JSONObject userJson) {
    try {
      String userId = userJson.getString("userId");
      if (users != null)
        for (PCUser u : users)
          if (u.getUserId().equalsIgnoreCase(userId))
            return u;
      return PCUsersManager.findUserByName(userId);
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Creates the list on first use, removes the first entry with an exactly equal id, then appends,
   * so a re-added user moves to the end.
   */
  public final void addUser(PCUser newUser) {
    if (users == null)
      users = new ArrayList<>();
    for (Iterator<PCUser> iterator = users.iterator(); iterator.hasNext(); ) {
      PCUser next = iterator.next();
      if (next.getUserId().equals(newUser.getUserId())) {
        iterator.remove();
        break;
      }
    }
    users.add(newUser);
  }

  /**
   * Only transactions stored by storeTransactionFor can be found; within this class those are the
   * getTransaction reply and importTransaction's, not getTransactionsList. Both "transactionId" and
   * "userId" keys are required, and a missing key returns null. Both are compared
   * case-insensitively.
   */
  public final PCTransaction findTransaction(JSONObject transactionJson) {
    try {
      String tId = transactionJson.getString("transactionId");
      String userId = transactionJson.getString("userId");
      // Keys are scanned in HashMap order, and more than one key can match when they differ only
      // by case.
      if (transactionsByUser != null)
        for (String u: transactionsByUser.keySet()) {
          if (userId.equalsIgnoreCase(u)) {
            final List<PCTransaction> pcTransactions = transactionsByUser.get(u);
            if (pcTransactions != null && !pcTransactions.isEmpty()) {
              for (PCTransaction tr: pcTransactions) {
                if (tr.getTransactionId().equalsIgnoreCase(tId))
                  return tr;
              }
            } else {
              // An empty or null list for a matching key stops the scan and yields null, even if
              // another case-variant key holds the transaction.
              break;
            }
          }
        }
      return null;
    } catch (JSONException ignored) {
      return null;
    }
  }

  /**
   * Creates the map and the list on first use, and matches the key exactly, unlike
   * findTransaction, which ignores case. A transaction with the same id and an equal alias (two
   * nulls count as equal) is replaced; one with the same id but another alias is kept beside it.
   */
  public final void storeTransactionFor(String userId, PCTransaction transaction) {
    if (transactionsByUser == null)
      transactionsByUser = new HashMap<>();
    List<PCTransaction> transactions = transactionsByUser.get(userId);
    if (transactions == null) {
      // put then get returns the same list instance, so the loop and add below work on the stored
      // list.
      transactionsByUser.put(userId, new ArrayList<>());
      transactions = transactionsByUser.get(userId);
    }
    for (Iterator<PCTransaction> iterator = transactions.iterator(); iterator.hasNext(); ) {
      PCTransaction next = iterator.next();
      if (next.getTransactionId().equals(transaction.getTransactionId()) &&
              Objects.equals(next.getAlias(), transaction.getAlias())) {
        iterator.remove();
        break;
      }
    }
    transactions.add(transaction);
  }
}

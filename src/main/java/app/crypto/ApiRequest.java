/*
 * Maps each server call to a path template and two flags, and builds the concrete path for one
 * call. An ApiRequest pairs an ApiMethod with optional path arguments; buildPath fetches the
 * method's template and, when arguments are present, fills its %s placeholders in order with
 * String.format. The flags say whether the call needs authentication and whether the path is
 * joined to the user's server address or is itself a full URL.
 */
package app.crypto;

public class ApiRequest {
  public final ApiMethod method;
  /**
   * Stays null when the one-argument constructor is used, and buildPath then returns the template
   * unchanged.
   */
  public String[] pathArgs;

  public ApiRequest(ApiMethod method) {
    this.method = method;
  }

  /**
   * Called with no extra arguments, the varargs form stores an empty array rather than null, so
   * buildPath still runs String.format. A template without placeholders comes out unchanged either
   * way.
   */
  public ApiRequest(ApiMethod method, String... pathArgs) {
    this.method = method;
    this.pathArgs = pathArgs;
  }

  public ApiMethod getMethod() {
    return method;
  }

  /**
   * Example: METHOD_CONFIRM_TRANSACTION_V3 with argument "abc" gives "transactions/abc/confirm". A
   * template needs at least as many arguments as it has %s, or String.format throws
   * MissingFormatArgumentException; surplus arguments are ignored.
   */
  public String buildPath() {
    if (pathArgs != null) {
      return String.format(ApiMethod.getPathOf(method), pathArgs);
    }
    return ApiMethod.getPathOf(method);
  }

  public String[] getPathArgs() {
    return pathArgs;
  }

  /**
   * Each constant holds a path template, whether the call is authenticated, and whether the path
   * is relative. Templates that begin with %s and have isRelative false, such as the test calls,
   * take the start of the URL from the first path argument.
   */
  public enum ApiMethod {
    /**
     * The whole path is supplied as the single argument. It is neither authenticated nor relative.
     */
    ANY ("%s", false, false),
    METHOD_HEALTH_CHECK ("health_check", true, true),
    METHOD_REGISTER_FINGERPRINT ("reg_fingerprint/", true, true),
    METHOD_REGISTER_PUBLIC_KEY ("reg_pubkey/", true, true),
    METHOD_REGISTER_DEVICE ("reg_device/", true, true),
    METHOD_GET_TRANSACTIONS ("get_transactions/", true, true),
    METHOD_GET_TRANSACTION_DATA ("get_transaction_data/", true, true),
    METHOD_CONFIRM_TRANSACTION ("confirm_transaction/", true, true),
    METHOD_DECLINE_TRANSACTION ("decline_transaction/", true, true),
    METHOD_INVALID_PASSWORD ("password_invalid/", true, true),
    METHOD_KEY_DELETED ("key_deleted/", true, true),
    METHOD_ROOT_DETECTED ("root_detected/", true, true),
    METHOD_HIGH_RISK_APPS_DETECTED ("high_risk_apps_detected/", true, true),
    METHOD_ACTIVATION_CODE_INCORRECT ("activation_code_incorrect/", true, true),
    METHOD_REGISTER ("", true, true),
    METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY ("", true, true),
    METHOD_GET_SCORING_SETTINGS ("scoring/android", true, true),

    //API v3
    METHOD_GET_TRANSACTIONS_V3 ("transactions/get_list", true, true),
    METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3 ("transactions/get_autoconfirm_list", true, true),
    METHOD_AUTOCONFIRM_TRANSACTION_V3 ("transactions/%s/autoconfirm", true, true),
    METHOD_GET_TRANSACTION_DATA_V3 ("transactions/%s/get_data", true, true),
    METHOD_GET_BINARY_DATA_V3 ("transactions/%s/get_binary_data", true, true),
    METHOD_CONFIRM_TRANSACTION_V3 ("transactions/%s/confirm", true, true),
    METHOD_DECLINE_TRANSACTION_V3 ("transactions/%s/decline", true, true),
    METHOD_REMOTE_TEMPLATES_V3 ("remote/templates", true, true),
    METHOD_GET_TEMPLATES_V3 ("templates", true, true),
    METHOD_EVENT_V3 ("events", true, true),
    METHOD_LOQ_GET_TRANSACTION_ID_V3 ("%s/client/getTransactionId", false, false),

    //API v4
    METHOD_KEY_UPDATE_V4("update", false, true),
    METHOD_GET_OPERATIONS_V4 ("operations/get_list", true, true),
    METHOD_GET_OPERATION_DATA_V4 ("operations/%s/get_data", true, true),
    METHOD_PROCESS_OPERATION_V4 ("operations/%s/process", true, true),
    METHOD_PKI_GET_CERTIFICATE_STATUS_V4 ("pki/get_certificate_status", true, true),
    METHOD_KEY_RENEW_CHALLENGE_V4 ("key/renew/challenge", true, true),
    METHOD_KEY_RENEW_RESPONSE_V4 ("key/renew/response", true, true),
    METHOD_KEY_RENEW_REGISTER_V4 ("key/renew/register", true, true),

    //API v6
    METHOD_KEY_ACTIVATE_V6("key/activate", false, true),
    METHOD_KEY_CREDENTIALS_GET_SALT_V6("key/credentials/get_salt", true, true),
    METHOD_KEY_CREDENTIALS_AUTH_V6("key/credentials/auth", true, true),
    METHOD_KEY_CREDENTIALS_SET_V6("key/credentials/set", true, true),

    //test API v5
    TEST_METHOD_CREATE_USER_V5 ("%s/%s/users", false, false),
    TEST_METHOD_CREATE_TRANSACTION_V5 ("%s/%s/users/%s/transactions", false, false),
    TEST_METHOD_CREATE_OPERATION_V5 ("%s/%s/users/%s/operations", false, false),
    TEST_METHOD_CONFIRM_TRANSACTION_V5 ("%s/%s/users/%s/transactions/%s/confirm", false, false),
    TEST_METHOD_DECLINE_TRANSACTION_V5 ("%s/%s/users/%s/transactions/%s/decline", false, false),
    TEST_METHOD_CREATE_LOGIN_SESSION_ID ("%s/int/system/loginUser", false, false),
    TEST_METHOD_GET_LOGIN_QR_CODE ("%s/ext/site/status", false, false),
    TEST_METHOD_CREATE_CERTIFICATE ("%s/%s/users/%s/pki/create_certificate", false, false);

    private final String pathTemplate;
    private final boolean authenticated;
    private final boolean isRelative;

    ApiMethod(String pathTemplate, boolean authenticated, boolean isRelative) {
      this.pathTemplate = pathTemplate;
      this.authenticated = authenticated;
      this.isRelative = isRelative;
    }

    /**
     * Removes every slash, not only the trailing one: "reg_fingerprint/" becomes
     * "reg_fingerprint".
     */
    public static String stripSlashes(String path) {
      return path.replace("/", "");
    }

    /**
     * Gives the same result as the instance method getPath; buildPath uses this static form.
     */
    public static String getPathOf(ApiMethod method) {
      return method.pathTemplate;
    }

    public String getPath() {
      return pathTemplate;
    }

    public boolean isAuthenticated() {
      return authenticated;
    }

    /**
     * The path is relative to the user's server address; otherwise it is a full URL.
     */
    public boolean isRelative() {
      return isRelative;
    }
  }
}

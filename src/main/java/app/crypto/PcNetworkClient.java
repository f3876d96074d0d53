/*
 * Sends SDK API requests over HttpURLConnection and turns each answer into an ApiResponse2.
 * executeAsync checks the context, test mode and network, then hands a worker thread to
 * TaskScheduler. That thread runs executeRequest, which takes either the GET path (doGet) or the
 * body path (executePost, buildJsonBody, buildAuthCode, doPost), follows at most one redirect, and
 * posts the result to the callback on the main thread. Timeouts, interrupts, HTTP codes and
 * per-method answer parsing are mapped to RequestFail, TaskCancelled, Redirect or RequestSuccess
 * inside executeRequest and executePost. The static testMode and testJsonParams are shared by
 * every instance and bypass the network, while getApiVersion and getRequestVersion decide the URL
 * layout, body envelope, signature header and extra fields.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.errors.ApiError;
import app.errors.PcNetError;
import app.errors.PcError;
import app.errors.ProgressListener;
import app.errors.RegistrationListener;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * baseUrl and context are fixed per instance. progressListener is the only field set after
 * construction, and the static test fields are shared across all instances.
 */
public class PcNetworkClient implements RequestHandler {
    public final String baseUrl;
    /**
     * Optional; when it is non-null, saveBinaryData reports download progress to it from the
     * worker thread, not the main thread.
     */
    public ProgressListener progressListener;

    /**
     * Used for the network check and the cache directory; when it is null, executeAsync returns
     * without doing anything.
     */
    public final Context context;

    public PcNetworkClient(String baseUrl, Context context) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * These are static and shared by all instances. testJsonParams holds the last body or query
     * built in test mode.
     */
    public static boolean testMode;
    public static String testJsonParams;

    /**
     * Returns a configured but unconnected connection; doGet and doPost trigger the actual
     * exchange later through getResponseCode or getOutputStream. Headers are applied in this
     * order: fixed defaults, caller headers, SDK headers. A later header with the same name wins.
     */
    public static HttpURLConnection openConnection(String url, String method, Bundle headers) throws
            IOException {
        boolean isHttps = url.startsWith("https");

        URL obj = new URL(url);

        HttpURLConnection con;

        if (isHttps) {
            // forceTls12 runs before each https connection is opened; plain http skips it.
            NetworkUtils.forceTls12();
            con = (HttpsURLConnection) obj.openConnection();
        } else {
            con = (HttpURLConnection) obj.openConnection();
        }

        // Only PATCH on API 19 is retried as PUT. Any other rejected method keeps the connection's
        // default GET.
        try {
            con.setRequestMethod(method);
        } catch (ProtocolException e) {
            // PATCH is rejected on API 19, PUT is used instead
            try {
                if (RequestHandler.HttpMethod.PATCH.name().equals(method) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    con.setRequestMethod("PUT");
                }
            } catch (Exception e1) {
                PcLogger.errorWithThrowable("PCNetwork", "Caught exception trying to set request method", e1);
            }
        }

        // These fixed values are set first, so caller or SDK headers with the same names replace
        // them.
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");

        if (headers != null) {
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.getString(key));
            }
        }
        // These values are set after the caller's headers, so they replace a caller header with
        // the same name.
        Map<String, String> sdkHeaders = SdkManager.getInstance().riskAppsCache;
        if (sdkHeaders != null) {
            for (String key : sdkHeaders.keySet()) {
                con.setRequestProperty(key, sdkHeaders.get(key));
            }
        }
        // Connect timeout is 10 s and read timeout is 20 s. A read timeout reaches doGet/doPost as
        // SocketTimeoutException and is mapped to 504 there.
        con.setConnectTimeout(10000);
        con.setReadTimeout(20000);
        return con;
    }

    /**
     * getRequestProperties throws IllegalStateException once a connection is connected, so this
     * only lists headers when called before the request is sent; any exception is logged and
     * ignored.
     */
    public static void logRequestHeaders(URLConnection conn) {
        try {
            for (String key : conn.getRequestProperties().keySet()) {
                PcLogger.verboseLog("PCNetwork","    " + key + " = " + conn.getRequestProperty(key));
            }
        } catch (Exception e) {
            PcLogger.warnWithThrowable("PCNetwork", "Failed to list request headers", e);
        }
    }

    /**
     * Body of the worker thread: it runs the request synchronously, follows a redirect once,
     * unregisters from TaskScheduler and posts the result to the main thread.
     */
    private void runRequest(ApiRequest request, RequestHandler.HttpMethod method, Bundle bundle, DeviceInfo deviceInfo, PCUser user, ResponseCallback callback) {
        ApiResponse2 apiResponse = executeRequest(baseUrl, request, method, bundle, deviceInfo, user, false);
        PcLogger.info("PCNetwork", "response type = " + apiResponse.getStatus());
        // At most one redirect is followed. The second call passes redirect=true, so the Location
        // URL in the payload is used as is and not rebuilt.
        if (apiResponse.getStatus() == ApiResponse2.ResultStatus.Redirect) {
            // If the second answer is again a redirect, the callback receives status Redirect with
            // the new Location as payload; it is not followed.
            apiResponse = executeRequest(apiResponse.getPayload().toString(), request, method, bundle, deviceInfo, user, true);
        }

        ApiResponse2 finalApiResponse = apiResponse;
        // Unregisters the worker thread from TaskScheduler. The result is then handed to the
        // callback on the main thread.
        TaskScheduler.unregisterThread(Thread.currentThread().getId());
        SdkManager.runOnMainThread(() -> deliverResult(callback, finalApiResponse));
    }

    /**
     * Health check: a GET with an empty bundle and no user, so no signature is computed and no
     * event id is generated.
     */
    @Override
    public void requestApiVersion(InteractionManager.InteractionCallback callback) {
        ApiRequest apiRequest = new ApiRequest(ApiRequest.ApiMethod.METHOD_HEALTH_CHECK);
        executeAsync(apiRequest, RequestHandler.HttpMethod.GET, new Bundle(), DeviceInfo.getInstance(), null, new PcNetworkClient.ResponseCallback() {
            @Override
            public void onTaskStarted(ApiResponse taskResponse) {
                // Hands the cancel handle to the caller's onResponse, so the caller can stop the
                // check.
                SdkManager.runOnMainThread(() -> callback.onResponse(taskResponse));
            }

            @Override
            public void onResult(ApiResponse2 response) {
                Runnable call = null;

                // Mapping: cancel goes to onCancelled; an offline PcNetError with code 1 becomes a
                // new PcNetError(1); any other PcError payload becomes PcNetError(3); any other
                // failure is handled below by its code.
                if (response.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                    call = () -> callback.onCancelled();
                } else if (response.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                    if (response.getPayload() instanceof PcNetError && ((PcNetError) response.getPayload()).getErrorCode() == 1) {

                        call = () -> callback.onFailure(new PcNetError(1));

                    } else if (response.getPayload() instanceof PcError) {
                        call = () -> callback.onFailure(new PcNetError(3));

                    } else {
                        // A 504 code here comes from a GET timeout in doGet, which the health
                        // check maps to the same PcNetError(1) used when there is no network. Any
                        // other failure reports null.
                        call = () -> callback.onFailure(response.getCode() == 504 ? new PcNetError(1) : null);
                    }
                }

                // Success and any status other than cancel or fail report a version. Code 0 means
                // the server gave none, so the locally known API version is used.
                if (call == null) {
                    call = () -> {
                        callback.onVersion(response.getCode() == 0 ? getApiVersion() :
                                response.getCode());
                    };
                }

                SdkManager.runOnMainThread(call);
            }
        });
    }


    /**
     * Entry point for asynchronous requests. onTaskStarted receives the cancel handle and onResult
     * the outcome, both on the main thread. On the offline path, only onResult is called.
     */
    public void executeAsync(ApiRequest request, RequestHandler.HttpMethod method, Bundle bundle, DeviceInfo deviceInfo, PCUser user, ResponseCallback callback) {

        // With no context the callback is never called.
        if (context == null) {
            return;
        }

        // Test mode runs the request on the calling thread and drops the result. The callback is
        // never called; only testJsonParams is filled.
        if (testMode) {
            PcLogger.warn("PCNetwork", "SDK in test mode");
            executeRequest(baseUrl, request, method, bundle, deviceInfo, user, false);
            return;
        }

        // Availability is checked only once, up front. A network that drops later shows up as a
        // timeout or failure from the worker.
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);
        // Offline failures skip TaskScheduler, so onTaskStarted is never called for them.
        if (!isNetworkAvailable) {
            ApiResponse2 response = new ApiResponse2();
            response.setStatus(ApiResponse2.ResultStatus.RequestFail);
            // PcNetError(1) is the offline error that requestApiVersion passes through unchanged.
            PcNetError error = new PcNetError(1);
            response.setPayload(error);
            SdkManager.runOnMainThread(() -> deliverFailure(callback, response));
        } else {
            // The thread is created here but not started here. TaskScheduler.submit receives it
            // with a priority derived from the request method and returns the handle used to
            // cancel it.
            Thread thread = new Thread(() -> runRequest(request, method, bundle, deviceInfo, user, callback));
            ApiResponse taskResponse = TaskScheduler.submit(thread, TaskScheduler.priorityFor(request.getMethod()));
            SdkManager.runOnMainThread(() -> notifyTask(callback, taskResponse));
        }
    }

    /**
     * Static helpers that the posted lambdas call. deliverFailure and deliverResult do the same
     * thing and differ only in which path posts them.
     */
    public static void notifyTask(ResponseCallback callback, ApiResponse task) {callback.onTaskStarted(task);}

    public static void deliverFailure(ResponseCallback callback, ApiResponse2 response) {
        callback.onResult(response);
    }

    public static void deliverResult(ResponseCallback callback, ApiResponse2 response) {
        callback.onResult(response);
    }

    /**
     * Runs one request synchronously on the calling thread. Network and parse failures are caught
     * and encoded in the returned ApiResponse2 as status, payload, code or file. Non-GET methods
     * go to executePost, which builds the relative URL itself; GET is handled inline. In test
     * mode, the non-GET branch returns executePost's null.
     */
    public final ApiResponse2 executeRequest(String baseUrl, ApiRequest request, RequestHandler.HttpMethod method, Bundle bundle, DeviceInfo deviceInfo, PCUser user, boolean redirect) {
        ApiResponse2 apiResponse = new ApiResponse2();

        // Every non-GET request gets a fresh event id before its body is built, since
        // buildJsonBody reads the event JSON from deviceInfo.
        if (method != RequestHandler.HttpMethod.GET) {
            if (deviceInfo != null) {
                deviceInfo.generateEventId();
            }

            // Absolute methods use their own full path and ignore baseUrl. An empty or null path
            // fails with PcNetError(4) without touching the network.
            String url = !request.getMethod().isRelative() ? request.buildPath() : baseUrl;
            if (url == null || url.isEmpty()) {
                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                apiResponse.setPayload(new PcNetError(4));
            } else {
                // Either the method's absolute path or the unchanged base URL goes on; executePost
                // applies the relative URL rules and the redirect flag.
                apiResponse = executePost(url, request, method, bundle, deviceInfo, user, redirect);
            }
        } else {
            Payload jsonResult = null;
            try {
                // When following a redirect, the URL passed in is the Location target and is not
                // rebuilt.
                if (!request.getMethod().isRelative()) {
                    // The parameter baseUrl is reused as the working URL; only this local copy
                    // changes.
                    baseUrl = request.buildPath();
                } else if (!redirect) {
                    // From API 3, templates V3 uses the user URL under the API path plus
                    // "/remote", and every other GET uses buildRequestUrl. Up to API 2, only the
                    // API path is appended to baseUrl.
                    if (getApiVersion() >= 3) {
                        if (request.getMethod() == ApiRequest.ApiMethod.METHOD_GET_TEMPLATES_V3) {
                            String alias = getApiPath() + "/remote";
                            baseUrl = NetworkUtils.buildUserUrl(baseUrl, alias, request, user);
                        } else {
                            baseUrl = NetworkUtils.buildRequestUrl(baseUrl, request);
                        }
                    } else {
                        baseUrl = NetworkUtils.buildUrlWithPath(baseUrl, getApiPath());
                    }
                }

                // GET sends the bundle only as a query string: no body, no signature, and null
                // extra headers.
                jsonResult = doGet(baseUrl, bundle, null);
            } catch (SocketTimeoutException e) {
                // doGet already turns a timeout on the status line into 504, so the timeouts that
                // reach this catch come from reading the body in readString.
                PcLogger.errorWithThrowable("PCNetwork", "Reached socket timeout", e);
                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                PcNetError error2 = new PcNetError(2);
                apiResponse.setPayload(error2);
            } catch (InterruptedIOException e) {
                // doGet rethrows interrupts; TaskCancelled returns at once and skips the logging
                // and status mapping below.
                PcLogger.errorWithThrowable("PCNetwork", "Task was interrupted, returning a corresponding type of error", e);
                apiResponse.setStatus(ApiResponse2.ResultStatus.TaskCancelled);
                return apiResponse;
            } catch (Exception e) {
                // This also catches a malformed URL and exceptions from the URL builders;
                // jsonResult then stays null.
                PcLogger.errorWithThrowable("PCNetwork", "Error has occurred while GET request", e);
            }
            PcLogger.info("PCNetwork", request.getMethod().name() + ": response = " + jsonResult + "; response code = " + (jsonResult == null ? 0 : jsonResult.getCode()) + ", version = " + getApiVersion());

            // Status starts as RequestFail and only the branches below set success. A timeout
            // caught above keeps its PcNetError(2) payload because nothing below replaces the
            // payload when jsonResult is null. Any other exception leaves a failure with no
            // payload.
            apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);

            if (jsonResult != null) {
                // A 405 counts as success with no payload. A 504 stays a failure but passes its
                // code on, so the health check can map it to PcNetError(1).
                if (jsonResult.getCode() == 405) {
                    apiResponse.setStatus(ApiResponse2.ResultStatus.RequestSuccess);
                } else if (jsonResult.getCode() == 504) {
                    apiResponse.setCode(jsonResult.getCode());
                } else if (jsonResult.getCode() == 200) {
                    // Only exactly 200 is parsed. Other 2xx codes such as 201 or 204, and every
                    // 3xx, fall to the final else and fail, so the GET path never yields Redirect.
                    String result = jsonResult.getBody();
                    switch (request.getMethod()) {
                        case METHOD_HEALTH_CHECK:
                            try {
                                JSONObject json = new JSONObject(result);
                                int version = json.getInt("pc_api_version");
                                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestSuccess);
                                // For the health check the server's pc_api_version is returned
                                // through the response code. If parsing fails, the status stays
                                // RequestFail and the code stays 0.
                                apiResponse.setCode(version);
                            } catch (Exception ignore) {
                            }
                            break;
                        // On this path the template is read from answer.auth_template, the same
                        // field the POST path reads.
                        case METHOD_GET_TEMPLATES_V3:
                            String template = null;
                            try {
                                JSONObject json = NetworkUtils.getNestedJson(jsonResult.getBody(), "answer");
                                template = json.getString("auth_template");

                                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestSuccess);
                                apiResponse.setPayload(template);
                            } catch (Exception e) {
                                // If getString threw, the status set at 272 was never reached.
                                // When getData() is non-null the response stays RequestFail from
                                // above, with no payload.
                                if (jsonResult.getData() == null) {
                                    apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                                    apiResponse.setPayload(NetworkUtils.parseErrorResponse(request.getMethod(), jsonResult.getCode(), jsonResult.getBody()));
                                }
                            }
                            break;
                        // Every other GET method succeeds with the raw body string as payload,
                        // left unparsed.
                        default:
                            apiResponse.setPayload(jsonResult.getBody());
                            apiResponse.setStatus(ApiResponse2.ResultStatus.RequestSuccess);
                            break;
                    }
                } else {
                    apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                }
            } else {
                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
            }

        }
        return apiResponse;
    }

    /**
     * Sends a GET with the bundle's query appended to url and reads the body as text, returning
     * body, status and Location together. buildQuery's output is appended directly with no
     * separator added here, so url and buildQuery together must form a valid address.
     */
    public final Payload doGet(String url, Bundle params, Bundle headers) throws IOException {
        // In test mode only the query string is recorded. The null return is treated as a failed
        // request.
        if (testMode) {
            testJsonParams = NetworkUtils.buildQuery(params, false);
            return null;
        }

        String st = NetworkUtils.buildQuery(params, false);
        // The headers argument is passed through to openConnection; executeRequest always passes
        // null.
        HttpURLConnection con = openConnection(url + st, "GET", headers);

        // 400 is only a fallback for when reading the status throws something other than a timeout
        // or an interrupt.
        int responseCode = 400;
        try {
            // This call connects and sends the request, so connect and read timeouts surface here
            // first.
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException e) {
            PcLogger.errorWithThrowable("PCNetwork", "Reached socket timeout", e);
            // 504 marks a local timeout. readString returns null for it without reading any
            // stream.
            responseCode = 504;
        } catch (InterruptedIOException e) {
            PcLogger.errorWithThrowable("PCNetwork", "Task was interrupted", e);
            // Interrupts are rethrown so the caller reports TaskCancelled instead of a failure.
            throw e;
        } catch (Exception e) {
            // For any other error the status stays 400, so readString then reads the error stream.
            PcLogger.errorWithThrowable("PCNetwork", "Caught exception", e);
        }

        PcLogger.info("PCNetwork", "Sending 'GET' request to URL : " + url);
        PcLogger.debug("PCNetwork", "Get parameters : " + NetworkUtils.buildQuery(params, true));
        PcLogger.info("PCNetwork", "Response Code : " + responseCode);
        PcLogger.info("PCNetwork", "Response location : " + con.getHeaderField("location"));

        // A 504 returns a null body without touching a stream; other codes read the whole answer
        // as UTF-8.
        String response = readString(con, responseCode);
        return new Payload(response, responseCode, con.getHeaderField("location"));
    }

    /**
     * Opens the connection, optionally signs, writes the body and reads the answer. Header
     * precedence from lowest to highest is: openConnection defaults, caller headers, SDK headers,
     * then here the signature, Content-Type and Accept-Charset, and finally the caller headers
     * again. So caller headers override the signature and SDK headers too.
     */
    public final Payload doPost(String uri, RequestHandler.HttpMethod reqMethod, String params, PCUser user,
                           Bundle headers) throws IOException {
        HttpURLConnection con = openConnection(uri, reqMethod.name(), headers);

        // The request is signed only when both a signing user and a body exist. A signing error
        // returns a payload carrying the error, and nothing is sent.
        if (user != null && params != null) {
            // The signature covers exactly this params string, which is written unchanged below;
            // any change to params after this point would make the signature stop matching the
            // body.
            CryptoHelper.HmacResult hmacResult = buildAuthCode(user, params);
            if (hmacResult.error != null) {
                return new Payload(hmacResult.error);
            }

            String sign = HexUtils.toHex(hmacResult.hmac);

            // API 3 and later use PC-Authorization and older versions use Authorization; either
            // way the value is the bare hex HMAC with no scheme prefix.
            String headerName = getApiVersion() >= 3
                    ? "PC-Authorization" : "Authorization";

            PcLogger.debug("PCNetwork", "Set Authorization header: " + headerName + ": " + sign);
            PcLogger.debug("PCNetwork", "API Version is " + getApiVersion() + ", Set Authorization header: " + headerName + ": " + sign);
            con.setRequestProperty(headerName, sign);
        }

        // A null or empty body gets no Content-Type and is never written.
        if (params != null && !params.isEmpty()) {
            // The content type is chosen from the first character: '<' means XML, anything else
            // JSON.
            String type = (params.charAt(0) == '<' ? "application/xml" : "application/json")
                    + "; charset=utf-8";
            con.setRequestProperty("Content-Type", type);
        }

        con.setRequestProperty("Accept-Charset", "UTF-8");
        // Caller headers are applied last, so they override Content-Type and Accept-Charset.
        if (headers != null) {
            for (String key : headers.keySet()) {
                con.setRequestProperty(key, headers.getString(key));
            }
        }
        // Listed before the output stream is opened, while the request properties can still be
        // read.
        logRequestHeaders(con);

// Send post request
        if (params != null && !params.isEmpty()) {
            // The body is encoded as UTF-8, matching both the charset in Content-Type and the
            // bytes signed by buildAuthCode.
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(params);
            writer.close();
            wr.flush();
            wr.close();
        }


        // 401 is only a fallback for when reading the status throws something other than a timeout
        // or an interrupt.
        int responseCode = 401;
        try {
            responseCode = con.getResponseCode();
        } catch (SocketTimeoutException e) {
            PcLogger.errorWithThrowable("PCNetwork", "Reached socket timeout", e);
            // 504 is the local timeout marker; readString returns null for it.
            responseCode = 504;
        } catch (InterruptedIOException e) {
            PcLogger.errorWithThrowable("PCNetwork", "Task was interrupted", e);
            throw e;
        } catch (Exception e) {
            // For any other error the status stays 401, so readString reads the error stream.
            PcLogger.errorWithThrowable("PCNetwork", "Caught exception", e);
        }

        PcLogger.info("PCNetwork", "Sending 'POST' with URL : " + uri);
        PcLogger.debug("PCNetwork", "Post parameters : " + params);
        PcLogger.verboseLog("PCNetwork", "Request headers:");
        PcLogger.info("PCNetwork", "Response Code : " + responseCode);
        PcLogger.info("PCNetwork", "Response location : " + con.getHeaderField("location"));

        String contentType = con.getHeaderField("Content-Type");
        PcLogger.info("PCNetwork", "Response Content-Type : " + contentType);
        PcLogger.info("PCNetwork", "Response Content-length: " + con.getHeaderField("Content-Length"));


        // An octet-stream body is never read as text. It goes to a file for transaction binary
        // data and into memory otherwise.
        if (contentType != null && contentType.equalsIgnoreCase("application/octet-stream")) {
            String apiUrlWithoutAlias = ApiRequest.ApiMethod.METHOD_GET_BINARY_DATA_V3.getPath();
            // Only the last path segment of the binary-data method is compared. If that segment is
            // "data", a uri ending ".../abc123/data" gives txUri ".../abc123" and txId "abc123",
            // which names the cache file.
            apiUrlWithoutAlias = apiUrlWithoutAlias.substring(apiUrlWithoutAlias.lastIndexOf('/') + 1);

            // Both tests are plain string prefix and suffix checks on uri against the user's alias
            // and the binary-data path's last segment.
            if (uri.startsWith(user.alias) && uri.endsWith(apiUrlWithoutAlias)) {
                PcLogger.debug("PCNetwork", "Trying to save response in file as it seems that transaction binary data was requested");

                String txUri = uri.substring(0, uri.lastIndexOf('/'));
                String txId = txUri.substring(txUri.lastIndexOf('/') + 1);
                PcLogger.debug("PCNetwork", "Transaction id extracted from URL: " + txId);

                // saveBinaryData returns null on a non-200 code or a failed save; the Payload then
                // carries a null file, which executePost reports as PcNetError(10).
                File savedFile = saveBinaryData(con, responseCode, txId);
                return new Payload(savedFile, responseCode, con.getHeaderField("location"));
            } else {
                byte[] binaryData = readBytes(con, responseCode);
                return new Payload(binaryData, responseCode, con.getHeaderField("location"));
            }
        }

        String response = readString(con, responseCode);
        return new Payload(response, responseCode, con.getHeaderField("location"));
    }

    /**
     * Reads the whole answer into memory in 4 KiB reads and returns the bytes as received, with no
     * decoding.
     */
    public final byte[] readBytes(HttpURLConnection con, int code) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int nRead;
        InputStream is;
        // 2xx and the redirect codes 301, 302, 303, 307 and 308 are read from the input stream;
        // every other code from the error stream.
        if (code >= 200 && (code < 300 || code == 301 || code == 302 ||
                code == 303 || code == 307 || code == 308)) {
                is = con.getInputStream();
            } else {
            is = con.getErrorStream();
        }

            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
    }

    /**
     * Same stream choice and read loop as readBytes, but the collected bytes are decoded as text.
     */
    public final String readString(HttpURLConnection con, int code) throws IOException {
        // 504 is the local timeout marker set in doGet/doPost, so there is no stream to read.
        if (code == 504)
            return null;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int nRead;
        InputStream is;
        if (code >= 200 && (code < 300 || code == 301 || code == 302 ||
                code == 303 || code == 307 || code == 308)) {
                is = con.getInputStream();
            } else {
            is = con.getErrorStream();
        }

            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }

            // Decoding runs once over the full buffer, so a multibyte UTF-8 character split across
            // two 4 KiB reads still decodes correctly.
            return buffer.toString("UTF-8");
    }

    /**
     * Builds the URL and body, signs and sends them through doPost, and maps the returned Payload
     * to an ApiResponse2. baseUrl arrives as the instance base URL, a method's absolute path, or a
     * redirect Location when redirect is true.
     */
    public final ApiResponse2 executePost(String baseUrl, ApiRequest request, RequestHandler.HttpMethod method, Bundle bundle, DeviceInfo deviceInfo, PCUser user, boolean redirect) {
        String url;
        Payload jsonResult = null;
        ApiResponse2 apiResponse = new ApiResponse2();

        NetworkUtils.logBundle(bundle);

        PcLogger.info("PCNetwork", "request = " + request + ", values = " + Arrays.toString(request.getPathArgs()));

        try {
            // Absolute methods keep the URL exactly as executeRequest passed it.
            if (request.getMethod().isRelative()) {

                // Unless following a redirect, relative URLs are built from baseUrl. Up to API 2
                // only the API path is appended. From 3 the user URL is built, with "/remote"
                // added for key update V4 and key activate V6.
                if (getApiVersion() <= 2) {
                    if (!redirect) {
                        baseUrl = NetworkUtils.buildUrlWithPath(baseUrl, getApiPath());
                    }
                } else {
                    if (!redirect) {
                        String remoteUrl = "";
                        if (request.getMethod() == ApiRequest.ApiMethod.METHOD_KEY_UPDATE_V4 || request.getMethod() == ApiRequest.ApiMethod.METHOD_KEY_ACTIVATE_V6) {
                            remoteUrl = "/remote";
                        }
                        baseUrl = NetworkUtils.buildUserUrl(baseUrl, getApiPath() + remoteUrl, request, user);
                    }
                }

            }

            // These values are added to the caller's bundle before buildJsonBody serialises it, so
            // they must stay above that call. The caller's Bundle is modified in place. key_index
            // is sent only when keyIndex is non-zero.
            if (getApiVersion() >= 4 && request.getMethod().isAuthenticated() && user != null) {
                // For example, API 4 adds only time_interval, while API 5 and later may also add
                // key_index and device_fingerprint. On a redirect, the same bundle comes back
                // through here and put replaces the same keys, so the values are not duplicated.
                bundle.putLong("time_interval", user.getTimeInterval());
            }

            if (getApiVersion() >= 5 && request.getMethod().isAuthenticated() && user != null) {
                if (user.keyIndex != 0) {
                    bundle.putLong("key_index", user.keyIndex);
                }
                // This is bit 0 of the user's flags, the bit registerDevice sets when setFlag is
                // true.
                if (user.hasFlagBit0()) {
                    bundle.putString("device_fingerprint", PCUsersManager.getDeviceFingerprint());
                }
            }

            // testJsonParams then holds exactly the body that would have been signed and sent.
            if (testMode) {
                testJsonParams = buildJsonBody(request, bundle, deviceInfo, user);
                PcLogger.warn("PCNetwork", "Saved JSON params for testing: " + testJsonParams);
                // The test-mode path returns null instead of a response. Only the test-mode branch
                // of executeAsync calls this with testMode set, and it ignores the result.
                return null;
            }

            String json = buildJsonBody(request, bundle, deviceInfo, user);
            // Signing needs API 2 or later and an authenticated method; otherwise, or with a null
            // user, signUser is null and doPost sends the body unsigned.
            PCUser signUser = (getApiVersion() >= 2 && request.getMethod().isAuthenticated()) ? user : null;
            // No extra headers are passed, so the signature and the content headers set in doPost
            // stay in effect.
            jsonResult = doPost(baseUrl, method, json, signUser, null);

        } catch (SocketTimeoutException e) {
            // This timeout comes from writing the body or reading the answer; doPost itself turns
            // a timeout on the status line into 504.
            PcLogger.errorWithThrowable("PCNetwork", "Reached socket timeout", e);
            apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
            PcNetError error2 = new PcNetError(2);
            apiResponse.setPayload(error2);
        } catch (InterruptedIOException e) {
            PcLogger.errorWithThrowable("PCNetwork", "Task was interrupted, returning a corresponding type of error", e);
            apiResponse.setStatus(ApiResponse2.ResultStatus.TaskCancelled);
            return apiResponse;
        } catch (Exception e) {
            // jsonResult stays null here, so the final else reports a failure built from code 404
            // and a null body.
            PcLogger.errorWithThrowable("PCNetwork", "Error has occurred while POST request", e);
        }

        PcLogger.info("PCNetwork", "Result response = " + jsonResult + ", response code = " + (jsonResult == null ? 0 : jsonResult.getCode()) + ", version = " + getApiVersion());

        // The checks run in this order: a signing error, then 404, then 2xx and redirects.
        // Anything else fails, with 404 substituted when there was no result at all.
        if (jsonResult != null && jsonResult.getError() != null) {
            apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
            apiResponse.setPayload(jsonResult.getError());
        } else if (jsonResult != null && jsonResult.getCode() == 404) {
            // The 404 body is ignored; parseErrorResponse receives only the method and the code.
            apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
            apiResponse.setPayload(NetworkUtils.parseErrorResponse(request.getMethod(), jsonResult.getCode(), null));
        } else if (jsonResult != null && jsonResult.getCode() >= 200 && (jsonResult.getCode() < 300 || jsonResult.getCode() ==
                301 || jsonResult.getCode() == 302 || jsonResult.getCode() == 303
                || jsonResult.getCode() == 307 || jsonResult.getCode() == 308)) {

            // Non-redirect 2xx answers are parsed per method; the 3xx codes go to the Location
            // handling below.
            if (jsonResult.getCode() != 301
                    && jsonResult.getCode() != 302
                    && jsonResult.getCode() != 303
                    && jsonResult.getCode() != 307
                    && jsonResult.getCode() != 308) {
                String result = jsonResult.getBody();
                PcLogger.info("PCNetwork", "Response json result (" + (result == null ? 0 : result.length()) + " bytes) = " + result);
                // Success is set first. Each case below can set RequestFail again, and so does the
                // catch when parsing throws.
                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestSuccess);

                try {
                    switch (request.getMethod()) {
                        case METHOD_GET_TRANSACTIONS_V3:
                        case METHOD_GET_TRANSACTIONS:
                        case METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3:
                            // An empty body or a missing or null transaction_list gives an empty
                            // array, never null.
                            String[] transactionIds = {};
                            if (result != null && !result.isEmpty()) {
                                JSONObject json = NetworkUtils.getNestedJson(result, "answer");

                                if (json.has("transaction_list") && !json.isNull("transaction_list")) {
                                    JSONArray list = json.getJSONArray("transaction_list");
                                    transactionIds = new String[list.length()];
                                    for (int i = 0; i < list.length(); i++) {
                                        transactionIds[i] = list.getString(i);
                                        PcLogger.debug("PCNetwork", transactionIds[i]);
                                    }
                                }
                            }
                            apiResponse.setPayload(transactionIds);
                            break;

                        // The file exists only when doPost took the octet-stream file branch and
                        // the save succeeded; a JSON answer or a failed save gives PcNetError(10).
                        case METHOD_GET_BINARY_DATA_V3:
                            if (jsonResult.getFile() != null) {
                                apiResponse.setFile(jsonResult.getFile());
                            } else {
                                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                                PcNetError error2 = new PcNetError(10);
                                apiResponse.setPayload(error2);
                            }
                            break;

                        case METHOD_GET_TRANSACTION_DATA_V3:
                        case METHOD_GET_TRANSACTION_DATA:
                            // If parseTransaction returns null, the request fails with the server
                            // error parsed from the same body.
                            PCTransaction transactions = TransactionsManager.parseTransaction(result);
                            if (transactions != null) {
                                // Parsed transactions are tagged with the requesting user's userId
                                // and accountId.
                                if (user != null) {
                                    // These two fields are what ConfirmationData later encodes as
                                    // the user id TLV (alias) and the system id TLV (label).
                                    transactions.alias = user.userId;
                                    transactions.label = user.accountId;
                                }
                                apiResponse.setPayload(transactions);
                            } else {
                                PcLogger.error("PCNetwork", "Parsing of transaction data failed");
                                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                                apiResponse.setPayload(NetworkUtils.parseErrorResponse(request.getMethod(), jsonResult.getCode(), jsonResult.getBody()));
                            }
                            break;

                        case METHOD_GET_TEMPLATES_V3:
                            // A missing answer or auth_template throws here and is turned into a
                            // failure by the catch below.
                            String template = NetworkUtils.getNestedJson(result, "answer").getString("auth_template");

                            apiResponse.setPayload(template);
                            break;

                        case METHOD_GET_SCORING_SETTINGS:
                            // The settings sit two levels down, under answer.scoring_settings.
                            JSONObject json = NetworkUtils.getNestedJson(result, "answer", "scoring_settings");
                            ScoringSettings settings = new ScoringSettings();
                            settings.parseJson(json);
                            apiResponse.setPayload(settings);
                            break;

                        case METHOD_LOQ_GET_TRANSACTION_ID_V3:
                            // The id is read from the field transactionId of the object
                            // getNestedJson returns when called with no key path.
                            json = NetworkUtils.getNestedJson(result);
                            String txid = json.getString("transactionId");
                            apiResponse.setPayload(txid);
                            break;

                        case METHOD_GET_OPERATIONS_V4:
                            // Same rules as the transaction list: an empty body or a missing or
                            // null operations_list gives an empty array.
                            String[] operationIds = {};
                            if (result != null && !result.isEmpty()) {
                                json = NetworkUtils.getNestedJson(result, "answer");
                                if (json.has("operations_list") && !json.isNull("operations_list")) {
                                    JSONArray list = json.getJSONArray("operations_list");
                                    operationIds = new String[list.length()];
                                    for (int i = 0; i < list.length(); i++) {
                                        operationIds[i] = list.getString(i);
                                        PcLogger.debug("PCNetwork", operationIds[i]);
                                    }
                                }
                            }
                            apiResponse.setPayload(operationIds);
                            break;

                        case METHOD_GET_OPERATION_DATA_V4:
                            // A parse failure reports PcNetError(9), not a server error.
                            PCOperation operation = OperationParser.parseOperation(result);
                            if (operation != null) {
                                apiResponse.setPayload(operation);
                            } else {
                                PcLogger.error("PCNetwork", "Parsing of operation data failed");
                                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                                apiResponse.setPayload(new PcNetError(9));
                            }
                            break;

                        case METHOD_PROCESS_OPERATION_V4:
                            json = NetworkUtils.getNestedJson(result, "answer");

                            // The operation_processed array is passed on as it is, without being
                            // parsed further.
                            JSONArray jsonArray = json.getJSONArray("operation_processed");
                            apiResponse.setPayload(jsonArray);
                            break;

                        case METHOD_PKI_GET_CERTIFICATE_STATUS_V4:
                            // A null result means the status could not be parsed, and the server
                            // error from the body is reported instead.
                            CertificateInfo info = CertificateInfo.parse(result);
                            if (info != null) {
                                apiResponse.setPayload(info);
                            } else {
                                PcLogger.error("PCNetwork", "Cannot parse cert status from answer");
                                apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                                apiResponse.setPayload(NetworkUtils.parseErrorResponse(request.getMethod(), jsonResult.getCode(), jsonResult.getBody()));
                            }
                            break;

                        case METHOD_KEY_RENEW_CHALLENGE_V4:
                            // The challenge is read from answer.renew_key_challenge and filled
                            // into a new ChallengeRecord.
                            json = NetworkUtils.getNestedJson(result, "answer", "renew_key_challenge");

                            ChallengeRecord record = new ChallengeRecord();
                            record.fromJson(json);
                            apiResponse.setPayload(record);
                            break;

                        case METHOD_KEY_UPDATE_V4:
                        case METHOD_KEY_RENEW_RESPONSE_V4:
                            json = NetworkUtils.getNestedJson(result, "answer", "key_updated");
                            String keyJson = json.getString("key_json");
                            // Every backslash is removed, so {\"a\":1} becomes {"a":1} before
                            // import.
                            keyJson = keyJson.replace("\\", "");

                            // key_json is a user in the v3 JSON form; the user that importUser
                            // returns becomes the payload.
                            PCUser importUser = PCUsersManager.importUser(keyJson);
                            apiResponse.setPayload(importUser);
                            break;

                        case METHOD_KEY_CREDENTIALS_GET_SALT_V6:
                            // Only the salt string from answer.credentials is returned.
                            json = NetworkUtils.getNestedJson(result, "answer", "credentials");
                            String salt = json.getString("salt");
                            apiResponse.setPayload(salt);
                            break;
                        case METHOD_KEY_ACTIVATE_V6:
                        case METHOD_KEY_CREDENTIALS_AUTH_V6:
                        case METHOD_KEY_CREDENTIALS_SET_V6:
                            // All three methods return answer.credentials.credential_value as a
                            // plain string.
                            json = NetworkUtils.getNestedJson(result, "answer", "credentials");
                            String token = json.getString("credential_value");
                            apiResponse.setPayload(token);
                            break;

                        default:
                            // Unlisted methods, such as the register call, get the raw body string
                            // as payload; registerDevice reads app_extra from it.
                            apiResponse.setPayload(result);
                            break;

                    }

                } catch (Exception e) {
                    PcLogger.errorWithThrowable("PCNetwork", "Error parsing answer from server", e);
                    apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                    // If answer parsing throws, the response is a failure. Its payload is the
                    // server's error when getData() is null, and otherwise PcNetError(9), the same
                    // error used when an operation fails to parse.
                    if (jsonResult.getData() == null) {
                        apiResponse.setPayload(NetworkUtils.parseErrorResponse(request.getMethod(), jsonResult.getCode(), jsonResult.getBody()));
                    } else {
                        apiResponse.setPayload(new PcNetError(9));
                    }
                }
            } else {
                PcLogger.info("PCNetwork", "response json redirect");
                // A 3xx with a Location becomes Redirect with the URL as payload, which runRequest
                // follows once. Without a Location it fails.
                if (jsonResult.getLocation() != null && !jsonResult.getLocation().isEmpty()) {
                    // The Location is passed on unchanged and may be absolute or relative;
                    // runRequest uses it as the full URL of the second call.
                    apiResponse.setStatus(ApiResponse2.ResultStatus.Redirect);
                    url = jsonResult.getLocation();
                    apiResponse.setPayload(url);

                } else {
                    String result = jsonResult.getBody();
                    apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
                    apiResponse.setPayload(NetworkUtils.parseErrorResponse(request.getMethod(), jsonResult.getCode(), result));
                }

            }
        } else {
            // For example, a 500 answer fails with parseErrorResponse(method, 500, body).
            PcLogger.info("PCNetwork", "response result fail = " + (jsonResult == null ? null : jsonResult.getBody()));

            apiResponse.setStatus(ApiResponse2.ResultStatus.RequestFail);
            apiResponse.setPayload(NetworkUtils.parseErrorResponse(request.getMethod(), jsonResult == null ? 404 : jsonResult.getCode(), jsonResult == null ? null : jsonResult.getBody()));
        }
        return apiResponse;
    }

    /**
     * Serialises the bundle, adds the event block when the conditions allow, and wraps the result
     * in an envelope for old API versions. The string it returns is exactly what doPost signs and
     * sends.
     */
    @SuppressLint("DefaultLocale")
    public final String buildJsonBody(ApiRequest request, Bundle bundle, DeviceInfo deviceInfo, PCUser user) {
        // Any failure while building the body yields "{}", and that body is still sent and signed.
        String jsonBody = "{}";
        try {
            JSONObject json = new JSONObject();
            // json and jsonParams start as the same object, so the event put into json below also
            // ends up inside the params that the v2 envelope wraps.
            JSONObject jsonParams = json;

            putBundleIntoJson(json, bundle);

            // The event block needs all of these: a relative method, a user, API version above 1,
            // bit 1 of the user's flags and device info. Because it is put after the bundle, an
            // "event" key from the bundle is replaced.
            if (request.getMethod().isRelative()
                    && user != null
                    && getApiVersion() > 1
                    && BitFlags.isBit1(user.flags)
                    && deviceInfo != null) {

                // The event id generated in executeRequest is read here, and the event JSON layout
                // follows getRequestVersion.
                JSONObject jsonInfo = deviceInfo.getEventJson(getRequestVersion());

                if (BitFlags.isBit2(user.flags)) {
                    // API v2 expects device info at the top level of the request
                    JSONObject target = jsonInfo;
                    // The device_info key goes at the top level of the body for API 2 and inside
                    // the event object otherwise. It is added only when bit 2 of the user's flags
                    // is set.
                    if (getApiVersion() == 2) {
                        target = json;
                    }
                    // What device data is included is decided by getDeviceInfo from the same flags
                    // value.
                    target.put("device_info", deviceInfo.getDeviceInfo(user.flags));
                }
                json.put("event", jsonInfo);
            }

            // Up to API 2 the params are wrapped in an envelope. For version 2 that is
            // {"$schema":"pc-request-schema-v2.json","request_version":2,"request_type":<path
            // without slashes>,"request":{...params}}. From version 3 the params object is sent as
            // is.
            if (getApiVersion() <= 2) {
                // At API 1 the same envelope is built with "pc-request-schema-v1.json" and
                // request_version 1; no event block is added, because that needs API version above
                // 1.
                JSONObject request_json = new JSONObject();
                request_json.put("$schema", String.format("pc-request-schema-v%d.json", getApiVersion()));
                request_json.put("request_version", getApiVersion());
                // request_type is the method's built path with its slashes removed.
                request_json.put("request_type", ApiRequest.ApiMethod.stripSlashes(request.buildPath()));
                request_json.put("request", jsonParams);
                json = request_json;
            } else {
                json = jsonParams;
            }

            // This decoded text is the string that gets signed and sent, not the raw toString
            // output.
            jsonBody = NetworkUtils.decodeUtf8(json.toString());
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCNetwork", "Error while making json-body for request", e);
        }
        return jsonBody;
    }

    /**
     * Nested Bundles are converted recursively into nested objects. Errors are logged and not
     * thrown, so buildJsonBody goes on with whatever was put before the failure.
     */
    public final void putBundleIntoJson(JSONObject jsonParams, Bundle bundle) {
        try {
            // Only nested Bundle, String, Long, Integer, Boolean, String[] and ArrayList values
            // are sent. Other types and nulls are dropped silently. ArrayList items must be
            // Strings holding JSON objects. The first exception stops the loop, and keys already
            // put stay.
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                Object value = null;

                if (obj instanceof Bundle) {
                    value = new JSONObject();
                    putBundleIntoJson((JSONObject) value, (Bundle) obj);
                } else if (obj instanceof String) {
                    value = obj;
                } else if (obj instanceof Long) {
                    value = obj;
                } else if (obj instanceof Integer) {
                    value = obj;
                } else if (obj instanceof Boolean) {
                    value = obj;
                } else if (obj instanceof String[]) {
                    value = new JSONArray();
                    for (String s : (String[]) obj) {
                        ((JSONArray) value).put(s);
                    }
                } else if (obj instanceof ArrayList) {
                    value = new JSONArray();
                    // For example, a list holding the string {"a":1} becomes the JSON array
                    // [{"a":1}]; a non-String item ends the conversion through the outer catch.
                    for (Object subObj : (ArrayList) obj) {
                        ((JSONArray) value).put(new JSONObject((String) subObj));
                    }
                }

                if (value != null) {
                    jsonParams.put(key, value);
                }
            }
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCNetwork", "Error in conventing params from bundle to json", e);
        }
    }

    /**
     * Two-step signature over the body bytes. If the user's crypto helper fails, its error is
     * returned before createRawAuthCode runs; otherwise the result of createRawAuthCode is
     * returned as is.
     */
    public final CryptoHelper.HmacResult buildAuthCode(PCUser user, String json) {
        PcLogger.debug("PCNetwork", "getReqAuthCode::json = " + json);
        // String.getBytes() uses the platform default charset, which on Android is UTF-8 and so
        // matches the body written by doPost.
        String hex = HexUtils.toHex(json.getBytes());
        PcLogger.debug("PCNetwork", "getReqAuthCode::hex = " + hex);

        // The bytes hashed here are the same UTF-8 bytes that doPost writes as the body.
        CryptoHelper.HmacResult hmacResult = user.getCryptoHelper().calculateHash(json.getBytes());
        if (hmacResult.error != null) {
            return hmacResult;
        }
        hex = HexUtils.toHex(hmacResult.hmac);
        PcLogger.debug("PCNetwork", "getReqAuthCode::sha = " + hex);
        // The raw HMAC is passed through createRawAuthCode, and that result's hmac is what doPost
        // sends as hex. An error from this step is checked in doPost.
        hmacResult = PCUsersManager.createRawAuthCode(user, hmacResult.hmac);

        hex = HexUtils.toHex(hmacResult.hmac);
        PcLogger.info("PCNetwork", "getReqAuthCode:: " + hex);
        return hmacResult;
    }

    /**
     * Streams a 200 answer into the cache file, reporting progress as it goes. Interrupts delete
     * the partial file and are rethrown, so executePost reports TaskCancelled. Every other failure
     * deletes the file and returns null.
     */
    public final File saveBinaryData(HttpURLConnection con, int responseCode, String txId) throws InterruptedIOException {
        File file = null;
        try {
            PcLogger.debug("PCNetwork", " ---- getTransactionBinaryDataResponse");
            // The file lives in the cache directory as <txId>.tbd and is overwritten on each
            // download.
            file = new File(context.getCacheDir(), txId + ".tbd");
            // createNewFile returns false when the file already exists; the log only tells the two
            // cases apart.
            PcLogger.debug("PCNetwork", file.createNewFile() ? "New file created" : "Overriding existing file");
            if (!file.setWritable(true)) {
                throw new Exception("Cannot write to file " + file.getAbsolutePath());
            }

            int bytesRead;
            int progress = 0;
            // Reads are done in 256 KiB pieces, so progress is reported at most once per such
            // piece.
            byte[] buffer = new byte[256 * 1024];
            // Only a 200 is saved. Any other code deletes the file and returns null, which
            // executePost reports as the binary-data failure.
            if (responseCode != 200) {
                throw new Exception("Response code is " + responseCode + "(" + con.getResponseMessage() + ")" + ", transaction data will not be saved");
            }

            InputStream reader = con.getInputStream();

            if (progressListener != null) {
                // Progress is reported once at 0 and then after each chunk. The total is
                // getContentLength(), which is -1 when the server sends no length.
                progressListener.onProgress(progress, con.getContentLength());
            }

            // Opening with append false truncates the old content, so a shorter new download
            // leaves no tail of an earlier one.
            try (FileOutputStream writer = new FileOutputStream(file, false)) {
                while ((bytesRead = reader.read(buffer)) != -1) {
                    // progress is the running byte total: reads of 262144 and 1000 bytes report
                    // 262144, then 263144.
                    progress += bytesRead;
                    writer.write(buffer, 0, bytesRead);

                    if (progressListener != null) {
                        progressListener.onProgress(progress, con.getContentLength());
                    }
                }
            } catch (Exception e) {
                PcLogger.errorWithThrowable("PCNetwork", "Caught exception after read " + progress + " bytes", e);
                // The exception is rethrown so that the outer handlers delete the partly written
                // file.
                throw e;
            }

            PcLogger.debug("PCNetwork", "Successfully saved " + file.length() + " bytes of transaction binary data to " + file.getAbsolutePath());
            return file;

        } catch (InterruptedIOException e) {
            // Rethrown after cleanup so that the caller's InterruptedIOException handling marks
            // the task as cancelled.
            PcLogger.errorWithThrowable("PCNetwork", "Downloading binary data was interrupted", e);
            if (file != null && file.exists()) {
                PcLogger.error("PCNetwork", "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath() + ") - deleting it: " + file.delete());
            }
            throw e;
        } catch (Exception e) {
            PcLogger.errorWithThrowable("PCNetwork", "Cannot save transaction binary data to file", e);
            if (file != null && file.exists()) {
                PcLogger.error("PCNetwork", "Error occurred while receiving transaction data but file was created (" + file.getAbsolutePath() + ") - deleting it: " + file.delete());
            }
        }
        // Reached only after a non-interrupt failure, once the file, if any, has been deleted.
        return null;
    }

    /**
     * Sends METHOD_REGISTER as PATCH with params, signed for this user when executePost's signing
     * conditions hold, then updates the user's local state from the outcome on the main thread.
     * keyGenerated and storePublicKey decide whether the signature key pair survives a cancel or a
     * failure.
     */
    public void registerDevice(PCUser user, Bundle params, boolean setFlag, boolean setPushId, boolean keyGenerated, boolean storePublicKey, final RegistrationListener callback) {
        ApiRequest request = new ApiRequest(ApiRequest.ApiMethod.METHOD_REGISTER);
        // This is a non-GET request, so DeviceInfo gets a fresh event id before the body is built.
        executeAsync(request, RequestHandler.HttpMethod.PATCH, params, DeviceInfo.getInstance(), user, new PcNetworkClient.ResponseCallback() {
            @Override
            public void onTaskStarted(ApiResponse taskResponse) {
                SdkManager.runOnMainThread(() -> callback.onResponse(taskResponse));
            }

            @Override
            public void onResult(ApiResponse2 response) {
                Runnable call;
                if (response.getStatus() == ApiResponse2.ResultStatus.TaskCancelled) {
                    // On cancel, the signature key pair is cleared only if this call generated it
                    // and storePublicKey is off. On failure it is cleared whenever it was generated.
                    if (keyGenerated && !storePublicKey) {
                        user.clearKeyPair(PCUser.KeyType.SIGNATURE);
                    }
                    call = callback::onCancelled;
                } else if (response.getStatus() == ApiResponse2.ResultStatus.RequestFail) {
                    if (keyGenerated) {
                        user.clearKeyPair(PCUser.KeyType.SIGNATURE);
                    }
                    call = () -> callback.onError((ApiError)response.getPayload());
                } else {
                    // Bit 0 is what makes executePost add device_fingerprint to later
                    // authenticated requests from API 5 on.
                    if (setFlag) {
                        user.flags = BitFlags.setBit0(user.flags, true);
                        user.fingerprintSet = true;
                    }
                    if (setPushId) {
                        // With setPushId, params must contain a push_address bundle.
                        Bundle address = params.getBundle("push_address");
                        // A missing device_push_id sets pushId to null.
                        user.pushId = address.getString("device_push_id", null);
                    }

                    // app_extra is optional. If it is missing or unparsable, extraData keeps its
                    // value.
                    try {
                        // The register answer reaches this point as the raw body string through
                        // executePost's default case.
                        JSONObject json = NetworkUtils.getNestedJson((String) response.getPayload(), "answer", "app_extra");
                        String aExtra = NetworkUtils.optString(json, "app_extra");
                        user.extraData = aExtra;
                    } catch (Exception e) {
                        // If an exception is thrown, there's no need to set the token
                    }


                    // Only users with a keyDigest are persisted.
                    if (user.keyDigest != null) {
                        // The flag, push id and extra data set above reach storage only through
                        // this call.
                        PCUsersManager.updateUser(user);
                    }

                    // onSuccess runs whether or not the user was persisted.
                    call = callback::onSuccess;
                }

                SdkManager.runOnMainThread(call);
            }
        });
    }

    /**
     * onResult is always posted to the main thread. Neither method is called when the context is
     * null or test mode is on.
     */
    public interface ResponseCallback {
        /**
         * Receives the cancel handle; it is never called on the offline path.
         */
        void onTaskStarted(ApiResponse taskResponse);
        /**
         * Receives every outcome, including cancel, failure, redirect and success, as one
         * ApiResponse2.
         */
        void onResult(ApiResponse2 response);
    }
}

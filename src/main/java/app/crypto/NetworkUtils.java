/*
 * Static helpers for the network layer. URL builders add a missing scheme and trailing slash, then
 * validate the result. Other helpers build query strings from a Bundle, choose a content type, and
 * read JSON leniently, returning defaults instead of throwing. The rest turn server error bodies
 * into PcNetError, pull integers out of digit strings, force TLS 1.2 on API 19, and create XML
 * parsers. KeyStorage relies on parseIntDigits for ids, and HardwareKey relies on isLegacyDevice
 * for its key name.
 */
package app.crypto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import app.errors.PcNetError;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NetworkUtils {

    /**
     * Server error code that parseErrorResponse maps to PcNetError(6) for registration calls.
     */
    private static final int ERR_TOKEN_RETURNED_DOES_NOT_MATCH = 247;
    public static final String ERROR_MESSAGE_STRING = "error_message";
    public static final String ERROR_CODE_STRING = "error_code";
    public static final String ERROR_DESCRIPTION = "error_description";
    public static final String LOG_TAG_UTIL = "Utilities";
    public static final String LOG_TAG_NETWORK = "Network";

    /**
     * Integer division truncates, so 1999 ms gives 1.
     */
    public static long toSeconds(long milliseconds){
        return milliseconds/1000;
    }

    /**
     * Joins Bundle entries as name=value pairs separated by "&". In encoded mode each value is
     * URL-encoded as UTF-8 and the whole string gets a leading "?", so {a:"x y"} gives "?a=x+y";
     * raw mode gives "a=x y". Any exception yields "".
     */
    public static String buildQuery(Bundle url, boolean isRaw) {
        try {
            String result = "";
            String[] names = new String[url.size()];
            int i = 0;
            for (String x : url.keySet()) {
                if (x != null) {
                    names[i] = x;
                    i++;
                }
            }
            for (i = 0; i < names.length; i++) {
                result = result + names[i] + "=" + (isRaw ? url.getString(names[i]) :
                        URLEncoder.encode(url.getString(names[i]), "UTF-8")) + "&";
            }
            // Drops the trailing "&" left by the loop.
            if (!result.equalsIgnoreCase(""))
                result = result.substring(0, result.length() - 1);
            if (!result.isEmpty() && !isRaw)
                result = "?" + result;
            return result;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Combined needs both a non-empty file and non-empty text, Binary needs only the file, and
     * everything else, including both missing, is Text.
     */
    public static PCTransaction.DataType getFileContentType(File content, String text) {
        if (content != null && content.length() != 0 && text != null && text.isEmpty() == false)
            return PCTransaction.DataType.Combined;
        else if (content != null && content.length() != 0)
            return PCTransaction.DataType.Binary;
        else
            return PCTransaction.DataType.Text;
    }

    public static PCTransaction.DataType getStringContentType(String content, String text) {
        if (content != null && content.isEmpty() == false && text != null && text.isEmpty() == false)
            return PCTransaction.DataType.Combined;
        else if (content != null && content.isEmpty() == false)
            return PCTransaction.DataType.Binary;
        else
            return PCTransaction.DataType.Text;
    }

    /**
     * Encodes with the platform default charset and decodes those bytes as UTF-8. A null string
     * throws inside the try, so null is returned unchanged.
     */
    public static String decodeUtf8(String string) {
        try {
            return new String(string.getBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return string;
    }

    public static String buildUserUrl(String url, String path, ApiRequest r, PCUser user) {
        String finalUrl = url;
        if (!finalUrl.startsWith("http")) {
            finalUrl = "http://" + finalUrl;
        }
        if (!finalUrl.endsWith("/")) {
            finalUrl += "/";
        }
        if (!NetworkUtils.isValidUrl(finalUrl)) {
            return null;
        }

        if (r == null)
            return finalUrl;

        String params = r.buildPath();
        finalUrl += path + "/" + user.getAccountId() + "/users/" + user.getUserId() + ((params != null && !params.isEmpty()) ? "/" + params : "");
        return finalUrl;
    }

    /**
     * Same normalisation as buildUserUrl, but the request's path is appended directly after the
     * slash.
     */
    public static String buildRequestUrl(String url, ApiRequest r) {
        String finalUrl = url;
        if (!finalUrl.startsWith("http")) {
            finalUrl = "http://" + finalUrl;
        }
        if (!finalUrl.endsWith("/")) {
            finalUrl += "/";
        }
        if (!NetworkUtils.isValidUrl(finalUrl)) {
            return null;
        }

        String params;
        if (r == null)
            return finalUrl;
        else
            params = r.buildPath();

        finalUrl += params;
        return finalUrl;
    }

    /**
     * Same normalisation, with an explicit path string appended; a null path returns just the
     * normalised base.
     */
    public static String buildUrlWithPath(String url, String params) {
        String finalUrl = url;
        if (!finalUrl.startsWith("http")) {
            finalUrl = "http://" + finalUrl;
        }
        if (!finalUrl.endsWith("/")) {
            finalUrl += "/";
        }
        if (!NetworkUtils.isValidUrl(finalUrl)) {
            return null;
        }

        if (params == null)
            return finalUrl;

        finalUrl += params;
        return finalUrl;
    }

    /**
     * Always logs and returns false.
     */
    public static boolean isLegacyDevice() {
        PcLogger.info(LOG_TAG_UTIL, "isLegacy = " + false);
        return false;
    }

    /**
     * A missing active network gives false; connected or connecting gives true.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        } catch (Exception ignored) {
            // Connectivity is assumed when it cannot be determined
            return true;
        }
    }

    /**
     * Requires both URL parsing and URI conversion to succeed; a null string fails URL parsing and
     * gives false.
     */
    public static boolean isValidUrl(String url) {
        try {
            URL u = new URL(url);
            u.toURI();
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * When one side is null or empty the other array is returned itself, not a copy; only when
     * both have bytes is a new array built.
     */
    public static byte[] concatBytes(byte[] first, byte[] second) {
        if ((first == null || first.length == 0) && (second == null || second.length == 0))
            return new byte[0];
        else if (first == null || first.length == 0)
            return second;
        else if (second == null || second.length == 0)
            return first;

        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Null for a missing key, a JSON null, the literal text "null" in any letter case, or any
     * exception while reading.
     */
    public static String optString(JSONObject json, String string)
    {
        String retString = null;
        try {
            retString = json.has(string) && !json.isNull(string) ? json.getString(string) : null;
            if (retString == null) {
                return null;
            }
            if (retString.equalsIgnoreCase("null")) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return retString;
    }

    /**
     * False when the key is missing, null or not convertible to a boolean.
     */
    public static boolean optBoolean(JSONObject json, String key) {
        try {
            if (!json.has(key) || json.isNull(key))
                return false;

            return json.getBoolean(key);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Zero covers missing, null and unconvertible values alike.
     */
    public static int optInt(JSONObject json, String key) {
        try {
            if (!json.has(key) || json.isNull(key))
                return 0;

            return json.getInt(key);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Like optInt but uses -1, so a stored 0 can be told apart from a missing value.
     */
    public static int optIntOrMinusOne(JSONObject json, String key) {
        try {
            if (!json.has(key) || json.isNull(key))
                return -1;

            return json.getInt(key);
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only statuses below 500 with a body are parsed. Otherwise the result carries the generic
     * PcNetError(2) message and inner code -1. A body that fails to parse leaves code "" (which
     * becomes -1) and message "".
     */
    public static PcNetError parseErrorResponse(ApiRequest.ApiMethod method, int errorCode, String response) {
        //Try to parse error response
        String error_code = "";
        String error_message = "";
        PcNetError errorResult;
        if (errorCode < 500 && response != null) {
            try {
                // Looks inside answer.result when present; getNestedJson skips missing levels, so
                // a body without them is read at the top.
                JSONObject jObj = NetworkUtils.getNestedJson(response, "answer", "result");
                // The message is read before the code, so a body with neither message field throws
                // here and leaves the code unread as "".
                error_message = jObj.getString((jObj.has(ERROR_MESSAGE_STRING) ? ERROR_MESSAGE_STRING : ERROR_DESCRIPTION));
                error_code = jObj.getString(ERROR_CODE_STRING);
                PcLogger.debug(LOG_TAG_NETWORK, "parseJsonError: error code = " + error_code + "; response = " +error_message);
            } catch (Exception err) {
            }

            // On the registration methods, a 400 carrying ERR_TOKEN_RETURNED_DOES_NOT_MATCH maps
            // to the dedicated PcNetError(6).
            if ((method == ApiRequest.ApiMethod.METHOD_REGISTER || method == ApiRequest.ApiMethod.METHOD_REGISTER_FINGERPRINT
                    || method == ApiRequest.ApiMethod.METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY)
                    && errorCode == 400 && parseIntDigits(error_code) == ERR_TOKEN_RETURNED_DOES_NOT_MATCH)
                errorResult = new PcNetError(6);
            else
                errorResult = new PcNetError(errorCode, NetworkUtils.parseIntDigits(error_code), error_message);
        } else {
            // Reached for status 500 and above or a null body.
            errorResult = new PcNetError(errorCode, -1, new PcNetError(2).getMessage());
        }
        return errorResult;
    }

    /**
     * Descends only through keys that are present and not null, and skips the others. A present
     * key whose value is not an object makes getJSONObject throw JSONException.
     */
    public static JSONObject getNestedJson(String response, String... keys) throws JSONException {
        JSONObject result = new JSONObject(response);
        for (String key : keys) {
            if (result.has(key) && !result.isNull(key))
                result = result.getJSONObject(key);
        }
        return result;
    }

    /**
     * Only "true", in any letter case, gives true; null and anything else give false.
     */
    public static boolean parseBoolean(String str) {
        return Boolean.parseBoolean(str);
    }

    /**
     * Removes every non-digit, then makes the number negative if the string starts with "-".
     * Examples: "-12" gives -12, "E247" gives 247, "1-2" gives 12. Null, an empty string, no
     * digits or an int overflow all give -1.
     */
    public static int parseIntDigits(String str) {
        int result = -1;
        try {
            result = Integer.parseInt(str.replaceAll("[\\D]", ""));
        } catch (Exception ignored) {
        }
        return (str == null || str.length() <= 0 || str.charAt(0) != '-' || result <= 0) ? result : result * (-1);
    }

    /**
     * Strips non-digits like parseIntDigits but keeps no sign, so "-5" gives 5; null or no digits
     * give -1.
     */
    public static long parseLongDigits(String str) {
        long result = -1L;
        try {
            result = Long.parseLong(str.replaceAll("[\\D]", ""));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Logs every key and its value at info level; failures are only printed.
     */
    public static void logBundle(Bundle url) {
        String TAG = "NetworkProvider";
        try {
            for (String key : url.keySet()) {
                PcLogger.info(TAG, "loggingParams name = " + key + ", value =" + url.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on API 19. It builds a TLSv1.2 context with the platform default trust managers
     * (null keystore) and no client keys, then installs it as the default SSLContext and as the
     * HttpsURLConnection factory through TlsSocketFactory. Only connections created afterwards
     * pick it up, and errors are just printed.
     */
    public static void forceTls12() {
        try {
            boolean needForceTls = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
            if (!needForceTls) {
                PcLogger.info("Network", "No need to force TLSv1.2");
                return;
            }

            PcLogger.info("Network", "Forcing to use TLSv1.2");
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            sc.init(new KeyManager[0], trustManagers, new java.security.SecureRandom());
            SSLContext.setDefault(sc);
            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory(sc));
            PcLogger.info("Network", "TLSv1.2 forced");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parser is namespace-aware and reads the given string; parsing starts when the caller
     * advances it.
     */
    public static XmlPullParser createXmlParser(String result) throws XmlPullParserException {
        XmlPullParserFactory xmlParserFactory = XmlPullParserFactory.newInstance();
        xmlParserFactory.setNamespaceAware(true);
        XmlPullParser parser = xmlParserFactory.newPullParser();
        parser.setInput(new StringReader(result));
        return parser;
    }
}

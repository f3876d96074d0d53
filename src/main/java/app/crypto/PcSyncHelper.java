/*
 * Groups static helpers for the SDK: a listener that only logs the outcome of a time sync, a
 * subscription check that returns numeric status codes, a classifier that maps an incoming message
 * to an SdkManager.PcSection, and date parsing and expiry tests. validateSubscription relies on
 * isNotExpired. The listener reads shared state from timeSource and from SdkManager.getInstance().
 */
package app.crypto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class PcSyncHelper {
    public static final String LOG_TAG = "t";

    /**
     * First-line codes that detectMessageType looks for in non-JSON messages: 201 or 202 marks
     * user data and 203 marks a transaction.
     */
    public static int USER_CODE_PRIMARY = 201;
    public static int USER_CODE_SECONDARY = 202;
    public static int TRANSACTION_CODE = 203;

    public static int DEFAULT_PART_COUNT = 8;
    public static int MIN_PART_COUNT = 6;

    public static int TIMEOUT_MILLIS = 15000; // 15 sec

    /**
     * Must be assigned before the listener receives any result other than CANCELLED_BY_USER,
     * because those branches call currentCorrectedTime on it.
     */
    public static TimeCorrector timeSource;
    public static SyncTimeController.SyncCallback syncListener = new SyncTimeController.SyncCallback() {
        @Override
        public void onStarted() {
            PcLogger.info(getLogTag(), "PCSyncTimeController onStarted fired");
        }

        @Override
        public void onDone(SyncTimeController.SyncResult result) {
            PcLogger.info(getLogTag(), "PCSyncTimeController onDone fired");

            // Once the SDK settings are marked terminated, results are ignored instead of logged.
            if (getSettings().terminated) return;

            switch (result) {
                case TIME_ALREADY_CORRECT:
                    PcLogger.info(getLogTag(),"   PCSyncTimeController::onDone::" + "TIME_ALREADY_CORRECT" + "::" + timeSource.currentCorrectedTime() + ", " + System.currentTimeMillis());
                    return;
                case TIME_CORRECTED:
                    PcLogger.info(getLogTag(),"   PCSyncTimeController::onDone::" + "TIME_CORRECTED" + "::" + timeSource.currentCorrectedTime() + ", " + System.currentTimeMillis());
                    return;
                case ERROR_CONNECTIVITY_ISSUE:
                    PcLogger.info(getLogTag(),"   PCSyncTimeController::onDone::" + "ERROR_CONNECTIVITY_ISSUE" + "::" + timeSource.currentCorrectedTime() + ", " + System.currentTimeMillis());
                    return;
                case CANCELLED_BY_USER:
                    PcLogger.info(getLogTag(),"   PCSyncTimeController::onDone::" + "CANCELLED_BY_USER");
                    return;
                // Any result value without a case here is rejected with an exception.
                default:
                    throw new IllegalArgumentException(String.valueOf(result));
            }
        }
    };

    /**
     * Checks run in order and the first failure wins: 11 for no user, 13 if the user is not ready
     * to sign, 1 if the date from getCreatedAt is before today, and 0 otherwise.
     */
    public static int validateSubscription(PCUser user) {
        if (user == null){
            return 11;
        }

        if (!user.isReadyToSign() ){
            return 13;
        }

        if (!isNotExpired(user.getCreatedAt())) {
            return 1;
        }

        return 0;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    public static SdkManager.PcSection detectMessageType(String message) {
        SdkManager.PcSection result = SdkManager.PcSection.None;

        if (message == null || message.isEmpty())
            return result;

        boolean isJson = true;

        try {
            // Keys are tested in a fixed order, so an object with both auth_template and
            // transaction_id is classified as PCRestoreRequisites. Valid JSON with none of these
            // keys stays None and skips the text path.
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("auth_template")) {
                result = SdkManager.PcSection.PCRestoreRequisites;
            } else if (jsonObject.has("transaction_data") || jsonObject.has("transaction_id")) {
                result = SdkManager.PcSection.PCTransaction;
            } else if (jsonObject.has("user_id")) {
                result = SdkManager.PcSection.PCUser;
            } else if (jsonObject.has("type") && jsonObject.getString("type").equals("login")) {
                result = SdkManager.PcSection.PCLogin;
            } else if (jsonObject.has("pc-kyc-connector-url")) {
                result = SdkManager.PcSection.PCeKYC;
            }
        } catch (Exception ex) {
            // Input that does not parse as a JSON object falls through to the line-based format.
            isJson = false;
        }

        if (!isJson) {
            // Lines are split on newlines and any carriage returns are removed, so CRLF input is
            // handled the same way.
            String[] messageArray = message.split("\\n");
            for (int i = 0; i < messageArray.length; i++) {
                messageArray[i] = messageArray[i].replaceAll("\\r", "");
            }
            // Code 203 alone is enough for a transaction, but 201 or 202 also needs 6 to 9 lines.
            // For example, a 201 message with 7 lines is PCUser and one with 5 lines stays None.
            if (messageArray.length > 0 && messageArray[0].matches("\\d{3}")) {
                if (Integer.valueOf(messageArray[0]).compareTo(Integer.valueOf(TRANSACTION_CODE)) == 0) {
                    result = SdkManager.PcSection.PCTransaction;
                } else if (messageArray.length >= 6 && messageArray.length <= 9 && messageArray[0].length() == 3 && ((Integer.valueOf(messageArray[0]).compareTo(Integer.valueOf(USER_CODE_PRIMARY)) == 0 || (Integer.valueOf(messageArray[0]).compareTo(Integer.valueOf(USER_CODE_SECONDARY)) == 0)))) {
                    result = SdkManager.PcSection.PCUser;
                }
            }
        }
        return result;
    }

    public static boolean isNotExpired(Date expirationDate) {
        Calendar currentDate = Calendar.getInstance();
        Calendar expireDate = Calendar.getInstance();
        long timestamp = expirationDate.getTime();
        String sTime = String.valueOf(timestamp);
        // A value of 10 digits or fewer, such as 1234567890, is taken as seconds and scaled to
        // milliseconds.
        if (sTime.length() <= 10) {
            timestamp = timestamp * 1000L;
        }
        expireDate.setTimeInMillis(timestamp);
        int dateYear = expireDate.get(Calendar.YEAR);
        int currentYear = currentDate.get(Calendar.YEAR);
        int dateDay = expireDate.get(Calendar.DAY_OF_YEAR);
        int currentDay = currentDate.get(Calendar.DAY_OF_YEAR);
        // Only the year and day of year are compared, so a date that falls on the current day
        // still counts as not expired, whatever its time of day.
        return ((dateYear > currentYear) || ((dateYear == currentYear) && (dateDay >= currentDay)));
    }

    /**
     * Tries dd.MM.yyyy, then yyyy-MM-dd on the first 10 characters, then reads the string as a
     * numeric timestamp. Each later attempt runs only if the earlier ones left the result null.
     */
    public static Date parseDate(String s) {
        Date result = null;

        try {
            result = new SimpleDateFormat("dd.MM.yyyy").parse(s);
        } catch (Exception ignored) {

        }

        if (result == null) {
            String s2 = s.substring(0, Math.min(s.length(), 10));
            try {
                result = new SimpleDateFormat("yyyy-MM-dd").parse(s2);
            } catch (Exception ignored) {

            }
        }

        if (result == null) {
            long timestamp = NetworkUtils.parseLongDigits(s);
            result = new Date();
            // The seconds rule here uses the length of the whole string, not the count of digits
            // extracted from it.
            if (s.length() <= 10) {
                timestamp = timestamp * 1000L;
            }
            result.setTime(timestamp);
        }

        return result;
    }

    /**
     * Both accessors return the SdkManager singleton.
     */
    public static SdkManager getSettings() {
        return getDefaultSettings();
    }

    public static SdkManager getDefaultSettings() {
        return SdkManager.getInstance();
    }
}

/*
 * Measures, in whole seconds, how far the device clock is from a server's HTTP Date header, and
 * stores that offset in the TimeCorrector only when it has changed. start runs sync on a new
 * thread and reports to the callback, while calling sync directly blocks the caller. Both the
 * server address and the current correction are read through the corrector.
 */
package app.crypto;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Corrects the SDK's clock from the Date header of a time server. The server's address is the
 * setting "timeSourceUrl" in the default preferences, beside the correction itself; without it,
 * or when the server cannot be reached, the result is ERROR_CONNECTIVITY_ISSUE.
 */
public class SyncRunner {
    public static final String TIME_SOURCE_URL = "timeSourceUrl";

    public final TimeCorrector timeCorrector;

    public SyncRunner(TimeCorrector timeCorrector) {
        this.timeCorrector = timeCorrector;
    }

    /**
     * Runs on a thread of its own; the callback is called on that thread.
     */
    public void start(SyncTimeController.SyncCallback callback) {
        callback.onStarted();
        // onStarted runs on the caller's thread before the new thread starts. onDone receives
        // whatever sync returns, errors included, because sync catches its own exceptions.
        new Thread(() -> callback.onDone(sync())).start();
    }

    public SyncTimeController.SyncResult sync() {
        String address = timeCorrector.preferences.getString(TIME_SOURCE_URL, null);
        if (address == null || address.isEmpty()) {
            return SyncTimeController.SyncResult.ERROR_CONNECTIVITY_ISSUE;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(PcSyncHelper.TIMEOUT_MILLIS);
            connection.setReadTimeout(PcSyncHelper.TIMEOUT_MILLIS);
            // The clock is read on both sides of the request so that the middle of the round trip
            // can be set against the server's time.
            long sent = System.currentTimeMillis();
            connection.getResponseCode();
            long serverTime = connection.getDate();
            long received = System.currentTimeMillis();
            connection.disconnect();
            // getDate gives 0 when the answer has no Date header, and that is treated like no
            // answer at all.
            if (serverTime == 0) {
                return SyncTimeController.SyncResult.ERROR_CONNECTIVITY_ISSUE;
            }
            // The server's second is taken as the middle of the round trip.
            int correction = Math.round((serverTime + 500 - (sent + received) / 2) / 1000f);
            // An unchanged correction is not written again, and the caller hears
            // TIME_ALREADY_CORRECT instead.
            if (correction == timeCorrector.getSecondsCorrection()) {
                return SyncTimeController.SyncResult.TIME_ALREADY_CORRECT;
            }
            timeCorrector.setTimeCorrectionSeconds(correction);
            return SyncTimeController.SyncResult.TIME_CORRECTED;
        } catch (Exception e) {
            PcLogger.warn("PCSyncRunner", "Time source is not reachable: " + e.getMessage());
            return SyncTimeController.SyncResult.ERROR_CONNECTIVITY_ISSUE;
        }
    }
}

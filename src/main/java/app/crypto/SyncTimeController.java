/*
 * Declares the results a clock synchronisation can end with, and the callback told when it starts
 * and when it ends.
 */
package app.crypto;

/**
 * The time synchronisation's callback and its possible results.
 */
public class SyncTimeController {

    public enum SyncResult {
        TIME_ALREADY_CORRECT,
        TIME_CORRECTED,
        ERROR_CONNECTIVITY_ISSUE,
        CANCELLED_BY_USER
    }

    public interface SyncCallback {
        void onStarted();

        void onDone(SyncResult result);
    }
}

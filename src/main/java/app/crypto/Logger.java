/*
 * Default logging methods, each forwarding to android.util.Log at the matching level and returning
 * Log's int result; an implementer can override any of them.
 */
package app.crypto;

import android.util.Log;

public interface Logger {
     default int logWarn(String tag, String message) {
        return Log.w(tag, message);
    }

     default int logError(String tag, String message) {
        return Log.e(tag, message);
    }

     default int logDebug(String tag, String message) {
        return Log.d(tag, message);
    }

     /**
      * The throwable variants pass the exception on so that Log prints its stack trace with the
      * message.
      */
     default int logWarnWithThrowable(String tag, String message, Throwable throwable) {
        return Log.w(tag, message, throwable);
    }

     default int logVerbose(String tag, String message) {
        return Log.v(tag, message);
    }

     default int logErrorWithThrowable(String tag, String message, Throwable throwable) {
        return Log.e(tag, message, throwable);
    }

     default int logInfo(String tag, String message) {
        return Log.i(tag, message);
    }
}

package app.crypto;

import android.util.Log;

/**
 * Implementation of the SDK internal logging.
 */
public final class PcLogger {
	public static boolean enabled;
	public static boolean verbose;
	public static boolean traceEnabled;
	public static Logger logger;
	/**
	 * logger and delegate start as the same instance. Only delegate is used for output, so
	 * replacing logger alone changes nothing.
	 */
	public static Logger delegate = logger = new Logger() {
		@Override
		public int logVerbose(String tag, String message) {
			// Every line is logged under the Android tag "DALREMEX", with the SDK tag in brackets.
			// Example: "[PCInteractionManager] message".
			return Log.v("DALREMEX", "[" + tag + "] " + message);
		}

		@Override
		public int logDebug(String tag, String message) {
			return Log.d("DALREMEX", "[" + tag + "] " + message);
		}

		@Override
		public int logInfo(String tag, String message) {
			return Log.i("DALREMEX", "[" + tag + "] " + message);
		}

		@Override
		public int logWarn(String tag, String message) {
			return Log.w("DALREMEX", "[" + tag + "] " + message);
		}

		@Override
		public int logError(String tag, String message) {
			return Log.e("DALREMEX", "[" + tag + "] " + message);
		}

		@Override
		public int logErrorWithThrowable(String tag, String message, Throwable cause) {
			return Log.e("DALREMEX", "[" + tag + "] " + message, cause);
		}

		@Override
		public int logWarnWithThrowable(String tag, String message, Throwable cause) {
			return Log.w("DALREMEX", "[" + tag + "] " + message, cause);
		}
	};

    /**
     * Sets the SDK log level from a bit mask.
     */
	public static void setLevel(final int level) {
		// Mask 5 is bits 1 and 4, so setting the trace bit also enables normal logging. Examples:
		// level 4 sets enabled and traceEnabled, while level 2 sets only verbose and leaves
		// enabled false.
		PcLogger.enabled = (level & 5) != 0;
		PcLogger.verbose = (level & 2) != 0;
		PcLogger.traceEnabled = (level & 4) != 0;
	}

    /**
     * Prints the error message.
     */
	public static int error(String tag, String msg) {
		// Returns 0 when logging is off, otherwise the value returned by the delegate.
		return !enabled ? 0 : PcLogger.delegate.logError(tag, msg);
	}

	/**
     * Prints the warning message.
	 */
	public static int warn(String tag, String msg) {
		return !enabled ? 0 : PcLogger.delegate.logWarn(tag, msg);
	}

    /**
     * Prints the informative message.
     */
	public static int info(String tag, String msg) {
		return !enabled ? 0 : PcLogger.delegate.logInfo(tag, msg);
	}

    /**
     * Prints the debug message.
     */
	public static int debug(String tag, String msg) {
		return !enabled ? 0 : PcLogger.delegate.logDebug(tag, msg);
	}

	/**
     * Prints the verbose message.
	 */
	public static int verboseLog(String tag, String msg) {
		// Gated by traceEnabled rather than by enabled or verbose.
		return !traceEnabled ? 0 : PcLogger.delegate.logVerbose(tag, msg);
	}

    /**
     * Prints the warning message including the stack trace.
     */
	public static int warnWithThrowable(String tag, String msg, Throwable cause) {
		return !enabled ? 0 : PcLogger.delegate.logWarnWithThrowable(tag, msg, cause);
	}

    /**
     * Prints the error message including the stack trace.
     */
	public static int errorWithThrowable(String tag, String msg, Throwable cause) {
		return !enabled ? 0 : PcLogger.delegate.logErrorWithThrowable(tag, msg, cause);
	}
}

/*
 * Adds an optional log line around RootChecker.isRooted. Logging stays off until
 * setLoggingEnabled(true), and checkRoot returns the same verdict as isRooted, logging only that
 * boolean.
 */
package tech.paycon.sdk.v5;

import android.content.Context;
import android.util.Log;

/**
 * The root check as the SDK's start runs it, with its own logging switch.
 */
public class RootDetector extends RootChecker {
    private boolean loggingEnabled;

    public RootDetector(Context context) {
        super(context);
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public boolean checkRoot() {
        boolean rooted = isRooted();
        if (loggingEnabled) Log.i("RootDetector", "root detected: " + rooted);
        return rooted;
    }
}

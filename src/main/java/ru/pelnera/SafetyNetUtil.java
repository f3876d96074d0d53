package ru.pelnera;

import android.content.Context;

public class SafetyNetUtil {
    /**
     * Nothing in this class assigns it, so check always returns -1.
     */
    private static int mResult = -1;
    private static boolean mInit = false;

    public static int check(Context context) {
        // No check is performed; the stored result is returned as is.
        return mResult;
    }
}

/*
 * Reports whether a permission is granted, using checkCallingOrSelfPermission below Android M and
 * ContextCompat.checkSelfPermission from M on.
 */
package app.crypto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

// Checks permissions on various Android versions
public class PermissionChecker {
    public Context context;

    public PermissionChecker(Context ctx) {
        context = ctx;
    }

    /**
     * Below M the check also passes when the calling process holds the permission.
     */
    public final synchronized boolean hasPermission(String aPermission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.checkCallingOrSelfPermission(aPermission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return androidx.core.content.ContextCompat.checkSelfPermission(context, aPermission) == PackageManager.PERMISSION_GRANTED;
        }
    }

}

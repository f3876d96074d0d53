/*
 * Reports a device as rooted when any of three checks hits: a file at one of SU_PATHS, an
 * installed package from ROOT_PACKAGES, or "test-keys" in Build.TAGS. The checks run in that order
 * and stop at the first hit.
 */
package tech.paycon.sdk.v5;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Looks for signs of root access: an su binary on the usual paths, an installed root manager, or
 * a build signed with test keys.
 */
public class RootChecker {
    static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/.ext/.su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/data/local/su", "/su/bin/su"};
    static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser", "com.thirdparty.superuser",
            "com.yellowes.su", "me.weishu.kernelsu"};

    protected final Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    public boolean isRooted() {
        // Build.TAGS can be null, hence the guard before contains.
        return hasSuBinary() || hasRootPackage() || (Build.TAGS != null && Build.TAGS.contains("test-keys"));
    }

    private boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private boolean hasRootPackage() {
        PackageManager pm = context.getPackageManager();
        for (String name : ROOT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means the package is present.
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}

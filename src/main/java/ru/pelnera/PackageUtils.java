/*
 * Static helpers over PackageManager: reading a package's signing certificate, measuring how long
 * ago it was first installed, and testing the system-app flags. hoursSinceInstallPackage builds on
 * millisSinceInstallPackage. HoursSinceInstall relies on NameNotFoundException propagating out of
 * it to mean "package not installed". The system-package checks instead absorb lookup failures and
 * return false. No state is held between calls.
 */
package ru.pelnera;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

public final class PackageUtils {

    /**
     * Uses signingInfo's APK content signers on API 28 and later, and the older signatures array
     * before that. Returns the first signature that parses as X.509, or null if none does, and
     * throws NameNotFoundException for an absent package.
     */
    public static X509Certificate findCertificate(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            sigs = info.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            sigs = info.signatures;
        }
        for (Signature sig : sigs) {
            byte[] sigBuf = sig.toByteArray();
            InputStream is = new ByteArrayInputStream(sigBuf);
            X509Certificate cert = null;
            try {
                // A CertificateFactory is created for each signature inside the loop, so a parse
                // failure affects only that signature.
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                cert = (X509Certificate) certFactory.generateCertificate(is);
                return cert;
            } catch (CertificateException e) {
                // The failure is printed, and the next signature is tried.
                e.printStackTrace();
            }
        }
        return null;
    }

    public static long millisSinceInstallPackage(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        // firstInstallTime is in epoch milliseconds; the result can be negative if the device
        // clock now reads earlier than the install time.
        return System.currentTimeMillis() - info.firstInstallTime;
    }

    public static int hoursSinceInstallPackage(Context context, String packageName) throws PackageManager.NameNotFoundException {
        long diff = millisSinceInstallPackage(context, packageName);
        // toHours truncates, so 5 h 59 min gives 5; the long is then narrowed to int.
        return (int) TimeUnit.MILLISECONDS.toHours(diff);
    }

    /**
     * True for system apps, including updated system apps; false for other apps or when the
     * package is not found.
     */
    public static boolean isSystemPackage(PackageManager pm, String packageName) {
        boolean result = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Either flag bit makes the masked value non-zero.
            result = (info.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return result;
    }

    public static boolean isSystemPackageInstalled(PackageManager pm, String packageName) {
        try {
            // Throws when the package is absent; the exception is caught below, and the method
            // returns false.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (isSystemPackage(pm, packageName)) return true;
        } catch (Exception ignored) {

        }
        return false;
    }
}

/*
 * Runs a set of emulator heuristics once, at construction, and reports them as a bit mask. The
 * constructor evaluates twelve checks in a fixed order (build fields, marker files, drivers,
 * system properties, network address, installed packages, signing certificates and telephony) and
 * stores each answer in the emulator list. isEmulator folds that list into an int, so the position
 * of a check in the constructor decides its bit. The static tables at the top feed the checks, and
 * getProp supplies the property values counted for checkAdvanced.
 */
package ru.pelnera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.content.PermissionChecker;

public class EmulatorDetection {
    /**
     * One result per check, in constructor order; isEmulator depends on that order to place bits.
     */
    private ArrayList<Boolean> emulator;

    /**
     * Minimum number of matching entries in PROPERTIES before checkQEmuProps reports true.
     */
    private static final int MIN_PROPERTIES_THRESHOLD = 5;
    /**
     * Exact Build.PRODUCT values matched by isEmulatorByBuildProduct.
     */
    private static Set<String> emulatorBuildProductMap = new HashSet<>();
    /**
     * Packages that count only if they have a launchable activity, checked by checkPackageName.
     */
    private static Set<String> emulatorPackageMap = new HashSet<>();
    /**
     * Packages that count only when PackageUtils reports them installed as system packages.
     */
    private static Set<String> emulatorSystemPackageMap = new HashSet<>();
    /**
     * Packages whose signing certificate subject is inspected; a match comes from the O attribute,
     * not from the package being present.
     */
    private static Set<String> emulatorCertSigning = new HashSet<String>();
    /**
     * Organization names that, found in the O attribute of a certificate above, mark an emulator.
     */
    private static Set<String> emulatorCert_O = new HashSet<String>();

    static {
        emulatorBuildProductMap.add("google_sdk");
        emulatorBuildProductMap.add("sdk_google");
        emulatorBuildProductMap.add("sdk");
        emulatorBuildProductMap.add("sdk_x86");
        emulatorBuildProductMap.add("vbox86p");
        emulatorBuildProductMap.add("emulator");
        emulatorBuildProductMap.add("simulator");

        emulatorPackageMap.add("com.google.android.launcher.layouts.genymotion");
        emulatorPackageMap.add("com.bluestacks");
        emulatorPackageMap.add("com.bignox.app");

        emulatorSystemPackageMap.add("com.microvirt.launcher2");
        emulatorSystemPackageMap.add("com.microvirt.memuime");
        emulatorSystemPackageMap.add("com.microvirt.installer");
        emulatorSystemPackageMap.add("com.microvirt.tools");

        emulatorSystemPackageMap.add("gg.now.billing.service");
        emulatorSystemPackageMap.add("gg.now.billing.service2");
        emulatorSystemPackageMap.add("gg.now.accounts");
        emulatorSystemPackageMap.add("com.bluestacks.BstCommandProcessor");

        emulatorCertSigning.add("com.android.systemui");
        emulatorCertSigning.add("com.microvirt.download");
        emulatorCertSigning.add("android");
        emulatorCertSigning.add("com.microvirt.installer");

        emulatorCert_O.add("Microvirt");
        emulatorCert_O.add("BlueStacks");
    }

    /**
     * A null expected value means any non-empty value counts; otherwise the value must contain the
     * given substring.
     */
    private static final EmulatorProperty[] PROPERTIES = new EmulatorProperty[]{
            new EmulatorProperty("init.svc.qemud", null),
            new EmulatorProperty("init.svc.qemu-props", null),
            new EmulatorProperty("qemu.hw.mainkeys", null),
            new EmulatorProperty("qemu.sf.fake_camera", null),
            new EmulatorProperty("qemu.sf.lcd_density", null),
            new EmulatorProperty("ro.bootloader", "unknown"),
            new EmulatorProperty("ro.bootmode", "unknown"),
            new EmulatorProperty("ro.hardware", "goldfish"),
            new EmulatorProperty("ro.kernel.android.qemud", null),
            new EmulatorProperty("ro.kernel.qemu.gles", null),
            new EmulatorProperty("ro.kernel.qemu", "1"),
            new EmulatorProperty("ro.product.device", "generic"),
            new EmulatorProperty("ro.product.model", "sdk"),
            new EmulatorProperty("ro.product.name", "sdk"),
            new EmulatorProperty("ro.serialno", null),
            new EmulatorProperty("ro.boot.qemu", "1")
    };

    private static final String[] GENY_FILES = {"/dev/socket/genyd", "/dev/socket/baseband_genyd"};
    private static final String[] ANDY_FILES = {"fstab.andy", "ueventd.andy.rc"};
    private static final String[] NOX_FILES = {"fstab.nox", "init.nox.rc", "ueventd.nox.rc"};
    private static final String[] PIPES = {"/dev/socket/qemud", "/dev/qemu_pipe", "/sys/qemu_trace", "/system/lib/libc_malloc_debug_qemu.so"};
    private static final String[] BLUESTACK = {"/data/.bluestacks.prop", "/dev/bst_gps", "/dev/bst_time", "/dev/socket/bstfolderd", "/system/lib/libbstfolder_jni.so"};
    private static final String[] QEMU_DRIVERS = {"goldfish"};
    private static final String[] X86_FILES = {"ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc", "init.ttVM_x86.rc",
            "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"};
    /**
     * Compared as a plain substring against netcfg output lines in checkIp.
     */
    private static final String IP = "10.0.2.15";

    /**
     * Splits a distinguished name on ", " and then on "=", returning the value for the key:
     * "CN=Foo, O=Bar" with key "O" gives "Bar". No match gives an empty string, which never
     * appears in emulatorCert_O.
     */
    private static String certSigningAttributeValue(String str, String key) {
        String str_split[] = str.split(", ");
        for (int i = 0; i < str_split.length; i++) {
            String attr_split[] = str_split[i].split("=");
            if (key.equals(attr_split[0])) return attr_split[1];
        }
        return "";
    }

    private boolean checkAdvanced(Context context) {
        // The operator short-circuits, so checks stop at the first hit. The last clause needs both
        // at least five matching properties and an x86 marker file.
        return (checkFiles(GENY_FILES, "Geny") || checkFiles(ANDY_FILES, "Andy") || checkFiles(NOX_FILES, "Nox")
                || checkQEmuDrivers() || checkFiles(PIPES, "Pipes") || checkFiles(BLUESTACK, "Bluestack")
                || checkIp(context) || (checkQEmuProps(context) && checkFiles(X86_FILES, "X86")));
    }

    private boolean checkCertSigning(Context context) {
        String attrValue;
        PackageManager pm = context.getPackageManager();
        X509Certificate x509cert;
        // A package that is not installed is skipped and the loop moves on to the next one.
        for (String packageName : emulatorCertSigning) {
            try {
                x509cert = PackageUtils.findCertificate(pm, packageName);
                Principal subject = x509cert.getSubjectDN();
                String subjectString = subject.toString();
                // The O attribute of the subject is what gets compared to the organization names.
                attrValue = certSigningAttributeValue(subjectString, "O");
                if (emulatorCert_O.contains(attrValue)) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return false;
    }

    private boolean checkFiles(String[] targets, String type) {
        for (String target : targets) {
            File file = new File(target);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean checkIp(Context context) {
        boolean ipDetected = false;
        // The netcfg probe runs only when INTERNET permission is granted; otherwise the result
        // stays false.
        int permission = PermissionChecker.checkSelfPermission(context, Manifest.permission.INTERNET);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            String[] args = {"/system/bin/netcfg"};
            StringBuilder stringBuilder = new StringBuilder();
            try {
                ProcessBuilder builder = new ProcessBuilder(args);
                builder.directory(new File("/system/bin/"));
                // Merging stderr into stdout lets a single read loop collect all output.
                builder.redirectErrorStream(true);
                Process process = builder.start();
                try (InputStream in = process.getInputStream()) {
                    byte[] re = new byte[1024];
                    int n;
                    // Each chunk is decoded as it arrives, so output is gathered until the process
                    // closes its stream.
                    while ((n = in.read(re)) != -1) {
                        stringBuilder.append(new String(re, 0, n));
                    }
                }
            } catch (Exception ex) {

            }

            String netData = stringBuilder.toString();

            if (!TextUtils.isEmpty(netData)) {
                String[] array = netData.split("\n");

                for (String lan : array) {
                    // A line counts only when it names one of the listed interfaces and also
                    // contains the address.
                    if ((lan.contains("wlan0") || lan.contains("tunl0") || lan.contains("eth0"))
                            && lan.contains(IP)) {
                        ipDetected = true;
                        break;
                    }
                }
            }
        }
        return ipDetected;
    }

    private boolean checkPackageName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            for (String packageName : emulatorPackageMap) {
                // A null launch intent means the package is absent or has no launcher entry.
                Intent tryIntent = pm.getLaunchIntentForPackage(packageName);
                if (tryIntent != null) {
                    List<ResolveInfo> resolveInfos = pm
                            .queryIntentActivities(tryIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // The intent must also resolve to at least one default activity before the
                    // package counts.
                    if (!resolveInfos.isEmpty()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private boolean checkQEmuDrivers() {
        for (File drivers_file : new File[]{new File("/proc/tty/drivers"), new File("/proc/cpuinfo")}) {
            if (drivers_file.exists() && drivers_file.canRead()) {
                // Only the first 1024 bytes of each file are read; a marker beyond that point is
                // not seen.
                byte[] data = new byte[1024];
                try (InputStream is = new FileInputStream(drivers_file)) {
                    is.read(data);
                } catch (Exception exception) {
                }

                // Unfilled bytes stay zero, so a short file still decodes and is searched safely.
                String driver_data = new String(data);
                for (String known_qemu_driver : QEMU_DRIVERS) {
                    if (driver_data.contains(known_qemu_driver)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts matching properties out of 16. With no expected value, any non-empty value counts;
     * otherwise the value must contain the expected substring. Five or more means emulator.
     */
    private boolean checkQEmuProps(Context context) {
        int found_props = 0;

        for (EmulatorProperty emulatorProperty : PROPERTIES) {
            String property_value = getProp(context, emulatorProperty.name);
            // For properties with no expected value, null and empty both count as absent.
            if ((emulatorProperty.seek_value == null) && !TextUtils.isEmpty(property_value)) {
                found_props++;
            }
            // The two conditions exclude each other, so a property adds at most one: ro.hardware
            // "goldfish" adds one, and so does any non-empty ro.serialno.
            if ((emulatorProperty.seek_value != null) && (property_value != null)
                    && (property_value.contains(emulatorProperty.seek_value))) {
                found_props++;
            }
        }
        // Five or more hits out of the sixteen listed properties counts as a match.
        return found_props >= MIN_PROPERTIES_THRESHOLD;
    }


    private boolean checkSystemPackages(Context context) {
        PackageManager pm = context.getPackageManager();

        for (String packageName : emulatorSystemPackageMap) {
            // Returns on the first package reported as an installed system package.
            if (PackageUtils.isSystemPackageInstalled(pm, packageName)) {
                return true;
            }
        }
        return false;
    }

    // Признак эмулятора: SMS поддерживаются, но нет приложения SMS по умолчанию,
    // и звонки поддерживаются, но нет системного приложения для набора номера
    private Boolean checkTelephony(Context context) {
        boolean deviceInfoEmulator = false;
        boolean noSystemDialer = false;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PackageManager pm = context.getPackageManager();

        int phoneType = tm.getPhoneType();

        // With no phone radio neither flag is set, so the method returns false.
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // This part needs API 21, where the default SMS package lookup exists.
                if (tm.isSmsCapable() && Telephony.Sms.getDefaultSmsPackage(context) == null) {
                    deviceInfoEmulator = true;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (tm.isVoiceCapable()) {
                    Intent dialIntent = new Intent();
                    dialIntent.setAction(Intent.ACTION_DIAL);
                    // Every activity that handles ACTION_DIAL is listed, not only the default one.
                    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(dialIntent, 0);
                    if (list == null || list.isEmpty()) {
                        noSystemDialer = true;
                    } else {
                        BitSet systemPackageFlags = new BitSet(list.size());
                        // All bits start set, then each is overwritten with the real system flag
                        // for that handler.
                        systemPackageFlags.set(0, list.size());
                        for (int i = 0; i < list.size(); i++) {
                            boolean isSystemPackage = PackageUtils.isSystemPackage(pm, list.get(i).activityInfo.applicationInfo.packageName);
                            systemPackageFlags.set(i, isSystemPackage);
                        }
                        // No set bits means no dialer belongs to a system package: two handlers,
                        // both non-system, give cardinality 0.
                        if (systemPackageFlags.cardinality() == 0) {
                            noSystemDialer = true;
                        }
                    }
                }
            }
        }

        // Both signs are needed; either alone yields false.
        return deviceInfoEmulator && noSystemDialer;
    }

    private String getProp(Context context, String property) {
        String property_value = null;
        try {
            ClassLoader cl = context.getClassLoader();
            // SystemProperties is not in the public SDK, so it is loaded and called by reflection.
            Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");
            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);
            Object[] params = new Object[1];
            params[0] = property;
            // get is static, so the receiver passed to invoke is ignored and only the name
            // parameter matters.
            property_value = (String) get.invoke(SystemProperties, params);
        } catch (Exception exception) {
        }
        // Any reflection failure leaves null, which the property count treats as absent.
        return property_value;
    }

    /**
     * @return true if both brand and device start with "generic"
     */
    private boolean isEmulatorByBrandAndDevice() {
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
    }

    /**
     * @return true if the build product is a known emulator product
     */
    private boolean isEmulatorByBuildProduct() {
        return emulatorBuildProductMap.contains(Build.PRODUCT);
    }

    /**
     * @return true if the device is a Generic Android Device
     */
    private boolean isEmulatorByFingerprint() {
        String fingerprint = Build.FINGERPRINT;
        return fingerprint.contains("generic") || fingerprint.startsWith("unknown");

    }

    /**
     * @return true if the hardware is a known emulator board
     */
    @TargetApi(value = Build.VERSION_CODES.FROYO)
    private boolean isEmulatorByHardware() {
        // Build.HARDWARE needs API 8; older versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            String hardware = Build.HARDWARE;
            return (hardware.equals("goldfish") || hardware.equals("vbox86") || hardware.contains("ranchu"));
        }
        return false;
    }

    /**
     * @return true if the build manufacturer contains Genymotion
     */
    private boolean isEmulatorByManufacturer() {
        return Build.MANUFACTURER.contains("Genymotion");
    }

    /**
     * @return true if the build model is a known emulator model
     */
    private boolean isEmulatorByModel() {
        String model = Build.MODEL;
        return model.contains("google_sdk") || model.toLowerCase().contains("droid4x") || model.contains("Emulator") || model.contains("Android SDK built for x86");
    }

    /**
     * @return true if the device is a Nox emulator
     */
    private boolean isEmulatorByNox() {
        // Each field is lowercased first, so "NOX" and "Nox" both match.
        return Build.BOARD.toLowerCase().contains("nox") || Build.BOOTLOADER.toLowerCase().contains("nox") || Build.HARDWARE.toLowerCase().contains("nox")
                || Build.PRODUCT.toLowerCase().contains("nox") || Build.SERIAL.toLowerCase().contains("nox");
    }

    public EmulatorDetection(Context context) {
        // Each check runs once here; later calls to isEmulator reuse these stored answers.
        emulator = new ArrayList<>(11);
        // The fingerprint check is added first and ends up in bit 11, value 2048.
        emulator.add(isEmulatorByFingerprint());
        emulator.add(isEmulatorByBuildProduct());
        emulator.add(isEmulatorByHardware());
        emulator.add(isEmulatorByModel());
        emulator.add(isEmulatorByManufacturer());
        emulator.add(isEmulatorByBrandAndDevice());
        emulator.add(isEmulatorByNox());
        emulator.add(checkAdvanced(context));
        emulator.add(checkPackageName(context));
        emulator.add(checkSystemPackages(context));
        emulator.add(checkCertSigning(context));
        // The telephony check is added last and ends up in bit 0, value 1.
        emulator.add(checkTelephony(context));
    }


    public int isEmulator() {
        int result = 0;
        // Twelve results give a value from 0 to 4095: only fingerprint and telephony true gives
        // 2048 + 1 = 2049.
        for (Boolean value : emulator) {
            // Битовая маска: первая проверка попадает в старший разряд
            result = (result << 1) + (value ? 1 : 0);
        }
        // Zero means no check fired.
        return result;
    }
}

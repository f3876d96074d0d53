/*
 * Holds the process-wide SDK state and drives its setup and teardown. init stores the context,
 * publishes this object as the static instance, creates the managers, crypto store and time sync,
 * and schedules lifecycle registration on the main thread. It then runs the root and high-risk-app
 * checks, which send events per user. Once registered, foreground and background transitions call
 * resume and pause, which hand timestamps to HandleHelper and DeviceInfo. resetState, reached
 * directly or through removeAllUsers, frees key handles and clears the static instances, so
 * getInstance returns null until init runs again.
 */
package app.crypto;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.errors.PcNetError;
import app.errors.EventListener;
import app.errors.PcError;
import app.lifecycle.AppLifecycleObserver;
import tech.paycon.sdk.v5.RootDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkManager implements AppLifecycleObserver {

    /**
     * Null until init assigns it and again after resetState; runOnMainThread and
     * RsaKeyStoreCipher.getInstance read it through this static.
     */
    public static SdkManager instance;

    public boolean initialized;
    /**
     * Set only by resetState; init does not touch it.
     */
    public boolean terminated;
    public boolean apiVersionFixed;
    public Context context;
    public Map<String, String> riskAppsCache;

    /**
     * Written by pause and resume, read through isPaused.
     */
    public boolean paused = false;
    public boolean lifecycleObserverAttached = false;

    // Packages that are OK but require dangerous permissions
    public final List<String> spyAppsWhitelist = new ArrayList<String>() {{
        // Exempts a package only from the permission test in getSpyApps; an entry that also
        // appears in highRiskPackages would still be reported.
        add("com.sec.android.easyMover");
        add("com.google.android.apps.nbu.files");
        add("com.kaspersky.kes");
        add("com.kms.free");
        add("com.huawei.appmarket");
        add("com.huawei.hwid");
    }};

    // Packages that are always reported as high risk
    public final List<String> highRiskPackages = new ArrayList<String>() {{
        // Matched by exact package name in getSpyApps, whatever permissions the package requests.
        add("com.teamviewer.quicksupport.market");
        add("com.teamviewer.host.market");
        add("com.teamviewer.pilot");
    }};

    public enum PcSection {
        PCUser,
        PCTransaction,
        PCRestoreRequisites,
        PCLogin,
        PCeKYC,
        None
    }

    /**
     * Runs inline on the caller's thread when there is no instance, no context or no completed
     * init. Otherwise it posts only when called off the main thread, in which case the runnable
     * runs later and this method returns before it does.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (instance == null || instance.context == null || !instance.isActive()) {
            runnable.run();
            return;
        }
        Looper mainLooper = instance.context.getMainLooper();
        if (mainLooper != null && mainLooper.getThread() != null && !mainLooper.getThread().equals(Thread.currentThread())) {
            PcLogger.debug("DALREMEX-SDK", "Posting callback execution to a main thread");
            new Handler(instance.context.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }

    public SdkManager() {
    }

    /**
     * Adding an observer to the process lifecycle has to happen on the main thread, which is why
     * init posts this call rather than making it directly.
     */
    private void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static String getVersion() {
        return "6.0.349";
    }

    public static PcSection detectMessageType(String message) {
        return PcSyncHelper.detectMessageType(message);
    }

    public static SdkManager getInstance() {
        return instance;
    }

    /**
     * Called by the lifecycle library through the annotation once the observer is registered;
     * ON_START of the process lifecycle marks the app entering the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void startApp() {
        PcLogger.info("Lifecycle", "App in foreground");
        resume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void stopApp() {
        PcLogger.info("Lifecycle", "App in background");
        pause();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Bitwise test: any flags value with the FLAG_SYSTEM bit set gives a nonzero AND and therefore
     * true.
     */
    public final boolean isSystemApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Check SDK state.
     *
     * @return Returns true if SDK has been {@link SdkManager#initialized}.
     */
    public boolean isActive() {
        return initialized;
    }

    /**
     * Only Error subclasses are caught and turned into false; an Exception thrown by checkRoot
     * propagates to the caller, which is init.
     */
    public boolean hasRootAccess() {
        PcLogger.info("DALREMEX-SDK", "   --- checkRoot started");

        final RootDetector rootDetector = new RootDetector(context);
        rootDetector.setLoggingEnabled(PcLogger.enabled);

        try {
            return rootDetector.checkRoot();
        } catch (Error e) {
            PcLogger.errorWithThrowable("DALREMEX-SDK", "Caught exception while checking root", e);
        }
        return false;
    }

    /**
     * Remove temporary .tbd files from the cache directory.
     */
    public void clearCache() {
        // list() returns null when the directory cannot be read; an empty directory gives an empty
        // array and the loop does nothing.
        String[] fileNames = context.getCacheDir().list();
        if (fileNames == null) {
            PcLogger.info("DALREMEX-SDK", "No files in cache dir");
            return;
        }
        for (String fileName : fileNames) {
            PcLogger.info("DALREMEX-SDK", "File in cache: " + fileName);
            // Only top-level names ending in .tbd are removed, and the boolean result of delete is
            // logged rather than checked.
            if (fileName.endsWith(".tbd")) {
                PcLogger.info("DALREMEX-SDK", "Deleted: " + new File(context.getCacheDir(), fileName).delete());
            }
        }
    }

    public void pause() {
        PcLogger.info("DALREMEX-SDK", "pause...");
        paused = true;

        // resetTimestamps and setSessionStart get one shared timestamp, so both record the same moment.
        long now = System.currentTimeMillis();
        HandleHelper.resetTimestamps(now);
        // Location updates are stopped here, and resume does not restart them.
        DeviceInfo.getInstance().stopLocationUpdates();
        DeviceInfo.getInstance().setSessionStart(now);

    }

    public void resume() {
        PcLogger.info("DALREMEX-SDK", "   --- resuming...");
        paused = false;

        // One reading of the clock feeds both stale-handle removal and the session expiry check,
        // so both judge against the same moment.
        long currentTime = System.currentTimeMillis();
        HandleHelper.removeStale(currentTime);
        DeviceInfo.getInstance().refreshSessionIfExpired(currentTime);

    }

    public Context getContext() {
        return context;
    }

    /**
     * A package is reported if it requests both PACKAGE_USAGE_STATS and SYSTEM_ALERT_WINDOW, is
     * not whitelisted, is not a system app and is not this app. For example, a user-installed app
     * asking for both is reported under its label, while one asking only for SYSTEM_ALERT_WINDOW
     * is skipped unless listed in highRiskPackages. Keys are package names, so a package matching
     * both rules appears once.
     */
    public HashMap<String, String> getSpyApps() {
        PcLogger.info("DALREMEX-SDK", "   --- getSpyAppsList started");

        HashMap<String, String> result = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        // GET_PERMISSIONS is what fills requestedPermissions; without it every package would skip
        // the permission test.
        List<PackageInfo> infos = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);

        for (PackageInfo pi : infos) {
            if (pi == null) {
                continue;
            }
            if (pi.requestedPermissions != null) {
                // This continue also skips the high-risk check, so the host app is never reported.
                if (pi.packageName.equals(context.getPackageName())) {
                    continue;
                }
                List<String> permissions = Arrays.asList(pi.requestedPermissions);
                if (permissions.contains(Manifest.permission.PACKAGE_USAGE_STATS)
                        && permissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
                        && !spyAppsWhitelist.contains(pi.packageName)
                        && !isSystemApp(pi)) {
                    String applicationName = packageManager.getApplicationLabel(pi.applicationInfo).toString();
                    result.put(pi.packageName, applicationName);
                    PcLogger.info("DALREMEX-SDK", "getSpyAppsList():package = " + pi.packageName + ", applicationName = " + applicationName);
                }

            }
            // Add high risk packages that don't have required permissions
            if (highRiskPackages.contains(pi.packageName)) {
                String applicationName = packageManager.getApplicationLabel(pi.applicationInfo).toString();
                result.put(pi.packageName, applicationName);
                PcLogger.info("DALREMEX-SDK", "getSpyAppsList():package = " + pi.packageName + ", applicationName = " + applicationName);
            }
        }

        PcLogger.info("DALREMEX-SDK", "   --- getSpyAppsList finished");

        return result;
    }

    public void init(Context context) {
        PcLogger.info("DALREMEX-SDK", "   --- init started");

        // The context and static instance are set before the managers are constructed. The
        // TimeCorrector is stored in PcSyncHelper.timeSource before SyncRunner starts with it.
        this.context = context;
        instance = this;
        new InteractionManager(context);
        new StorageManager(context);
        new DeviceInfo();
        new Interactor(context);
        CryptoStoreProvider.initStore(context);
        PcSyncHelper.timeSource = new TimeCorrector(context);
        new SyncRunner(PcSyncHelper.timeSource).start(PcSyncHelper.syncListener);

        // initialized becomes true only after every constructor above has returned; an exception
        // before this point leaves isActive false, and runOnMainThread then runs callbacks inline.
        initialized = true;
        // Resetting this here means setApiVersionFixed only has lasting effect when called after
        // init.
        apiVersionFixed = false;

        lifecycleObserverAttached = false;
        riskAppsCache = null;

        // Registration runs later on the main thread, so no lifecycle callback reaches pause or
        // resume while init is still executing.
        new Handler(context.getMainLooper()).post(this::registerLifecycleObserver);

        PcLogger.info("DALREMEX-SDK", "Checking root access on the device");
        // The root and high-risk-app checks run synchronously on the thread that called init.
        // Events go only to users whose flag bit 1 (events) is set, and send failures are only
        // logged.
        if (hasRootAccess()) {
            PcLogger.warn("DALREMEX-SDK", "Root access is detected");
            final List<PCUser> userList = PCUsersManager.getUsers();
            if (userList.size() > 0) {
                PcLogger.info("DALREMEX-SDK", "Storage is not empty, trying to send event RootDetected for each key");
                for (final PCUser user : userList) {
                    if (user.hasFlagBit1()) {
                        InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.EventType.RootDetected), new EventListener() {
                            @Override
                            public void onSuccess() {
                                PcLogger.info("DALREMEX-SDK", "Event about the root access for user " + user.userId + " was registered");
                            }

                            @Override
                            public void onError(PcError e, PcNetError a) {
                                // Prefers the PcError description and uses the network error's
                                // description when e is null.
                                PcLogger.warn("DALREMEX-SDK", "Could not send event about the root access for user " + user.userId + ": " + (e != null ? e.getDescription() : a.getDescription()));
                            }
                        });
                    }
                }
            }
        }
        PcLogger.info("DALREMEX-SDK", "Checking high risk apps on the device");
        // The same map object is passed into the event for every user.
        HashMap<String, String> riskAppsList = getSpyApps();
        if (!riskAppsList.isEmpty()) {
            PcLogger.warn("DALREMEX-SDK", "High risk apps were found on the device");
            final List<PCUser> userList = PCUsersManager.getUsers();
            if (userList.size() > 0) {
                PcLogger.info("DALREMEX-SDK", "Storage is not empty, trying to send event HighRiskAppsDetected for each key");
                for (final PCUser user : userList) {
                    if (user.hasFlagBit1()) {
                        InteractionManager.getInstance().sendEvent(user, new PCEvent(PCEvent.EventType.HighRiskAppsDetected, riskAppsList), new EventListener() {
                            @Override
                            public void onSuccess() {
                                PcLogger.info("DALREMEX-SDK", "Event about detection of high risk apps for user " + user.userId + " was registered");
                            }

                            @Override
                            public void onError(PcError e, PcNetError a) {
                                PcLogger.warn("DALREMEX-SDK", "Could not send event about high risk apps for user " + user.userId + ": " + (e != null ? e.getDescription() : a.getDescription()));
                            }
                        });
                    }
                }
            }

        }

        PcLogger.info("DALREMEX-SDK", "   --- init finished");
    }

    /**
     * Users are freed and reset first, and the crypto store key is deleted using the context
     * before resetState clears that context; reversing the last two steps would pass a null
     * context to deleteKey.
     */
    public void removeAllUsers() {
        PcLogger.info("DALREMEX-SDK", "Removing all users");
        List<PCUser> users = PCUsersManager.getUsers();
        for (PCUser user : users) {
            user.free();
            PcLogger.info("DALREMEX-SDK", "Deleted user " + user.getUserId() + ": " + PCUsersManager.resetUser(user));
        }
        PcLogger.info("DALREMEX-SDK", "Deleted encryption key: " + CryptoStoreProvider.deleteKey(context));
        resetState();
    }

    public void resetState() {
        PcLogger.info("DALREMEX-SDK", "   --- resetting state...");
        // initialized is not cleared on this object; with instance null, however, runOnMainThread
        // runs everything inline.
        PCUsersManager.freeAllKeyHandles();
        terminated = true;
        // Clears the context through the static instance, which is this object when init set it.
        instance.context = null;
        InteractionManager.instance = null;
        StorageManager.onlyInstance = null;
        DeviceInfo.instance = null;
        Interactor.instance = null;
        instance = null;
    }

    public void setApiVersionFixed(boolean isFixed) {
        PcLogger.info("DALREMEX-SDK", "API version is fixed: " + isFixed);
        this.apiVersionFixed = isFixed;
    }

    /**
     * Only forwards to PcLogger; no level is stored here.
     */
    public void setLogLevel(int logLevel) {
        PcLogger.setLevel(logLevel);
    }
}

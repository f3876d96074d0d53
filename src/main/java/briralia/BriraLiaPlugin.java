/*
 * Bridges a Flutter method channel named smart_fraud to the MobileSDK singleton: a getFingerprint
 * call replies with whatever collectInfo returns for the current activity. The engine callbacks
 * create the channels and install this object as the handler. The activity callbacks record the
 * attached activity and its binding and register this object for permission results. Every
 * incoming call, whatever its method name, first runs the runtime permission check, which can only
 * prompt while an activity is attached.
 */
package briralia;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import ru.pelnera.MobileSDK;

public class BriraLiaPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.RequestPermissionsResultListener {
    /**
     * Set in onAttachedToActivity and cleared in onDetachedFromActivity, so it is null outside
     * that window.
     */
    public Activity activity;
    public Context appContext;
    public MethodChannel fraudChannel;
    public MethodChannel permissionChannel;
    public ActivityPluginBinding activityBinding;

    @Override // FlutterPlugin
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.appContext = binding.getApplicationContext();
        this.fraudChannel = new MethodChannel(binding.getBinaryMessenger(), "smart_fraud");
        this.permissionChannel = new MethodChannel(binding.getBinaryMessenger(), "permission_queue");
        this.fraudChannel.setMethodCallHandler(this);
    }

    @Override // FlutterPlugin
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.fraudChannel.setMethodCallHandler(null);
    }

    @Override // MethodChannel.MethodCallHandler
    public void onMethodCall(MethodCall call, MethodChannel.Result reply) {
        // Log message is built but never written out
        new StringBuilder().append("method name ").append(call.method);
        // The boolean result is not consulted: the reply below is sent whether or not permissions
        // are granted, and even an unknown method can trigger a prompt.
        checkAndRequestPermissions();
        if (call.method.equals("getFingerprint")) {
            // activity is null while none is attached (collectInfo then gives null).
            reply.success(MobileSDK.getInstance().collectInfo(this.activity));
        } else {
            reply.notImplemented();
        }
    }

    @Override // ActivityAware
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        this.activityBinding = binding;
        binding.addRequestPermissionsResultListener(this);
    }

    @Override // ActivityAware
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is a full detach followed by a reattach that re-runs the attach
        // path, so the listener moves to the new binding.
        onDetachedFromActivity();
    }

    @Override // ActivityAware
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override // ActivityAware
    public void onDetachedFromActivity() {
        // Assumes an earlier attach set activityBinding; unregistering first stops the old binding
        // from calling back into this plugin.
        this.activityBinding.removeRequestPermissionsResultListener(this);
        this.activityBinding = null;
        this.activity = null;
    }

    // Returns true when every required permission is granted, otherwise requests them through
    // the activity; with no activity attached, returns false and requests nothing
    public final boolean checkAndRequestPermissions() {
        // Below API 23 permissions are granted at install time, so there is nothing to check or
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (this.activity == null) {
            return false;
        }
        // The last entry depends on the API level: up to API 30 it is BLUETOOTH, from API 31
        // BLUETOOTH_CONNECT.
        String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.READ_SMS", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS", Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ? "android.permission.BLUETOOTH" : "android.permission.BLUETOOTH_CONNECT"};
        if (hasAllPermissions(permissions)) {
            return true;
        }
        // The request is asynchronous, so false here only means a prompt was started; the outcome
        // arrives later.
        ActivityCompat.requestPermissions(this.activity, permissions, 1000);
        return false;
    }

    /**
     * Stops at the first permission not granted, and an empty array gives true; activity is read
     * without a null check, so callers must guard it as checkAndRequestPermissions does.
     */
    public final boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override // PluginRegistry.RequestPermissionsResultListener
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }
}

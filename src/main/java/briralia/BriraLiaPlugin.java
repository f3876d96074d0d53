package briralia;

import activitycompat.ActivityPermissions;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import bridge.Channel;
import bridge.ChannelCall;
import bridge.Registry;

import contextcompat.ContextPermissions;

import engine.EnginePlugin;

import lifecycle.ActivityBinding;
import lifecycle.ActivityObserver;

import ru.pelnera.MobileSDK;

/**
 * Serves the "smart_fraud" channel. permissionChannel is created but never gets a handler.
 */
public class BriraLiaPlugin implements EnginePlugin, Channel.CallHandler, ActivityObserver, Registry.PermissionResultHandler {
    public Activity activity;
    public Context appContext;
    public Channel fraudChannel;
    public Channel permissionChannel;

    @Override // EnginePlugin
    public void onAttachedToEngine(EnginePlugin.EngineBinding binding) {
        this.appContext = binding.getAppContext();
        this.fraudChannel = new Channel(binding.getMessenger(), "smart_fraud");
        this.permissionChannel = new Channel(binding.getMessenger(), "permission_queue");
        this.fraudChannel.setCallHandler(this);
    }

    @Override // EnginePlugin
    public void onDetachedFromEngine(EnginePlugin.EngineBinding binding) {
        // Only fraudChannel's handler is cleared here.
        this.fraudChannel.setCallHandler(null);
    }

    @Override // Channel.CallHandler
    public void onMethodCall(ChannelCall call, Channel.Reply reply) {
        // Log message is built but never written out
        new StringBuilder().append("method name ").append(call.methodName);
        // Runs for every method name. Its result is ignored, so getFingerprint replies without
        // waiting for any grant.
        checkAndRequestPermissions();
        if (call.methodName.equals("getFingerprint")) {
            // activity stays null until onAttachedToActivity. Other method names get no reply.
            reply.send(MobileSDK.getInstance().collectInfo(this.activity));
        }
    }

    @Override // ActivityObserver
    public void onAttachedToActivity(ActivityBinding binding) {
        this.activity = binding.getActivity();
        binding.addPermissionResultHandler(this);
    }

    @Override // ActivityObserver
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override // ActivityObserver
    public void onReattachedToActivityForConfigChanges(ActivityBinding binding) {
    }

    @Override // ActivityObserver
    public void onDetachedFromActivity() {
    }

    // Returns true when every required permission is granted, otherwise requests them
    public final boolean checkAndRequestPermissions() {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        // API 30 and below use BLUETOOTH. From 31 on, BLUETOOTH_CONNECT is used instead.
        String[] strArr = {"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.READ_SMS", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS", Build.VERSION.SDK_INT <= 30 ? "android.permission.BLUETOOTH" : "android.permission.BLUETOOTH_CONNECT"};
        if (hasAllPermissions(strArr)) {
            return true;
        }
        ActivityPermissions.requestPermissions(this.activity, strArr, 1000);
        return false;
    }

    public final boolean hasAllPermissions(String[] strArr) {
        for (String str : strArr) {
            // Any non-zero result means not granted. The check stops at the first missing
            // permission.
            if (ContextPermissions.checkPermission(this.activity, str) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override // Registry.PermissionResultHandler
    public boolean onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
        // Never consumes a result, so other handlers still receive it.
        return false;
    }
}

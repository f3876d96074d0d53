/*
 * Runs this library's channel handlers in a JVM under Robolectric, so they can be called the way a
 * Flutter app calls them, both from tests and from a script of calls. start registers a content
 * provider, a key store provider and an HTTP handler, builds an Activity, then attaches both
 * plug-ins through a binding whose registerer fills channels. call looks up the handler by channel
 * name, invokes it, and idles the main looper until the Reply gets a kind or the timeout passes.
 * Tests use start and dalremex; main runs run as a JUnit test, which reads the file named by the
 * host.calls property.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import briralia.BriraLiaPlugin;
import dalremex.bridge.SdkPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import keystore.AndroidKeyStoreProvider;
import ru.pelnera.providers.KeyValueContentProvider;

/**
 * The example host: it plays the Flutter engine's part for this library's plug-ins, under
 * Robolectric. It builds an Activity, attaches the plug-ins, then reads lines
 * "channel method {json arguments}" from the file named on its command line, delivers each as a
 * MethodCall on the main thread, waits for the reply and prints it.
 * Run: mvn -q test-compile exec:exec@host -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Upper bound on the wait for a reply. A handler that answers from another thread or from a
     * posted task gets this long before the reply reads "no reply".
     */
    static final long REPLY_TIMEOUT_MS = 15000;

    /**
     * Filled only by the registerer lambda in start and keyed by channel name; call reads it.
     */
    public final Map<String, MethodChannel.MethodCallHandler> channels = new HashMap<>();
    /**
     * Listeners the plug-ins register through activityBinding; nothing in this class invokes them.
     */
    public final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new ArrayList<>();
    public Activity activity;
    public BriraLiaPlugin fraud;
    public ActivityPluginBinding activityBinding;
    /**
     * Static because the URL handler factory can be set only once per JVM, while a new host is
     * created for each test.
     */
    static boolean httpHandlerSet;

    public static void main(String[] args) {
        // Passes the file name to run through a system property, since JUnit creates the instance
        // itself; with no argument this throws.
        System.setProperty("host.calls", args[0]);
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment that
        // run needs.
        org.junit.runner.Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The exit status is 0 only when run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Builds the Activity and attaches the plug-ins, as the engine does. */
    public ExampleHost start() {
        // A device creates the app's content providers when its process starts; Robolectric
        // does so on first use, too late for the provider that remembers its own authority.
        Robolectric.setupContentProvider(KeyValueContentProvider.class);
        // Registered before any plug-in is attached, so it is in place before any plug-in call can
        // need it.
        AndroidKeyStoreProvider.register();
        // A device's HttpURLConnection is Android's own (the JDK's refuses PATCH and a POST
        // without doOutput); the factory can be set once per JVM.
        if (!httpHandlerSet) {
            // The flag is set before the attempt, so a later host never tries again, even when the
            // attempt threw.
            httpHandlerSet = true;
            try {
                // Only the http protocol gets Android's handler; returning null leaves every other
                // protocol to the JDK's default.
                URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
            } catch (Error setByAnotherSandbox) {
            }
        }
        // setup() takes the Activity through create, start and resume, so the plug-ins see a live
        // Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument receives each channel registration a plug-in makes.
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                activity.getApplicationContext(), (name, handler) -> {
                    // A null handler unregisters the channel, and call then reports no handler on
                    // it.
                    if (handler == null) channels.remove(name); else channels.put(name, handler);
                });
        // getActivity reads the field each time, so after recreateActivity the same binding hands
        // out the new Activity.
        activityBinding = new ActivityPluginBinding() {
            public Activity getActivity() { return activity; }
            public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) { permissionListeners.add(l); }
            public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) { permissionListeners.remove(l); }
        };
        // Attached to the engine before the activity, in that order; it is kept in fraud so
        // recreateActivity can detach and reattach it.
        fraud = new BriraLiaPlugin();
        fraud.onAttachedToEngine(binding);
        fraud.onAttachedToActivity(activityBinding);
        // SdkPlugin is attached only to the engine, so it never receives activity callbacks here.
        new SdkPlugin().onAttachedToEngine(binding);
        // Returns the host itself, so new ExampleHost().start() can be assigned in one expression.
        return this;
    }

    /** A configuration change (a rotation), as the engine goes through it: the Activity is recreated. */
    public void recreateActivity() {
        // Only fraud goes through the config-change detach and reattach; SdkPlugin keeps its
        // engine attachment unchanged.
        fraud.onDetachedFromActivityForConfigChanges();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reattaches with the same binding, whose getActivity now returns the Activity just built.
        fraud.onReattachedToActivityForConfigChanges(activityBinding);
    }

    /** Delivers one call and waits for its reply, idling the main looper. */
    public Reply call(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = channels.get(channel);
        if (handler == null) {
            // A missing channel is reported through kind alone, with no value, code or message
            // set.
            reply.kind = "no handler on channel " + channel;
            return reply;
        }
        // The handler may answer at once or later, either from a worker thread or from a task
        // posted to the main looper.
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        // kind is volatile and set last in Reply, so once this thread sees it non-null it also
        // sees the value or error fields. Idling runs the posted main-thread tasks, which is how
        // answers delivered on the main looper arrive.
        while (reply.kind == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A call that never answered within the timeout reads "no reply" rather than null.
        if (reply.kind == null) reply.kind = "no reply";
        return reply;
    }

    /** A call on channel "dalremex" whose arguments are the given keys and values. */
    public Reply dalremex(String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments go in as key, value pairs. An odd count throws on the missing value, a
        // non-String key throws on the cast, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return call("dalremex", method, arguments);
    }

    @Test
    public void run() throws Exception {
        start();
        // Needs the host.calls property that main sets.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
            // Blank lines and lines starting with # are skipped.
            if (line.isBlank() || line.startsWith("#")) continue;
            // Splitting into at most three parts keeps any spaces inside the JSON arguments; a
            // line with only one word has no method and throws.
            String[] parts = line.trim().split("\\s+", 3);
            // With no third part the call gets null arguments, as a method call without arguments
            // would.
            Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
            System.out.println("> " + line.trim());
            // The reply prints through Reply.toString.
            System.out.println("< " + call(parts[0], parts[1], arguments));
        }
        // The app keeps running a moment longer, so work the last calls started (such as a
        // deleted key's event) can finish.
        for (int i = 0; i < 200; i++) {
            // Each round runs the tasks already posted to the main looper, then gives other
            // threads 10 ms, for at least two seconds in all.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** JSON arguments as the engine's codec decodes them: maps, lists and plain values. */
    public static Object toJava(Object json) throws Exception {
        // Converts recursively, so nested objects and arrays become nested maps and lists.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; numbers, strings and booleans pass through as the
        // JSON parser created them.
        return json == JSONObject.NULL ? null : json;
    }

    /** One call's reply: success and its value, an error, not implemented, or none. */
    public static class Reply implements MethodChannel.Result {
        /**
         * Volatile and written last in success and error, so call's polling thread sees the other
         * fields once it sees kind.
         */
        public volatile String kind;
        public Object value;
        public String code;
        public String message;
        public Object details;

        /**
         * value is assigned before kind, for the reason given on kind.
         */
        public void success(Object result) { value = result; kind = "success"; }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode; message = errorMessage; details = errorDetails; kind = "error";
        }

        /**
         * Sets only kind; value and the error fields stay null.
         */
        public void notImplemented() { kind = "not implemented"; }

        @Override
        public String toString() {
            // This is the format run prints: a success with its value, or an error with its code,
            // message and details; any other kind prints as it is.
            if ("success".equals(kind)) return "success: " + value;
            if ("error".equals(kind)) return "error: code=" + code + ", message=" + message + ", details=" + details;
            return kind;
        }
    }
}

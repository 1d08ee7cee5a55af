package app.seldefen.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Starts MainActivity on Robolectric's phone and talks to its bridge as the app's page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.NoServiceWorkers.class, AppTest.RecordingWebView.class})
public abstract class AppTest {

    // Every answer to the page is this prefix, one JSON object and a closing parenthesis;
    // answers() strips both ends.
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    protected MainActivity activity;
    /** The public Download/Seldefen folder, as ApkDownloader sees it. */
    protected File seldefenDir;
    /** Static: a download watcher of an earlier test may still answer its own listeners. */
    private static int lastCallbackId;

    @Before
    public void startApp() {
        // Gives the bridge a WebView package and version to read at startup, which Robolectric's
        // phone does not have.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Points the public folders into this test's own external storage, so Download/Seldefen
        // starts empty in every test.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the roots it found in a static cache, and each test has external storage of its own
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        seldefenDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Seldefen");
        // The list is static and outlives the previous test, so it is cleared before the new
        // activity evaluates its first script.
        RecordingWebView.scripts.clear();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Writes a file of that size into the public Download/Seldefen folder, as a download would. */
    protected File writeDownload(String fileName, int size) throws Exception {
        File file = new File(seldefenDir, fileName);
        seldefenDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** The next activity that the app started, or null. */
    protected Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the phone's permission dialog "allow" and returns the permissions that it asked for. */
    protected Set<String> allowRequestedPermissions() {
        // This is null if nothing asked for a permission, and the next line then throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // PERMISSION_GRANTED is 0
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        settle();
        return Set.of(asked.requestedPermissions);
    }

    /** Posts a call of the plugin as the page posts it, lets it run and returns its callback id. */
    protected String post(String method, String options) {
        // Pre-increment, so ids run cb1, cb2 and so on, and never repeat within a run.
        String callbackId = "cb" + ++lastCallbackId;
        // The bridge's JavaScript interface is the object the page posts through; its messages are
        // built by hand below.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // The method and options are pasted in unescaped, so options must already be valid JSON.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"ApkDownloader\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return callbackId;
    }

    /** Lets the bridge's plugin thread finish its work and delivers to the page what it sent. */
    protected void settle() {
        // Plugin calls run on the "CapacitorPlugins" thread. It is idled first so that what it
        // posts to the main looper is already queued when the main looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the page got for a callback id, oldest first: the data of each window.Capacitor.fromNative. */
    protected List<JSONObject> answers(String callbackId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            if (script.startsWith(FROM_NATIVE)) {
                // The JSON is assumed to end one character before the script ends, at the closing
                // parenthesis.
                JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                if (answer.getString("callbackId").equals(callbackId)) {
                    found.add(answer);
                }
            }
        }
        return found;
    }

    /** Calls a method as the page does, expects it resolved and returns its data. */
    protected JSONObject resolved(String method, String options) throws JSONException {
        JSONObject answer = answer(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // Null when the answer has no data.
        return answer.optJSONObject("data");
    }

    /** Calls a method as the page does, expects it rejected and returns the message. */
    protected String rejected(String method, String options) throws JSONException {
        JSONObject answer = answer(method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private JSONObject answer(String method, String options) throws JSONException {
        List<JSONObject> answers = answers(post(method, options));
        // Exactly one answer: a call that answers twice, or not at all, fails here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** Test-side stand-in: Robolectric's phone has no WebView provider to give a ServiceWorkerController. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** Test-side shim: keeps every script that the app evaluates in its WebView, where ShadowWebView keeps the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Copy-on-write, so answers() can iterate while scripts are added; static, so tests read
         * it without the shadow instance.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}

package com.sellano.nav;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sellano.nav.recording.RecorderService;
import com.sellano.nav.recording.TrackDatabase;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and talks to its bridge as the web layer does. */
public final class Harness {
    public static MainActivity activity;

    /** The device's WebView provider is missing under Robolectric: its service worker controller does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Drops the database singleton of an earlier test, whose files Robolectric has removed. */
    public static void freshDatabase() throws Exception {
        Field field = TrackDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        field.set(null, null);
    }

    public static MainActivity launch() throws Exception {
        freshDatabase();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Posts a call as the web layer's JS does and returns its callback id. */
    public static String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = UUID.randomUUID().toString();
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", plugin)
            .put("methodName", method).put("options", options).put("type", "message");
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the window.Capacitor.fromNative reply to a call: success, data or error. */
    public static JSONObject reply(String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            settle();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix) && script.contains(callbackId)) {
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
        }
        throw new AssertionError("no reply to " + callbackId);
    }

    public static JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return reply(post(plugin, method, options));
    }

    public static JSONObject data(String plugin, String method, JSONObject options) throws Exception {
        JSONObject reply = call(plugin, method, options);
        if (!reply.getBoolean("success")) throw new AssertionError(reply.toString());
        return reply.optJSONObject("data");
    }

    /** Runs what is queued on every looper: the main one, Capacitor's plugin thread and the service's worker. */
    public static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) shadowOf(looper).idle();
        }
    }

    /** Starts the service as Android would for the next intent that the app started, waiting up to 5 s for it. */
    public static ServiceController<RecorderService> startService() throws Exception {
        for (long deadline = System.currentTimeMillis() + 5000; System.currentTimeMillis() < deadline; Thread.sleep(10)) {
            settle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) return drive(Robolectric.buildService(RecorderService.class, intent).create(), intent);
        }
        throw new AssertionError("no service started");
    }

    /** Hands an intent (null for a sticky restart) to a running service and lets its worker finish. */
    public static ServiceController<RecorderService> drive(ServiceController<RecorderService> service, Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        settle();
        return service;
    }
}

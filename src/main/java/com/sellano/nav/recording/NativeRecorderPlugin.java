/*
 * Capacitor plugin that exposes GPS track recording to JavaScript. Each call either sends an
 * action intent to RecorderService or reads and writes TrackDatabase, the state the two share.
 * Calls other than observe and locationResult run in order on one background thread and resolve
 * with the work's result or reject with RECORDER_ERROR. Location permission is checked here before
 * observing or recording starts.
 */
package com.sellano.nav.recording;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NativeRecorder", permissions = @Permission(alias = "location",
    strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}))
public final class NativeRecorderPlugin extends Plugin {
    // A single thread runs every queued call in arrival order, so database reads and writes from
    // this plugin never overlap.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private TrackDatabase db() {
        return TrackDatabase.get(getContext());
    }

    // Any exception from the work, including a thrown IllegalStateException, becomes a rejection
    // with its message.
    private void execute(PluginCall call, Callable<JSObject> work) {
        io.execute(() -> {
            try {
                call.resolve(work.call());
            } catch (Exception error) {
                call.reject(error.getMessage(), "RECORDER_ERROR", error);
            }
        });
    }

    // The enabled extra is read by the service only for the power action; other actions pass
    // false.
    private void service(String action, boolean value) {
        Intent intent = new Intent(getContext(), RecorderService.class)
            .setAction(action).putExtra("enabled", value);
        // From Android O on, a background start has to use startForegroundService, and the service
        // then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(intent);
        else getContext().startService(intent);
    }

    @PluginMethod
    public void observe(PluginCall call) {
        // When permission is missing, the call is kept and continued in locationResult after the
        // user answers.
        if (getPermissionState("location") != PermissionState.GRANTED) requestPermissionForAlias("location", call, "locationResult");
        else locationResult(call);
    }

    // Runs directly when permission already exists, or as the permission callback.
    @PermissionCallback
    private void locationResult(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Precise GPS permission is required", "NOT_AUTHORIZED");
            return;
        }
        // Starting the service can throw on the main thread, for example when foreground starts
        // are not allowed, so that case is reported as GPS_UNAVAILABLE.
        try { service(RecorderService.OBSERVE, false); call.resolve(); }
        catch (RuntimeException error) { call.reject("Unable to start GPS service", "GPS_UNAVAILABLE", error); }
    }

    @PluginMethod
    public void release(PluginCall call) { execute(call, () -> { service(RecorderService.RELEASE, false); return new JSObject(); }); }

    // Start never asks for permission itself and rejects at once without it.
    @PluginMethod public void start(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Open the app and allow precise location before recording", "NOT_AUTHORIZED");
            return;
        }
        // The service sets the recording flag only after GPS updates are registered, so this loop
        // checks the shared database for that flag. Sleeping 50 ms against a 5000 ms deadline
        // allows about 100 checks.
        execute(call, () -> {
            service(RecorderService.RECORD, false);
            // Wait up to five seconds for the service to mark recording as started.
            long deadline = System.currentTimeMillis() + 5000L;
            while (!db().recording() && System.currentTimeMillis() < deadline) Thread.sleep(50L);
            // Failing to start is reported only as a timeout, because the service reports its own
            // failures through the database.
            if (!db().recording()) throw new IllegalStateException("GPS recording did not start; check precise GPS permission and provider");
            return new JSObject();
        });
    }
    // The flag is cleared before the service intent, so recording stops in the database even if
    // the service start throws.
    @PluginMethod public void stop(PluginCall call) { execute(call, () -> { db().setRecording(false); service(RecorderService.STOP, false); return new JSObject(); }); }
    @PluginMethod public void setPowerSaver(PluginCall call) { execute(call, () -> { service(RecorderService.POWER, call.getBoolean("enabled", false)); return new JSObject(); }); }
    // Missing after defaults to 0, so a call without it passes 0 to the snapshot query.
    @PluginMethod public void snapshot(PluginCall call) { execute(call, () -> JSObject.fromJSONObject(db().snapshot(call.getData().optLong("after", 0), call.getString("sessionId")))); }
    @PluginMethod public void importLegacy(PluginCall call) { execute(call, () -> { db().importLegacy(call.getArray("points", new JSArray()), call.getBoolean("finished", false)); return new JSObject(); }); }
    // Without arguments, replace uses an empty point list, the name Restored track, and begin and
    // finished both true.
    @PluginMethod public void replace(PluginCall call) { execute(call, () -> { db().replaceBatch(call.getArray("points", new JSArray()), call.getString("name", "Restored track"), call.getBoolean("begin", true), call.getBoolean("finished", true)); return new JSObject(); }); }
    @PluginMethod public void listSessions(PluginCall call) { execute(call, () -> { JSObject result = new JSObject(); result.put("sessions", db().sessions()); return result; }); }
    @PluginMethod public void selectSession(PluginCall call) { execute(call, () -> { db().select(call.getString("id")); return new JSObject(); }); }
    // Shutdown lets queued calls finish but accepts no new ones.
    @Override protected void handleOnDestroy() { io.shutdown(); super.handleOnDestroy(); }
}

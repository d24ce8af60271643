/*
 * Foreground service that turns action intents into GPS listener state and stores each fix in
 * TrackDatabase. Each start command first calls startForeground, then posts work to one
 * HandlerThread, where the action updates the observing, recording and power saver flags and
 * either stops the service or registers GPS updates again. Location callbacks run on that same
 * thread and pass fixes to the database. Any failure goes through fail, which writes the message
 * to the database and stops the service. The recording flag lives in the database, so the plugin
 * can poll it and a restarted service can resume from it.
 */
package com.sellano.nav.recording;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.sellano.nav.MainActivity;

public final class RecorderService extends Service implements LocationListener {
    public static final String OBSERVE = "observe", RECORD = "record", STOP = "stop", RELEASE = "release", POWER = "power";
    private TrackDatabase db;
    private LocationManager manager;
    private HandlerThread worker;
    private Handler handler;
    /**
     * After onCreate, these flags are read and written only inside work posted to the handler
     * thread.
     */
    private boolean observing, powerSaver;

    @Override public void onCreate() {
        super.onCreate();
        db = TrackDatabase.get(this);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        worker = new HandlerThread("native-track-recorder");
        worker.start();
        handler = new Handler(worker.getLooper());
        // The power saver setting is stored, so a service started later or restarted by the system keeps it.
        powerSaver = getSharedPreferences("recorder", MODE_PRIVATE).getBoolean("powerSaver", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("recording", "GPS recording", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground is called before any queued work, because a service started with
        // startForegroundService must reach the foreground soon. On failure the service stops and
        // returns START_NOT_STICKY, so the system does not restart it.
        try { startForeground(1201, notification()); }
        catch (RuntimeException error) { fail("Foreground service unavailable: " + error.getClass().getSimpleName()); return START_NOT_STICKY; }
        handler.post(() -> {
            try {
                // After a sticky restart the intent is null, so no action matches and observing is
                // false in the new instance. The service then keeps running only if the database
                // still says recording.
                String action = intent == null ? null : intent.getAction();
                if (OBSERVE.equals(action)) observing = true;
                if (RELEASE.equals(action)) observing = false;
                if (STOP.equals(action)) db.setRecording(false);
                // The value is saved as well as kept in memory, so onCreate can load it again.
                if (POWER.equals(action)) { powerSaver = intent.getBooleanExtra("enabled", false); getSharedPreferences("recorder", MODE_PRIVATE).edit().putBoolean("powerSaver", powerSaver).apply(); }
                boolean start = RECORD.equals(action);
                // The service stays up only while observing, recording, or starting to record.
                // Otherwise it stops itself, unless a later start is still queued.
                if (!observing && !db.recording() && !start) { manager.removeUpdates(this); if (stopSelfResult(startId)) stopForeground(true); return; }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    throw new SecurityException("Precise GPS permission is required");
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) throw new IllegalStateException("GPS is disabled");
                // The old registration is removed so the new interval and distance apply cleanly.
                manager.removeUpdates(this);
                // With power saver on, updates come at most every 5000 ms and 5 m, otherwise every
                // 2000 ms and 2 m.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, powerSaver ? 5000 : 2000,
                    powerSaver ? 5f : 2f, this, worker.getLooper());
                // The flag is set only after updates are requested, which is the signal the
                // plugin's start waits for.
                if (start) db.setRecording(true);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1201, notification());
            } catch (Exception error) { fail(error.getMessage() == null ? "GPS or storage failure" : error.getMessage()); }
        });
        return START_STICKY;
    }

    private Notification notification() {
        Intent open = new Intent(this, MainActivity.class);
        // Request codes 0 and 1 keep the open and stop PendingIntents separate.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, RecorderService.class).setAction(STOP);
        // The stop button sends STOP back through onStartCommand, which clears recording and may
        // stop the service.
        PendingIntent stopAction = PendingIntent.getService(this, 1, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "recording") : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("OffRoadNav GPS")
            .setContentText("الموقع نشط — الأثر محفوظ على الجهاز أثناء التسجيل").setContentIntent(tap).setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, "إيقاف التسجيل", stopAction).build();
    }

    /**
     * This runs on the worker looper given to requestLocationUpdates, so captures follow the
     * queued actions in order.
     */
    @Override public void onLocationChanged(Location location) { try { db.capture(location); } catch (Exception error) { fail("Track storage failed: " + error.getClass().getSimpleName()); } }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    /**
     * Turning GPS off stops the whole service, not only the listener.
     */
    @Override public void onProviderDisabled(String provider) { fail("GPS provider disabled; recording paused"); }
    /**
     * If the database write fails, the message is only logged, and the service still shuts down in
     * finally.
     */
    private void fail(String message) { try { db.error(message); } catch (Exception error) { Log.e("NativeRecorder", message, error); } finally { manager.removeUpdates(this); stopForeground(true); stopSelf(); } }
    /**
     * quitSafely lets messages already queued on the worker thread finish before it exits.
     */
    @Override public void onDestroy() { manager.removeUpdates(this); worker.quitSafely(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}

/*
 * Exercises the recorder plugin and its foreground service together: bridge calls such as observe,
 * start, stop, release and setPowerSaver make the app queue intents for RecorderService, and the
 * tests hand each queued intent to the service themselves. GPS fixes are injected through the
 * shadow location manager, and results are read back with the snapshot call. Location permissions
 * must be granted before observe or start, otherwise the call ends with NOT_AUTHORIZED. Every test
 * relaunches the app with the GPS provider switched on, unless it turns it off itself.
 */
package com.sellano.nav.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;

import com.sellano.nav.Harness;
import com.sellano.nav.MainActivity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.ShadowServiceWorkerController.class)
public class GpsRecordingTest {
    private Application app;
    private ShadowLocationManager gps;

    @Before
    public void launch() throws Exception {
        Harness.launch();
        app = RuntimeEnvironment.getApplication();
        // The shadow both records the location requests the service registers and delivers
        // simulated fixes to them.
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void grant() {
        // With both permissions granted beforehand, observe and start go ahead without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A fix taken ageMillis ago, about 111 m north per 0.001 of lat. */
    private void fix(double lat, float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        // Longitude stays fixed, so the distance between two fixes follows from latitude alone.
        location.setLongitude(55.3);
        location.setAccuracy(accuracy);
        // The fix time is back-dated, so an ageMillis of 3000 gives a fix three seconds old.
        location.setTime(System.currentTimeMillis() - ageMillis);
        // Robolectric holds back fixes closer than the requested interval on its own clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Elapsed realtime is read after the clock advance, so the fix is current on Robolectric's
        // clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Settling lets the service's listener handle the fix before the test reads a snapshot.
        Harness.settle();
    }

    private static JSONObject snapshot() throws Exception {
        return Harness.data("NativeRecorder", "snapshot", new JSONObject());
    }

    private static JSONObject call(String method, JSONObject options) throws Exception {
        return Harness.data("NativeRecorder", method, options);
    }

    private ServiceController<RecorderService> observe() throws Exception {
        grant();
        call("observe", new JSONObject());
        // Waits for the intent that observe queued and creates the service with it.
        return Harness.startService();
    }

    private ServiceController<RecorderService> record() throws Exception {
        grant();
        // Posted without waiting, so the service can be built from the queued intent before the
        // reply is read below.
        String callbackId = Harness.post("NativeRecorder", "start", new JSONObject());
        ServiceController<RecorderService> service = Harness.startService();
        assertEquals(RecorderService.RECORD, service.getIntent().getAction());
        assertTrue(Harness.reply(callbackId).getBoolean("success"));
        return service;
    }

    /** Hands the app's next service intent to the running service. */
    private static void next(ServiceController<RecorderService> service) throws Exception {
        // With no intent queued this passes null, which drive hands over as a sticky restart.
        Harness.drive(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private LocationRequest request() {
        List<LocationRequest> requests = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
        // Exactly one GPS request may be registered, so a re-registration must replace the old
        // request rather than add one.
        assertEquals(1, requests.size());
        return requests.get(0);
    }

    @Test
    public void observeShowsTheLatestFix() throws Exception {
        assertEquals(RecorderService.OBSERVE, observe().getIntent().getAction());
        // A 50 m fix still becomes the latest while observing, whereas the last test shows a 31 m
        // fix is not stored as a point while recording.
        fix(24.1, 50, 0);
        assertEquals(24.1, snapshot().getJSONObject("latest").getDouble("lat"), 1e-9);
    }

    @Test
    public void startRecordsAccurateFixesAsPoints() throws Exception {
        record();
        // Each fix is 5 m accurate and the two lie 0.001 of latitude apart, about 111 m, so both
        // are stored as points.
        fix(24.1, 5, 3000);
        fix(24.101, 5, 1000);
        JSONObject snapshot = snapshot();
        assertTrue(snapshot.getBoolean("recording"));
        assertEquals(2, snapshot.getJSONArray("points").length());
        assertEquals(24.101, snapshot.getJSONArray("points").getJSONObject(1).getDouble("lat"), 1e-9);
    }

    @Test
    public void stopEndsRecordingAndTheService() throws Exception {
        ServiceController<RecorderService> service = record();
        // Stop clears the recording flag at once; the service stops itself only after it receives
        // the intent that stop queued.
        call("stop", new JSONObject());
        assertFalse(snapshot().getBoolean("recording"));
        next(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void releaseStopsTheServiceWhenNotRecording() throws Exception {
        ServiceController<RecorderService> service = observe();
        call("release", new JSONObject());
        next(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Release also leaves no GPS request registered.
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void powerSaverReRegistersGps() throws Exception {
        ServiceController<RecorderService> service = observe();
        // Each power saver change reaches the service only through the intent it queues, so next
        // must run before the request is read.
        call("setPowerSaver", new JSONObject().put("enabled", true));
        next(service);
        // Power saver on registers 5000 ms and 5 m; off restores 2000 ms and 2 m.
        assertEquals(5000, request().getIntervalMillis());
        assertEquals(5f, request().getMinUpdateDistanceMeters(), 0);
        call("setPowerSaver", new JSONObject().put("enabled", false));
        next(service);
        assertEquals(2000, request().getIntervalMillis());
        assertEquals(2f, request().getMinUpdateDistanceMeters(), 0);
    }

    @Test
    public void notificationOpensTheAppAndItsStopActionEndsRecording() throws Exception {
        ServiceController<RecorderService> service = record();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Tapping the notification body opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The first action is the notification's stop; sending it queues an intent that next hands
        // to the service.
        notification.actions[0].actionIntent.send();
        next(service);
        assertFalse(snapshot().getBoolean("recording"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void deniedPermissionIsNotAuthorized() throws Exception {
        // Without granted permission, start is answered with NOT_AUTHORIZED.
        JSONObject start = Harness.call("NativeRecorder", "start", new JSONObject());
        assertEquals("NOT_AUTHORIZED", start.getJSONObject("error").getString("code"));
        String callbackId = Harness.post("NativeRecorder", "observe", new JSONObject());
        Harness.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(Harness.activity).getLastRequestedPermission();
        // Observe raises a permission request instead, and both requested permissions are denied
        // here.
        Harness.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("NOT_AUTHORIZED", Harness.reply(callbackId).getJSONObject("error").getString("code"));
        // A refused observe queues no service intent.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void disabledProviderStoresAnErrorAndStopsTheService() throws Exception {
        // The provider is switched off before observing, so the service stores "GPS is disabled"
        // in the snapshot and stops itself without any further intent.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ServiceController<RecorderService> service = observe();
        assertEquals("GPS is disabled", snapshot().getString("error"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stickyRestartResumesGpsOnlyWhileRecording() throws Exception {
        grant();
        // A service restarted with a null intent stops itself while nothing is recording.
        RecorderService idle = Harness.drive(Robolectric.buildService(RecorderService.class).create(), null).get();
        assertTrue(shadowOf(idle).isStoppedBySelf());
        // Destroying a recording service leaves the recording flag set, so the next null restart
        // registers GPS again at the normal 2000 ms interval.
        record().destroy();
        RecorderService restarted = Harness.drive(Robolectric.buildService(RecorderService.class).create(), null).get();
        assertFalse(shadowOf(restarted).isStoppedBySelf());
        assertEquals(2000, request().getIntervalMillis());
    }

    @Test
    public void inaccurateOrNearbyFixesAreNotStored() throws Exception {
        record();
        // The first fix is stored; 24.2 is refused for its 31 m accuracy; 24.10004 lies 0.00004 of
        // latitude, about 4.4 m, from the stored point and is dropped as too close. The distance
        // is measured from the last stored point, not from the refused 24.2 fix.
        fix(24.1, 5, 9000);
        fix(24.2, 31, 8000);
        fix(24.10004, 5, 5000);
        assertEquals(1, snapshot().getJSONArray("points").length());
    }
}

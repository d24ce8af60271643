/*
 * Boots the app through the harness and checks that the bridge registered both native plugins and
 * that the recorder answers a session listing with an empty list.
 */
package com.sellano.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.ShadowServiceWorkerController.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithBothPluginsAnswering() throws Exception {
        // Launch drops the database singleton first, so sessions stored by an earlier test cannot
        // show up in this count.
        MainActivity activity = Harness.launch();
        assertNotNull(activity.getBridge().getPlugin("NativeRecorder"));
        assertNotNull(activity.getBridge().getPlugin("NativeMapPacks"));
        JSONObject sessions = Harness.data("NativeRecorder", "listSessions", new JSONObject());
        assertEquals(0, sessions.getJSONArray("sessions").length());
    }
}

/*
 * Checks the recorder plugin's track storage through the bridge, with a few direct TrackDatabase
 * calls. Replace writes batches of points into a new session that becomes current only once the
 * finished batch arrives. ImportLegacy merges its batches into one recovered session, snapshot
 * pages points by a cursor, and listSessions and selectSession list and switch sessions. The
 * points helper builds tracks one second apart, so counts and timestamps can be predicted exactly.
 * Each test starts from an empty database because launch drops the singleton.
 */
package com.sellano.nav.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sellano.nav.Harness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.ShadowServiceWorkerController.class)
public class TrackDataTest {
    private TrackDatabase db;

    @Before
    public void launch() throws Exception {
        Harness.launch();
        // Direct writes here, such as setRecording, are seen by the plugin's calls, since both use
        // the same database instance.
        db = TrackDatabase.get(Harness.activity);
    }

    /** count points a second apart, starting from point number first. */
    private static JSONArray points(int first, int count) throws Exception {
        JSONArray points = new JSONArray();
        for (int i = first; i < first + count; i++) {
            // For example, i = 2 gives latitude 24.0002 and timestamp 1_700_000_002_000.
            points.put(new JSONObject().put("lat", 24 + i * 0.0001).put("lng", 55.3).put("timestamp", 1_700_000_000_000L + i * 1000L));
        }
        return points;
    }

    private static JSONObject call(String method, JSONObject options) throws Exception {
        return Harness.data("NativeRecorder", method, options);
    }

    private static String refusal(String method, JSONObject options) throws Exception {
        JSONObject reply = Harness.call("NativeRecorder", method, options);
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    private static JSONObject snapshot(long after, String sessionId) throws Exception {
        return call("snapshot", new JSONObject().put("after", after).put("sessionId", sessionId));
    }

    private static JSONArray sessions() throws Exception {
        return call("listSessions", new JSONObject()).getJSONArray("sessions");
    }

    private static String replace(JSONArray points, String name) throws Exception {
        // With begin and finished both true, one call writes a whole finished session.
        call("replace", new JSONObject().put("points", points).put("name", name).put("begin", true).put("finished", true));
        Thread.sleep(2); // sessions are ordered by their creation time
        // Sessions come newest first, so index 0 is the one just written.
        return sessions().getJSONObject(0).getString("id");
    }

    private static long time(JSONObject snapshot, int index) throws Exception {
        return snapshot.getJSONArray("points").getJSONObject(index).getLong("timestamp");
    }

    @Test
    public void snapshotPagesPointsAfterTheCursor() throws Exception {
        // A thousand points start an unfinished session, and the next call's single point finishes
        // it, giving 1001 points.
        call("replace", new JSONObject().put("points", points(0, 1000)).put("begin", true).put("finished", false));
        call("replace", new JSONObject().put("points", points(1000, 1)).put("begin", false).put("finished", true));
        JSONObject first = snapshot(0, null);
        String session = first.getString("sessionId");
        // The first page stops at 1000 points and sets hasMore, so the last point needs a second
        // page.
        assertEquals(1000, first.getJSONArray("points").length());
        assertTrue(first.getBoolean("hasMore"));
        assertTrue(time(first, 0) < time(first, 999));
        // Passing the cursor together with the same session id returns only the point after it.
        JSONObject rest = snapshot(first.getLong("cursor"), session);
        assertEquals(1, rest.getJSONArray("points").length());
        assertEquals(points(1000, 1).getJSONObject(0).getLong("timestamp"), time(rest, 0));
        // The cursor grows from page to page, so it can be passed back to continue.
        assertTrue(rest.getLong("cursor") > first.getLong("cursor"));
        assertFalse(rest.getBoolean("hasMore"));
        // With a different session id the cursor is ignored and paging restarts from the first
        // point.
        assertEquals(time(first, 0), time(snapshot(first.getLong("cursor"), "another-session"), 0));
    }

    @Test
    public void importLegacyJoinsBatchesIntoOneSession() throws Exception {
        call("importLegacy", new JSONObject().put("points", points(0, 2)));
        // Until a batch arrives with finished set, migrationComplete stays false.
        assertFalse(snapshot(0, null).getBoolean("migrationComplete"));
        call("importLegacy", new JSONObject().put("points", points(2, 3)).put("finished", true));
        JSONObject snapshot = snapshot(0, null);
        assertTrue(snapshot.getBoolean("migrationComplete"));
        // Both batches, 2 + 3 points, end up in one session under the fixed recovered name.
        assertEquals(5, snapshot.getJSONArray("points").length());
        assertEquals(1, sessions().length());
        assertEquals("Recovered legacy track", sessions().getJSONObject(0).getString("name"));
    }

    @Test
    public void repeatedLegacyBatchAddsNothingAndDoesNotTakeOverTheCurrentSession() throws Exception {
        // The current session holds one point from a normal replace.
        String current = replace(points(0, 1), "Current");
        call("importLegacy", new JSONObject().put("points", points(10, 2)));
        // Sending the same two-point batch twice stores it once, and the finished import does not
        // become current.
        call("importLegacy", new JSONObject().put("points", points(10, 2)).put("finished", true));
        assertEquals(current, snapshot(0, null).getString("sessionId"));
        // The newest session is the legacy one, holding 2 points rather than 4.
        assertEquals(2, sessions().getJSONObject(0).getInt("pointCount"));
    }

    @Test
    public void replaceMakesTheBatchedSessionCurrentOnceFinished() throws Exception {
        String old = replace(points(0, 1), "Old");
        call("replace", new JSONObject().put("points", points(0, 2)).put("name", "Restored").put("begin", true).put("finished", false));
        // While the batch is unfinished, the old session stays current.
        assertEquals(old, snapshot(0, null).getString("sessionId"));
        call("replace", new JSONObject().put("points", points(2, 2)).put("begin", false).put("finished", true));
        JSONObject snapshot = snapshot(0, null);
        // The finishing batch makes the new session current with 2 + 2 = 4 points.
        assertNotEquals(old, snapshot.getString("sessionId"));
        assertEquals(4, snapshot.getJSONArray("points").length());
    }

    @Test
    public void replaceRefusesWithoutBeginAndForAnInvalidPoint() throws Exception {
        // Begin false with no batch in progress is refused.
        assertEquals("RECORDER_ERROR", refusal("replace", new JSONObject().put("points", points(0, 1)).put("begin", false)));
        // A latitude of 91 is out of range and makes the whole batch fail, not just that point.
        JSONArray bad = points(0, 2).put(new JSONObject().put("lat", 91).put("lng", 55).put("timestamp", 1));
        assertEquals("RECORDER_ERROR", refusal("replace", new JSONObject().put("points", bad)));
        // Neither refused call leaves a session behind.
        assertEquals(0, sessions().length());
    }

    @Test
    public void listSessionsGivesNewestFirstWithPointCounts() throws Exception {
        replace(points(0, 2), "First");
        replace(points(0, 3), "Second");
        JSONArray sessions = sessions();
        assertEquals("Second", sessions.getJSONObject(0).getString("name"));
        assertEquals(3, sessions.getJSONObject(0).getInt("pointCount"));
        assertEquals(2, sessions.getJSONObject(1).getInt("pointCount"));
    }

    @Test
    public void selectSessionMakesItCurrent() throws Exception {
        String first = replace(points(0, 2), "First");
        replace(points(0, 3), "Second");
        call("selectSession", new JSONObject().put("id", first));
        JSONObject snapshot = snapshot(0, null);
        assertEquals(first, snapshot.getString("sessionId"));
        assertEquals(2, snapshot.getJSONArray("points").length());
    }

    @Test
    public void unknownSessionAndChangesWhileRecordingAreRefused() throws Exception {
        String first = replace(points(0, 2), "First");
        // An unknown session id is refused.
        assertEquals("RECORDER_ERROR", refusal("selectSession", new JSONObject().put("id", "no-such-session")));
        replace(points(0, 1), "Second");
        // Setting the flag directly puts the app in recording state; both selectSession and
        // replace are then refused, and the session count stays at 2.
        db.setRecording(true);
        assertEquals("RECORDER_ERROR", refusal("selectSession", new JSONObject().put("id", first)));
        assertEquals("RECORDER_ERROR", refusal("replace", new JSONObject().put("points", points(0, 1))));
        assertEquals(2, sessions().length());
    }

    @Test
    public void databaseReplaceCarriesRecordingOverToTheNewSession() throws Exception {
        // Unlike the plugin's replace, the database's own replace goes ahead while recording.
        db.setRecording(true);
        String previous = db.currentSession();
        String id = db.replace(points(0, 3), "Replaced");
        // The new session becomes current and takes over the recording flag.
        assertEquals(id, db.currentSession());
        assertTrue(db.recording());
        JSONObject snapshot = snapshot(0, null);
        assertEquals(3, snapshot.getJSONArray("points").length());
        JSONArray sessions = sessions();
        // Only the new session is listed as recording; the previous one loses the flag.
        for (int i = 0; i < sessions.length(); i++) {
            assertEquals(sessions.getJSONObject(i).getString("id").equals(id), sessions.getJSONObject(i).getBoolean("recording"));
        }
        assertNotEquals(previous, id);
    }
}

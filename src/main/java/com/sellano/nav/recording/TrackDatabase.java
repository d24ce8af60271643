/*
 * Stores GPS track sessions in SQLite: a points table per session, a 0/1 recording flag on each
 * session, an events log of start/stop switches, and a meta key/value table holding the current
 * session id, the latest fix, the last error and progress markers for batched replacement and
 * legacy import. Live fixes enter through capture, which filters them and appends to the current
 * session while recording; bulk JSON points enter through replace, replaceBatch and importLegacy,
 * all funnelled through insertPoints. Clients poll snapshot with a seq cursor to page points out.
 * The public instance methods are synchronized on the one shared instance, so their
 * read-then-write steps on meta do not interleave between threads.
 */
package com.sellano.nav.recording;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrackDatabase extends SQLiteOpenHelper {
    /**
     * Process-wide single instance, created lazily by get.
     */
    private static TrackDatabase database;

    /**
     * Prefers the application context so the helper does not keep a shorter-lived context alive;
     * it falls back to the given context if getApplicationContext returns null.
     */
    public static synchronized TrackDatabase get(Context context) {
        if (database == null) {
            Context application = context.getApplicationContext();
            database = new TrackDatabase(application != null ? application : context);
        }
        return database;
    }

    private TrackDatabase(Context c) {
        // Schema version 1. Because onUpgrade throws, raising this number makes the database fail
        // to open until a migration is written.
        super(c, "offroad_tracks.db", null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs on every open, and foreign keys must be enabled per connection. With
        // them on, inserting a point whose session has no sessions row fails.
        db.setForeignKeyConstraintsEnabled(true);
        db.execSQL("PRAGMA synchronous=FULL");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY,created INTEGER NOT NULL,recording INTEGER NOT NULL DEFAULT 0,name TEXT NOT NULL)");
        // UNIQUE(session,time) forbids two points with the same timestamp in one session.
        // dbInsertPoint checks for that pair first, so imports skip duplicates instead of
        // throwing.
        db.execSQL("CREATE TABLE points(seq INTEGER PRIMARY KEY AUTOINCREMENT,session TEXT NOT NULL REFERENCES sessions(id),time INTEGER NOT NULL,lat REAL NOT NULL,lng REAL NOT NULL,altitude REAL,speed REAL,accuracy REAL,UNIQUE(session,time))");
        // Serves both the seq>? range in snapshot and the latest-point lookup in capture.
        db.execSQL("CREATE INDEX points_session_seq ON points(session,seq)");
        db.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY AUTOINCREMENT,session TEXT NOT NULL,time INTEGER NOT NULL,kind TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new IllegalStateException("Unsupported track schema migration");
    }

    /**
     * Returns null when the key has no row. Callers treat an empty string differently from null,
     * for example when checking the replacement marker.
     */
    private String meta(String key) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM meta WHERE key=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void meta(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        // CONFLICT_REPLACE makes this an upsert. A -1 result becomes an exception so that any
        // enclosing transaction rolls back rather than committing.
        if (getWritableDatabase().insertWithOnConflict("meta", null, row, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            throw new SQLiteException("Track metadata commit failed");
        }
    }

    public synchronized String currentSession() {
        return meta("current");
    }

    /**
     * True only when a current session is set, its row exists and its flag equals 1.
     */
    public synchronized boolean recording() {
        String id = currentSession();
        if (id == null) {
            return false;
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT recording FROM sessions WHERE id=?", new String[]{id})) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }

    private String createSession(String name) {
        String id = UUID.randomUUID().toString();
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("created", System.currentTimeMillis());
        row.put("name", name);
        getWritableDatabase().insertOrThrow("sessions", null, row);
        return id;
    }

    /**
     * Creates a new session from the points and makes it current in one transaction, carrying the
     * recording state over: the old session is stopped and the new one started, each logging an
     * event. The nested transactions begun by setRecording join this outer one on Android, so
     * everything commits or rolls back together.
     */
    public synchronized String replace(JSONArray points, String name) throws JSONException {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransactionNonExclusive();
        try {
            // Both values are read before the switch, so wasRecording describes the previous
            // session.
            String previous = currentSession();
            boolean wasRecording = recording();
            if (previous != null) {
                setRecording(false);
            }
            String id = createSession(name);
            insertPoints(id, points);
            meta("current", id);
            // Because current was updated just above, this starts recording on the new session.
            if (wasRecording) {
                setRecording(true);
            }
            d.setTransactionSuccessful();
            return id;
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Replaces the track across several calls, each committed on its own. For example, 2500 points
     * go as 1000, 1000 and 500 (insertPoints caps a batch at 1000), with first set on the first
     * call and last on the third. Between calls the partly filled session exists, but current
     * stays unchanged until last.
     */
    public synchronized void replaceBatch(JSONArray points, String name, boolean first, boolean last) throws JSONException {
        if (recording()) {
            throw new IllegalStateException("Stop recording before replacing the track");
        }
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransactionNonExclusive();
        try {
            String session = meta("replacement_session");
            if (first) {
                session = createSession(name);
                meta("replacement_session", session);
            }
            // The marker is null before any replacement and "" after one completes, and both mean
            // none is in progress. A non-first call with no earlier first call fails here.
            if (session == null || session.isEmpty()) {
                throw new IllegalStateException("No replacement in progress");
            }
            insertPoints(session, points);
            if (last) {
                meta("current", session);
                meta("replacement_session", "");
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /**
     * If no session is current, this creates one and makes it current. Every call logs a start or
     * stop event and clears the error, even when the flag does not change.
     */
    public synchronized void setRecording(boolean on) {
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransactionNonExclusive();
        try {
            String id = currentSession();
            if (id == null) {
                id = createSession("Desert track");
                meta("current", id);
            }
            ContentValues row = new ContentValues();
            row.put("recording", on ? 1 : 0);
            d.update("sessions", row, "id=?", new String[]{id});
            ContentValues event = new ContentValues();
            event.put("session", id);
            event.put("time", System.currentTimeMillis());
            event.put("kind", on ? "start" : "stop");
            d.insertOrThrow("events", null, event);
            meta("error", "");
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Order matters: setRecording clears the error, so the message is written after it.
     */
    public synchronized void error(String message) {
        setRecording(false);
        meta("error", message);
    }

    public synchronized boolean migrationComplete() {
        return "yes".equals(meta("legacy_import"));
    }

    /**
     * Collects all legacy batches into a single session whose id persists in migration_session, so
     * later calls append to it. The last batch marks the import complete, after which calls return
     * at once. The recovered session becomes current only if none is.
     */
    public synchronized void importLegacy(JSONArray points, boolean last) throws JSONException {
        if (migrationComplete()) {
            return;
        }
        SQLiteDatabase d = getWritableDatabase();
        d.beginTransactionNonExclusive();
        try {
            String session = meta("migration_session");
            if (session == null) {
                session = createSession("Recovered legacy track");
                meta("migration_session", session);
            }
            insertPoints(session, points);
            if (last) {
                if (currentSession() == null) {
                    meta("current", session);
                }
                meta("legacy_import", "yes");
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
        }
    }

    /**
     * Any invalid point throws. Since callers run inside a transaction, rows already inserted from
     * the batch roll back with it. Optional fields are stored only when present, non-null and
     * finite; otherwise their columns stay NULL.
     */
    private void insertPoints(String session, JSONArray points) throws JSONException {
        if (points.length() > 1000) {
            throw new IllegalArgumentException("Import batch exceeds 1000 points");
        }
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            double lat = p.getDouble("lat");
            double lng = p.getDouble("lng");
            long time = p.getLong("timestamp");
            // A point with latitude 91, or with a negative timestamp, rejects the whole batch.
            if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180 || time < 0) {
                throw new IllegalArgumentException("Invalid track point");
            }
            ContentValues row = new ContentValues();
            row.put("session", session);
            row.put("time", time);
            row.put("lat", lat);
            row.put("lng", lng);
            for (String key : new String[]{"altitude", "speed", "accuracy"}) {
                if (p.has(key) && !p.isNull(key) && Double.isFinite(p.getDouble(key))) {
                    row.put(key, p.getDouble(key));
                }
            }
            dbInsertPoint(row);
        }
    }

    /**
     * Check-then-insert on (session,time), so re-sending a batch adds nothing. It relies on the
     * caller's synchronized lock to keep the check and the insert together.
     */
    private void dbInsertPoint(ContentValues row) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM points WHERE session=? AND time=?", new String[]{row.getAsString("session"), row.getAsString("time")})) {
            if (!c.moveToFirst()) {
                getWritableDatabase().insertOrThrow("points", null, row);
            }
        }
    }

    /**
     * Drops fixes with out-of-range coordinates, a non-positive time, a time more than 1 s ahead
     * of the device clock, or an age over 15 s. A fix that passes becomes "latest" even when not
     * recording. It is appended as a point only while recording and with an accuracy from 0 to 30
     * m.
     */
    public synchronized void capture(Location location) throws JSONException {
        long now = System.currentTimeMillis();
        long time = location.getTime();
        if (!Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude())
                || Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180
                || time <= 0 || time > now + 1000 || now - time > 15000) {
            return;
        }
        meta("latest", locationJSON(location).toString());
        if (!recording() || !location.hasAccuracy() || location.getAccuracy() < 0 || location.getAccuracy() > 30) {
            return;
        }
        String session = currentSession();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT time,lat,lng FROM points WHERE session=? ORDER BY seq DESC LIMIT 1",
                new String[]{session})) {
            if (c.moveToFirst()) {
                // A fix no newer than the last point is dropped. This also keeps insertOrThrow
                // clear of the UNIQUE(session,time) constraint.
                if (time <= c.getLong(0)) {
                    return;
                }
                // Example: the last point is at t=100000. A fix 4 m away at 105000 is skipped,
                // while one at 111000 is stored whatever the distance.
                float[] distance = new float[1];
                Location.distanceBetween(c.getDouble(1), c.getDouble(2),
                        location.getLatitude(), location.getLongitude(), distance);
                // Skip fixes that barely moved since the last point unless enough time has passed
                if (distance[0] < 10 && time - c.getLong(0) < 10000) {
                    return;
                }
            }
        }
        ContentValues row = new ContentValues();
        row.put("session", session);
        row.put("time", time);
        row.put("lat", location.getLatitude());
        row.put("lng", location.getLongitude());
        if (location.hasAltitude()) row.put("altitude", location.getAltitude());
        if (location.hasSpeed()) row.put("speed", location.getSpeed());
        // hasAccuracy was already required above, so accuracy is always stored for live points.
        row.put("accuracy", location.getAccuracy());
        getWritableDatabase().insertOrThrow("points", null, row);
    }

    public static JSONObject locationJSON(Location location) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("lat", location.getLatitude());
        p.put("lng", location.getLongitude());
        p.put("timestamp", location.getTime());
        p.put("altitude", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
        p.put("speed", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
        p.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
        // Heading appears only in the latest-fix JSON; the points table has no column for it.
        p.put("heading", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
        return p;
    }

    /**
     * The cursor is the last seq the client holds. It resets to 0 when the client's session is not
     * the current one, so a new session is sent from its start. Seq values come from a global
     * AUTOINCREMENT and are not numbered 1..n per session.
     */
    public synchronized JSONObject snapshot(long cursor, String session) throws JSONException {
        String current = currentSession();
        if (current == null || !current.equals(session)) cursor = 0;
        JSONArray points = new JSONArray();
        if (current != null) try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT seq,time,lat,lng,altitude,speed,accuracy FROM points WHERE session=? AND seq>? ORDER BY seq LIMIT 1000",
                new String[]{current, Long.toString(cursor)})) {
            while (c.moveToNext()) {
                JSONObject p = new JSONObject();
                // After the loop the cursor holds the last seq returned, or the input cursor if no
                // rows came back.
                cursor = c.getLong(0);
                p.put("timestamp", c.getLong(1));
                p.put("lat", c.getDouble(2));
                p.put("lng", c.getDouble(3));
                for (int i = 0; i < 3; i++) {
                    p.put(new String[]{"altitude", "speed", "accuracy"}[i],
                            c.isNull(4 + i) ? JSONObject.NULL : c.getDouble(4 + i));
                }
                points.put(p);
            }
        }
        JSONObject state = new JSONObject();
        state.put("sessionId", current == null ? JSONObject.NULL : current);
        state.put("recording", recording());
        state.put("points", points);
        state.put("cursor", cursor);
        // If exactly 1000 points remained, this is true and the next call returns an empty page
        // with hasMore false.
        state.put("hasMore", points.length() == 1000);
        state.put("migrationComplete", migrationComplete());
        // Android's JSONObject.put removes the key when given null, so "error" is absent until the
        // first setRecording stores "".
        state.put("error", meta("error"));
        String latest = meta("latest");
        state.put("latest", latest == null ? JSONObject.NULL : new JSONObject(latest));
        return state;
    }

    /**
     * Lists the newest 100 sessions. The LEFT JOIN gives sessions with no points a count of 0.
     */
    public synchronized JSONArray sessions() throws JSONException {
        JSONArray out = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT s.id,s.name,s.created,s.recording,COUNT(p.seq) FROM sessions s LEFT JOIN points p ON p.session=s.id GROUP BY s.id ORDER BY s.created DESC LIMIT 100",
                null)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("id", c.getString(0));
                row.put("name", c.getString(1));
                row.put("created", c.getLong(2));
                row.put("recording", c.getInt(3) == 1);
                row.put("pointCount", c.getInt(4));
                out.put(row);
            }
        }
        return out;
    }

    /**
     * Refuses while recording and rejects ids with no sessions row before switching current.
     */
    public synchronized void select(String id) {
        if (recording()) {
            throw new IllegalStateException("Stop recording before changing sessions");
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM sessions WHERE id=?", new String[]{id})) {
            if (!c.moveToFirst()) {
                throw new IllegalArgumentException("Unknown session");
            }
        }
        meta("current", id);
    }
}

/*
 * Exercises the tracking library under Robolectric against a local HTTP server. setUp clears the
 * shared tracker by reflection, starts the server on a free port and points the
 * "myroitracking.server" property at it. The install.php handler queues each posted body, and
 * take() reads them back in arrival order, while reply sets what that handler answers. Each test
 * seeds default SharedPreferences keys, such as the referrer or the tracked version, before
 * initTracker. It then asserts on the JSON tracks and on the preferences the tracker writes back.
 */
package com.dalrira.myroitracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * The broadcast action that the receiver tests send, and the intent filter action that each
     * registered test receiver listens for.
     */
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    /**
     * Class name given to test receivers that the library is expected to chain the referrer
     * broadcast to; a receiver under another name is not chained.
     */
    private static final String LISTED = "com.google.android.gms.analytics.CampaignTrackingReceiver";

    /**
     * Posted bodies, added on the server's handler threads and polled by the test thread, so a
     * blocking queue carries them across.
     */
    private final BlockingQueue<String> tracks = new LinkedBlockingQueue<>();
    /**
     * Volatile because a test writes it and the server threads read it; the default answer reports
     * success.
     */
    private volatile String reply = "{\"done\":true}";
    private HttpServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Clears the static shared tracker so that each test's initTracker starts without the
        // tracker an earlier test left behind.
        Field shared = Tracker.class.getDeclaredField("sharedTracker");
        shared.setAccessible(true);
        shared.set(null, null);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // The tracking service, answering as TrackerServer does
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Always answers the same id, so the truid test can expect "fetched".
        server.createContext("/newServing/tracking_id.php", ex -> answer(ex, "{\"truid\":\"fetched\"}"));
        server.createContext("/appMon/install.php", ex -> {
            // The body is read fully before answering, so the queued text is the whole JSON track.
            tracks.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, reply);
        });
        server.start();
        System.setProperty("myroitracking.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, freeing the port before the next test starts its own.
        server.stop(0);
    }

    /**
     * Sends the exact byte length as the content length; closing the body stream ends the
     * exchange.
     */
    private static void answer(HttpExchange exchange, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The next n tracks, in the order the service got them. */
    private List<JSONObject> take(int n) throws Exception {
        List<JSONObject> got = new ArrayList<>();
        // Each track gets up to 10 s; a missing one fails with its position, such as "track 2 of
        // 3".
        while (got.size() < n) {
            String track = tracks.poll(10, TimeUnit.SECONDS);
            assertNotNull("track " + (got.size() + 1) + " of " + n, track);
            got.add(new JSONObject(track));
        }
        return got;
    }

    /** The first track of a type (and, when given, of an engagement name). */
    private static JSONObject find(List<JSONObject> got, String type, String engagement) {
        for (JSONObject track : got) {
            JSONObject data = track.optJSONObject("data");
            // When engagement is null the test short-circuits before touching data, which
            // optJSONObject returns as null for a track without it.
            if (track.optString("type").equals(type)
                    && (engagement == null || engagement.equals(data.optString("engagement")))) {
                return track;
            }
        }
        // The message lists every track received, so a failed lookup shows what did arrive.
        throw new AssertionError("no " + type + " " + engagement + " in " + got);
    }

    /**
     * The stored version is written only after the server answers, so this polls up to 100 times
     * at 50 ms, about 5 s, before the final assert.
     */
    private void waitForTrackedVersion(int version) throws Exception {
        for (int i = 0; i < 100 && prefs.getInt("appmon_tracked_version", 0) != version; i++) {
            Thread.sleep(50);
        }
        assertEquals(version, prefs.getInt("appmon_tracked_version", 0));
    }

    @Test
    public void installIsTrackedWithTheReferrerAndMarkedDone() throws Exception {
        // The referrer's am_store value is expected in the track's store field, and am_trk in its
        // track field.
        prefs.edit().putString("appmon_install_referrer", "am_store=amazon&am_trk=T1").commit();
        // From Android 10 the device ID is refused to an app that holds READ_PHONE_STATE
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The telephony shadow refuses the read as well, so the device object must carry no imei
        // key.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Tracker.initTracker(app);
        JSONObject install = take(1).get(0);
        assertEquals("install", install.getString("type"));
        assertEquals("T1", install.getString("track"));
        assertEquals("amazon", install.getString("store"));
        assertEquals("com.dorrerio.app", install.getString("app"));
        assertEquals(2, install.getInt("version"));
        // No tracked version was stored, so the track is an install with no previousVersion.
        assertFalse(install.has("previousVersion"));
        assertFalse(install.has("test"));
        assertEquals("android", install.getJSONObject("device").getString("os"));
        assertFalse(install.getJSONObject("device").has("imei"));
        // A done:true reply must leave the app's version, 2 here, stored as the tracked version.
        waitForTrackedVersion(2);
    }

    @Test
    public void upgradeFromAnOlderTrackedVersionIsMarkedOnlyWhenDone() throws Exception {
        // A reply with done false must leave the stored version untouched.
        reply = "{\"done\":false,\"msg\":\"busy\"}";
        // A stored tracked version of 1 makes this start an upgrade from version 1.
        prefs.edit().putString("appmon_install_referrer", "am_trk=T2")
                .putInt("appmon_tracked_version", 1).commit();
        Tracker.initTracker(app);
        JSONObject upgrade = take(1).get(0);
        assertEquals("upgrade", upgrade.getString("type"));
        assertEquals(1, upgrade.getInt("previousVersion"));
        // The referrer has no am_store, so the default store value is expected.
        assertEquals("google", upgrade.getString("store"));
        // There is no state to poll for here, so a fixed wait gives the tracker time to write
        // before checking that the version is still 1.
        Thread.sleep(500);
        assertEquals(1, prefs.getInt("appmon_tracked_version", 0));
    }

    @Test
    public void engagementSendsItsNameOptionAndValue() throws Exception {
        prefs.edit().putString("appmon_install_referrer", "am_trk=T3").commit();
        Tracker.initTracker(app);
        Tracker tracker = Tracker.getSharedTracker();
        // An empty name, empty option and zero value: the expected track is named "action" and
        // carries neither opt nor value.
        tracker.trackEngagement("", "", 0L);
        tracker.trackEngagement("level", "", 7L);
        tracker.trackEngagement("buy", "gold", 2.5);
        // A value as small as 0.0004 is expected to be left out of data, like zero.
        tracker.trackEngagement("tap", "", 0.0004);
        // Five tracks arrive: the install plus the four engagements, in no fixed order, hence
        // find().
        List<JSONObject> got = take(5);
        JSONObject action = find(got, "engagement", "action").getJSONObject("data");
        assertFalse(action.has("opt") || action.has("value"));
        assertEquals("7", find(got, "engagement", "level").getJSONObject("data").getString("value"));
        JSONObject buy = find(got, "engagement", "buy");
        assertEquals("gold", buy.getJSONObject("data").getString("opt"));
        assertEquals("2.5", buy.getJSONObject("data").getString("value"));
        // Engagement tracks carry the install referrer's am_trk value too.
        assertEquals("T3", buy.getString("track"));
        assertFalse(find(got, "engagement", "tap").getJSONObject("data").has("value"));
    }

    @Test
    public void sessionKeepsItsIdAcrossCalls() throws Exception {
        prefs.edit().putString("appmon_install_referrer", "am_trk=T4").commit();
        Tracker.initTracker(app).trackSession("home");
        Tracker.getSharedTracker().trackSession("list");
        // Three tracks: the install and the two sessions; removing the install leaves only the
        // sessions.
        List<JSONObject> got = take(3);
        got.remove(find(got, "install", null));
        JSONObject first = got.get(0).getJSONObject("data");
        JSONObject second = got.get(1).getJSONObject("data");
        // Both calls must share one session id, and that id must be the one kept under
        // appmon_session.
        assertEquals(first.getString("session"), second.getString("session"));
        assertEquals(prefs.getString("appmon_session", ""), first.getString("session"));
        // The arrival order of the two sessions is not fixed, so XOR requires exactly one of them
        // to be "home".
        assertTrue(first.getString("page").equals("home") ^ second.getString("page").equals("home"));
    }

    @Test
    public void withoutReferrerTracksWaitThenGoWithALocalOne() throws Exception {
        Tracker tracker = Tracker.initTracker(app);
        tracker.trackEngagement("buy", "", 0L);
        tracker.trackSession("home");
        // With no referrer stored, nothing may be sent within the first 4 s; take then allows up
        // to 10 s per track.
        assertNull(tracks.poll(4, TimeUnit.SECONDS));
        List<JSONObject> got = take(3);
        String track = find(got, "install", null).getString("track");
        // The locally made referrer must be saved with the default store and the same track id
        // that the install carried.
        assertEquals(prefs.getString("appmon_install_referrer", ""), "am_store=google&am_trk=" + track);
        assertEquals(track, find(got, "engagement", "buy").getString("track"));
        assertEquals(track, find(got, "session", null).getString("track"));
    }

    @Test
    public void truidIsReadFromStorageElseFetchedAndSaved() throws Exception {
        Truid truid = new Truid(app);
        // External storage is not mounted yet, so no id can be read or saved and "" is returned.
        assertEquals("", truid.getTruid());  // no storage

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File settings = new File(Environment.getExternalStorageDirectory(), "dalrira/settings.prop");
        // With storage mounted and no file, the id comes from the server and is written to
        // settings.prop under the key "truid".
        assertEquals("fetched", truid.getTruid());
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(settings)) {
            saved.load(in);
        }
        assertEquals("fetched", saved.getProperty("truid"));

        try (FileWriter out = new FileWriter(settings)) {
            out.write("truid=from-file\n");
        }
        // The same instance returns the value that was rewritten in the file, so the file is read
        // again on this call rather than kept in memory.
        assertEquals("from-file", truid.getTruid());
    }

    @Test
    public void receiverCachesTheFirstReferrerAndChainsToListedReceivers() {
        // Three receivers: a is listed and enabled, b is listed but disabled, and c is enabled
        // under another class name; only a must be chained.
        ActivityInfo listed = receiver("com.other.a", LISTED, true);
        receiver("com.other.b", LISTED, false);
        receiver("com.other.c", "com.other.c.Receiver", true);

        // An intent that the receiver forwarded itself is ignored
        app.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("forwardedByAppMon", true)
                .putExtra("referrer", "am_trk=forwarded"));
        // Delivers the pending broadcast on the main looper before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs.getString("appmon_install_referrer", ""));

        // One without a referrer gets a local one, through the manifest's registration
        app.sendBroadcast(new Intent(INSTALL_REFERRER));
        shadowOf(Looper.getMainLooper()).idle();
        String local = prefs.getString("appmon_install_referrer", "");
        assertTrue(local, local.startsWith("am_store=google&am_trk="));

        // A later referrer is not kept; the broadcast goes on to the listed, enabled receiver only
        List<String> chained = new ArrayList<>();
        // Overrides sendBroadcast so that chained intents are recorded instead of delivered; each
        // must carry the forwarded flag, which the first step shows makes the receiver ignore
        // them.
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public void sendBroadcast(Intent intent) {
                assertTrue(intent.getBooleanExtra("forwardedByAppMon", false));
                chained.add(intent.getComponent().flattenToString());
            }
        };
        // Called directly, so the chaining runs synchronously before the asserts below.
        new AppMonReceiver().onReceive(context,
                new Intent(INSTALL_REFERRER).putExtra("referrer", "am_trk=later"));
        // The first referrer kept, here the local one, is not replaced by a later one.
        assertEquals(local, prefs.getString("appmon_install_referrer", ""));
        assertEquals(List.of(new ComponentName(listed.packageName, listed.name).flattenToString()), chained);
    }

    /**
     * Registers a receiver with the shadow package manager together with an INSTALL_REFERRER
     * filter, so that lookups for that action find it.
     */
    private ActivityInfo receiver(String packageName, String name, boolean enabled) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = name;
        info.enabled = enabled;
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
                new ComponentName(packageName, name), new IntentFilter(INSTALL_REFERRER));
        return info;
    }

    @Test
    public void testerDataSendsTestOnTheFirstTrackOnly() throws Exception {
        Bundle tester = new Bundle();
        tester.putInt("version", 1);
        app.sendBroadcast(new Intent(INSTALL_REFERRER).putExtra("referrer", "am_trk=T5")
                .putExtra("AppMonTester", tester));
        // Lets the receiver store the referrer and tester data before the tracker starts.
        shadowOf(Looper.getMainLooper()).idle();

        Tracker.initTracker(app).trackSession("home");
        // Two tracks: the upgrade made from the tester bundle's version and the session.
        List<JSONObject> got = take(2);
        JSONObject upgrade = find(got, "upgrade", null);
        assertEquals(1, upgrade.getInt("test"));
        assertEquals(1, upgrade.getInt("previousVersion"));
        assertEquals("T5", upgrade.getString("track"));
        // Only the first track carries the test marker; the session that follows does not.
        assertFalse(find(got, "session", null).has("test"));
    }
}

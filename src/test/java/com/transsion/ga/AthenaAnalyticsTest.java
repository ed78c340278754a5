/*
 * Robolectric tests that drive AthenaAnalytics end to end against a local collection server
 * started once per run. Events pass through the worker thread into files under Config's data path
 * and, when uploads are allowed, into the server's uploads file; the helpers saved and uploaded
 * read both back. setUp resets the singleton and every setting a test may change. await polls
 * because saving and uploading happen off the test thread.
 */
package com.transsion.ga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.transsion.athena.data.Config;
import com.transsion.athena.data.TrackData;
import com.transsion.athena.entry.config.GlobalConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AthenaAnalyticsTest {
    /**
     * Its first four digits, 1026, are the appId that setUp registers. track throws
     * IllegalArgumentException for 99991001, whose prefix 9999 is not registered.
     */
    private static final int TID = 10261001;
    /**
     * Static, so only the first setUp starts the server; later ones find config set and reuse the
     * same port and files.
     */
    private static File config;
    private static File uploads;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The callback runs on the worker thread while the tests read the list, hence a concurrent
     * list.
     */
    private final List<Integer> steps = new CopyOnWriteArrayList<>();
    private AthenaAnalytics athena;

    @Before
    public void setUp() throws Exception {
        if (config == null) {
            File dir = Files.createTempDirectory("collector").toFile();
            config = new File(dir, "config.json");
            uploads = new File(dir, "uploads.txt");
            int port;
            // Port 0 lets the OS pick a free port. The socket is closed so the server can bind
            // that port next.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            collector.CollectionServer.main(new String[]{"" + port, config.getPath(), uploads.getPath()});
            // Config.getUrl reads this property on every request, so from here on the library
            // talks to this server.
            System.setProperty("ga.url", "http://localhost:" + port);
        }
        // Without these files, the server answers {} to config syncs and the uploads start empty.
        config.delete();
        uploads.delete();
        // Each test starts as a new process would: no instance yet, default settings.
        Field instance = AthenaAnalytics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // This needs AthenaAnalytics to keep its singleton in a static field named instance;
        // renaming that field breaks every test here.
        instance.set(null, null);
        AthenaAnalytics.enable(true);
        AthenaAnalytics.setDataPath(null);
        // Uploads stay off by default, so events remain on disk until a test allows them.
        AthenaAnalytics.forbidUpload(true);
        // These are values that a test or a config sync may have changed; 30 * 60 * 1000 is
        // Config's own default.
        Config.setSessionInterval(30 * 60 * 1000L);
        GlobalConfig.getInstance().setOnce(false);
        AthenaAnalytics.setMaxCacheSize(10 * 1024 * 1024);
        // Called early, before the channel is set, as the docs ask.
        AthenaAnalytics.setChannel(null);
        AthenaAnalytics.sdkInit(app);
        AthenaAnalytics.init(app, "channel-1", 1026, false);
        athena = AthenaAnalytics.getInstance(1026);
        athena.setDelayTime(0);
        athena.setStepCallback((tid, code, msg) -> steps.add(code));
    }

    /** The worker saves under the files dir of the test that runs: let it finish this test's events first. */
    @After
    public void idleWorker() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The worker is found by its thread name, so the library's thread must keep the name
            // "Athena Worker".
            if (looper.getThread().getName().equals("Athena Worker")) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void initRefusesEmptyChannelAndShortAppId() {
        assertThrows(IllegalArgumentException.class, () -> AthenaAnalytics.init(app, "", 1026, false));
        // 999 has three digits, fewer than the four-character prefix that MultiApps takes.
        assertThrows(IllegalArgumentException.class, () -> AthenaAnalytics.init(app, "channel-1", 999, false));
    }

    @Test
    public void trackSavesEventUnderItsTid() throws Exception {
        Bundle values = new Bundle();
        values.putString("page", "home");
        values.putInt("count", 3);
        athena.track("open", new TrackData(values), TID);
        // The worker saves off the test thread, so the file is polled rather than read at once.
        await(() -> saved(TID).size() == 1);
        JSONObject event = saved(TID).get(0);
        assertEquals("open", event.getString("event"));
        // scode carries the current session id, and ts sits alongside the Bundle's keys.
        assertEquals(Config.getSessionId(), event.getString("scode"));
        assertEquals("home", event.getString("page"));
        assertEquals(3, event.getInt("count"));
        assertTrue(event.getLong("ts") > 0);
        assertThrows(IllegalArgumentException.class, () -> athena.track("open", null, 99991001));
    }

    @Test
    public void cacheScanClosesEachFile() throws Exception {
        // /proc/self/fd lists this process's open descriptors, so this test needs Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 40; i++) {
            athena.track("open", null, TID);
        }
        await(() -> saved(TID).size() == 40);
        // Leaking one descriptor per event would add about 40, while the margin of 20 leaves room
        // for unrelated ones.
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void stepCallbackSeesEachStage() throws Exception {
        athena.track("open", null, TID);
        // 102 comes last in the expected list, so once it arrives the whole sequence is in.
        await(() -> steps.contains(102));
        assertEquals(List.of(101, 121, 122, 123, 102), steps);
    }

    @Test
    public void changeSessionAndSessionTimeout() throws Exception {
        String before = Config.getSessionId();
        // changeSession switches the session id at once and saves a session event under the tid.
        AthenaAnalytics.changeSession(TID, new Bundle());
        String session = Config.getSessionId();
        assertNotEquals(before, session);
        await(() -> saved(TID).size() == 1);
        assertEquals("session", saved(TID).get(0).getString("event"));

        // Sleeping 100 ms past a 50 ms timeout makes the next track start a session first. The
        // file then holds session, session, open: three events, with the second session at index
        // 1.
        Config.setSessionInterval(50);
        Thread.sleep(100);
        athena.track("open", null, TID);
        assertNotEquals(session, Config.getSessionId());
        await(() -> saved(TID).size() == 3);
        assertEquals("session", saved(TID).get(1).getString("event"));
    }

    @Test
    public void deviceEventIsUploadedWithTheChannel() throws Exception {
        // getMcc keeps the first three digits, so 46001 gives 460.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        AthenaAnalytics.forbidUpload(false);
        // Runs what the main looper has queued over the next 8 s, which includes sending the
        // device event.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        await(() -> uploaded(2).size() == 1);
        JSONObject device = uploaded(2).get(0);
        assertEquals("device", device.getString("event"));
        // en_US is Robolectric's default locale. The last three values are joined without spaces.
        assertEquals("460 en_US channel-1 aid-1 " + Build.VERSION.RELEASE + Build.MODEL + Build.BRAND,
                device.get("mcc") + " " + device.get("cl") + " " + device.get("cn") + " " + device.get("aid") + " "
                        + device.get("aver") + device.get("model") + device.get("brand"));
    }

    @Test
    public void disablingDropsTracksAndClearsSavedEvents() throws Exception {
        athena.track("open", null, TID);
        await(() -> saved(TID).size() == 1);
        AthenaAnalytics.enable(false);
        // There is no await here: disabling must clear the files before it returns.
        assertTrue(saved(TID).isEmpty());
        athena.track("open", null, TID);
        // Five is the first track's count of stages, so a track made while disabled reports none.
        assertEquals(5, steps.size());
    }

    @Test
    public void delayDataPathAndCacheSize() throws Exception {
        athena.setDelayTime(5000);
        athena.track("late", null, TID);
        // Four stages are expected before the delay runs out; the sleep then shows that nothing
        // has been saved yet.
        await(() -> steps.size() == 4);
        Thread.sleep(100);
        assertTrue(saved(TID).isEmpty());
        // Moves Robolectric's clock, not real time, past the 5000 ms delay.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        await(() -> saved(TID).size() == 1);

        athena.setDelayTime(0);
        // The moved folder does not exist yet, and save creates it. saved follows Config's data
        // path, so it reads from there.
        AthenaAnalytics.setDataPath(new File(app.getFilesDir(), "moved").getPath());
        // With a 1-byte limit, the first event fits the empty folder and the next two are dropped.
        // Steps reach 5 for "late" plus 5 for each of the three, 20 in all.
        AthenaAnalytics.setMaxCacheSize(1);
        athena.track("first", null, TID);
        athena.track("dropped", null, TID);
        athena.track("dropped", null, TID);
        // The worker handles one event after another: the last one's step 102 comes after the second is saved or dropped.
        await(() -> steps.size() == 20);
        assertEquals(1, saved(TID).size());
        assertEquals("first", saved(TID).get(0).getString("event"));
    }

    @Test
    public void logsOnlyWhileDebugIsOn() {
        AthenaAnalytics.setDebug(true);
        // changeSession is expected to log under the Athena tag while debug is on.
        AthenaAnalytics.changeSession(TID, null);
        assertTrue(ShadowLog.getLogsForTag("Athena").size() > 0);
        AthenaAnalytics.setDebug(false);
        ShadowLog.clear();
        AthenaAnalytics.changeSession(TID, null);
        assertTrue(ShadowLog.getLogsForTag("Athena").isEmpty());
    }

    @Test
    public void uploadSendsSavedEventsUnlessForbidden() throws Exception {
        athena.track("first", null, TID);
        await(() -> saved(TID).size() == 1);
        assertTrue(uploaded(TID).isEmpty());
        AthenaAnalytics.forbidUpload(false);
        AthenaAnalytics.setTest(true);
        // This track makes the library send the whole file, "first" included, as one body. The
        // file is deleted once the server answers 200.
        athena.track("second", null, TID);
        await(() -> uploaded(TID).size() == 2 && saved(TID).isEmpty());
        assertEquals("first", uploaded(TID).get(0).getString("event"));
        // The first line is that body, and setTest put "test": true into it.
        assertTrue(new JSONObject(read(uploads).get(0)).getBoolean("test"));
    }

    @Test
    public void configSyncChangesSessionIntervalAndOnce() throws Exception {
        // 50 ms is the new timeout, so the 100 ms sleep below outlasts it.
        sync("{\"session\":50,\"once\":true}", 50, true);
        AthenaAnalytics.changeSession(TID, new Bundle());
        String session = Config.getSessionId();
        Thread.sleep(100);
        athena.track("open", null, TID);
        assertNotEquals(session, Config.getSessionId());
        // So that no later sync brings these values into the next test.
        sync("{\"session\":1800000,\"once\":false}", 1800000, false);
    }

    @Test
    public void submitAllAndConnectivityBroadcastUpload() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network isDataConnected is false, so submitAll uploads nothing and the
        // file stays.
        shadowOf(cm).setActiveNetworkInfo(null);
        AthenaAnalytics.forbidUpload(false);
        athena.track("offline", null, TID);
        await(() -> saved(TID).size() == 1);
        AthenaAnalytics.submitAll();
        Thread.sleep(100);
        assertTrue(uploaded(TID).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The library is expected to upload when it receives this broadcast; idling the main
        // looper delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        await(() -> uploaded(TID).size() == 1 && saved(TID).isEmpty());

        AthenaAnalytics.forbidUpload(true);
        // Forbidden again, so this event waits on disk until submitAll runs after the switch is
        // turned back.
        athena.track("later", null, TID);
        await(() -> saved(TID).size() == 1);
        AthenaAnalytics.forbidUpload(false);
        AthenaAnalytics.submitAll();
        await(() -> uploaded(TID).size() == 2 && saved(TID).isEmpty());
    }

    private static List<String> read(File file) throws Exception {
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }

    private static List<JSONObject> saved(int tid) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Reads through Config's current data path, so it follows setDataPath.
        for (String line : read(new File(Config.getDataPath(), "" + tid))) {
            events.add(new JSONObject(line));
        }
        return events;
    }

    /** The events that reached the stand-in server under tid. */
    private static List<JSONObject> uploaded(int tid) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String line : read(uploads)) {
            JSONObject body = new JSONObject(line);
            JSONArray sent = body.getJSONArray("events");
            // Each line is one POST body, and its events count only when its tid matches.
            for (int i = 0; body.getInt("tid") == tid && i < sent.length(); i++) {
                events.add(sent.getJSONObject(i));
            }
        }
        return events;
    }

    /** Serves json until a sync has read it; a sync that is running when the file is written is not repeated. */
    private static void sync(String json, long session, boolean once) throws Exception {
        Files.write(config.toPath(), json.getBytes());
        await(() -> {
            // submitAll is expected to start a config sync too. Calling it on every poll retries
            // until one sync reads the new file.
            AthenaAnalytics.submitAll();
            return Config.getSessionInterval() == session && GlobalConfig.getInstance().isOnce() == once;
        });
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 polls 20 ms apart, about 10 s in all. The final check then fails the test
        // through assertTrue.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }
}

/*
 * Tests three log writers under Robolectric. CodeDebugger writes to logcat only while the
 * application is flagged debuggable. JLogToFileWriter appends JSON events to a file in the app's
 * files directory and deletes that file on flush. JRaltatecTracker uploads its log to a local
 * analytics endpoint. Before each test, setUp resets shared singletons and turns NLog on. The
 * tracker test holds the server's answer with a latch, to show that an event logged while an
 * upload is in flight is sent afterwards and not lost.
 */
package id.co.raltatec.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.file.JTimeBasedFileRotator;
import id.co.raltatec.android.tracker.JJsonFormat;
import id.co.raltatec.android.tracker.JLogToFileWriter;
import id.co.raltatec.android.tracker.JRaltatecTracker;
import standin.AnalyticsEndpoints;
import standin.PlatformServer;
import standin.StartGame;

/** The debug log writer, the plain file log writer and the uploading tracker. */
@RunWith(RobolectricTestRunner.class)
public class LogWritersTest {
    /**
     * The Robolectric application, whose ApplicationInfo flags the debug test flips.
     */
    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        NLog.turnLogOn();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void debugWriterLogsOnlyInADebuggableApp() {
        // "Dbg" is the logcat tag that all of this test's assertions filter on.
        ILogWriter writer = new CodeDebugger(mContext, "Dbg");
        Map<String, String> params = Collections.singletonMap("a", "1");
        Map<String, Object> user = Collections.<String, Object>singletonMap("uid", 7L);
        List<Map<String, Object>> items = Collections.singletonList(Collections.<String, Object>singletonMap("id", "x"));

        // The flag is cleared on the shared ApplicationInfo. Because the same writer starts
        // logging once the flag is set, it must read the flag at each call and not at
        // construction.
        mContext.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        writer.log("buy", 2.0, params);
        assertTrue(ShadowLog.getLogsForTag("Dbg").isEmpty());

        mContext.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        writer.log("start");
        writer.log("buy", params);
        writer.log("buy", 2.0, params);
        writer.log("buy", 2.0, new LinkedHashMap<String, Object>(params), user, items);
        List<String> lines = new ArrayList<>();
        // Expected formats from the asserted lines: a bare name alone; params as "key : value"
        // lines after a tab; a value appended as " : 2.0"; and the full form with params, user and
        // item sections, each tab-indented.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Dbg")) lines.add(item.msg);
        assertEquals(java.util.Arrays.asList("start", "buy\ta : 1\n", "buy : 2.0\ta : 1\n",
                "buy : 2.0params: \ta : 1\nuser: \tuid : 7\nitem: \tid : x\n"), lines);
    }

    @Test
    public void fileWriterAppendsSeparatedEventsAndFlushDeletesThem() throws Exception {
        // Events go to a file named plain_log in getFilesDir, in JSON.
        JLogToFileWriter writer = new JLogToFileWriter(mContext, "plain_log", new JJsonFormat());
        Map<String, String> params = new LinkedHashMap<>();
        writer.log("open");
        // An empty event name writes nothing, so four calls yield the three events asserted below.
        writer.log("", 1.0);
        writer.log("level", 2.0, params); // an empty map writes the event without params
        // The map is filled only after the level event was logged. The level event still lacks
        // params, so each event is serialized when it is logged.
        params.put("screen", "Shop");
        writer.log("navigate", params);

        File file = new File(mContext.getFilesDir(), "plain_log");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Wrapping the file in brackets parses it as one array; this relies on events being
        // comma-separated JSON objects.
        JsonArray events = new JsonParser().parse("[" + text + "]").getAsJsonArray();
        assertEquals(3, events.size());
        assertEquals("open", events.get(0).getAsJsonObject().get("event").getAsString());
        JsonObject level = events.get(1).getAsJsonObject();
        // A delta of 0 demands the exact double back.
        assertEquals(2.0, level.get("value").getAsDouble(), 0);
        assertFalse(level.has("params"));
        assertEquals("Shop", events.get(2).getAsJsonObject().getAsJsonObject("params").get("screen").getAsString());

        // Flush removes the file outright rather than truncating it.
        writer.flush();
        assertFalse(file.exists());
    }

    @Test
    public void trackerSendsEventsLoggedWhileAnUploadWaits() throws Exception {
        // This test starts its own server instead of going through TestSupport, and stops it at
        // the end.
        PlatformServer server = new PlatformServer().start();
        CountDownLatch answer = new CountDownLatch(1);
        // The route blocks until the latch is counted down, which holds the first upload in
        // flight.
        server.route(AnalyticsEndpoints.KLogPath, r -> { answer.await(); return PlatformServer.reply(0, "OK"); });
        JRaltatecTracker tracker = new JRaltatecTracker(mContext, "held_log", new JJsonFormat(), 10240,
                new JTimeBasedFileRotator(mContext, 5), server.baseUrl() + AnalyticsEndpoints.KLogPath);
        tracker.log("first");
        tracker.forceSend(JRaltatecTracker.SESSION_RETURNING, false);
        // Waits until the first upload has reached the server and is stuck on the latch.
        assertTrue(StartGame.idleUntil(() -> server.requestsTo(AnalyticsEndpoints.KLogPath).size() == 1));
        tracker.log("second"); // logged and sent while the first upload waits for its answer
        // The second send is started while the first is still waiting. The sleep gives it time to
        // run before the first answer is released.
        tracker.forceSend(JRaltatecTracker.SESSION_RETURNING, false);
        Thread.sleep(300);
        answer.countDown();
        // Exactly two events must arrive, the second being "second". So the event logged during
        // the held upload is neither lost nor sent twice.
        assertTrue(StartGame.idleUntil(() -> AnalyticsEndpoints.events(server).size() == 2));
        assertEquals("second", AnalyticsEndpoints.events(server).get(1).get("event").getAsString());
        server.stop();
    }
}

/*
 * Exercises the Google Play Games integration through the SDK facade and the user center screen
 * under Robolectric. Each test runs against a local platform server and in-memory Play Games
 * client classes, whose static player state resetPlayGames wipes by reflection before and after
 * every test. Tests start the game with startGame and drive it. Play Games answers are posted to
 * the main looper, so each action is followed by idling it before asserting. Results are read from
 * the activities started for result, told apart by request codes 9003 and 9004, and from the
 * AppsFlyer event list that setUp clears.
 */
package id.co.raltatec.android.gameservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.lanrenia.summer.PlatformAPI;
import com.lanrenia.summer.helper.PlatformSDKLuaHelper;
import com.raltatec.android.dressupdiary.AppActivity;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import standin.PlatformServer;

/** Play Games through the SDK and the user center, over the in-memory Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesJobsTest {
    /**
     * Local platform server, created in setUp and stopped in tearDown; startGame hands it to
     * TestSupport.startApp.
     */
    private PlatformServer mServer;
    /**
     * The running game activity. It stays null until startGame runs, so every test that uses it
     * must call startGame first.
     */
    private AppActivity mGame;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps the request logs of one test out of the next.
        mServer = TestSupport.startServer();
        // Reset before as well as after each test, so the very first test of a run also starts
        // with a signed-out player who has no unlocks, steps or scores.
        resetPlayGames();
        // The recorded AppsFlyer events outlive a single test, so they are cleared here; the
        // player_stats scan below then sees only this test's events.
        AppsFlyerLib.getInstance().events.clear();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        resetPlayGames();
    }

    @Test
    public void signInAtStartWhenTheManifestAsksAndStatsReachAnalytics() throws Exception {
        // The manifest flag must be set before startGame because sign-in happens during start; the
        // isSignedIn assertion right after startGame depends on this order.
        TestSupport.metaData().putBoolean(ManifestData.KLoginGpgsAtBeginning, true);
        startGame();
        assertTrue(GooglePlayGameServicesExecutor.getInstance(mGame).isSignedIn());

        // A one-element array lets the lambda hand the stats back to the test body.
        MgPlayerStats[] got = new MgPlayerStats[1];
        RaltatecAndroidSdk.getInstance(mGame).getPlayerStats(mGame, stats -> got[0] = stats);
        ShadowLooper.idleMainLooper(); // Play Games answers on the main thread
        // After the single sign-in at start, the player has one session and zero days since last
        // played.
        assertEquals(1, got[0].getNumberOfSessions());
        assertEquals(0, got[0].getDaysSinceLastPlayed());
        // Scans every recorded event, so a later player_stats entry would overwrite an earlier
        // one. The value must be the boxed Integer 1 for assertEquals(Object, Object) to pass.
        Object sessions = null;
        for (Map.Entry<String, Map<String, Object>> e : AppsFlyerLib.getInstance().events)
            if (e.getKey().equals("player_stats")) sessions = e.getValue().get("num_sessions");
        assertEquals(1, sessions);
    }

    @Test
    public void achievementsAndLeaderboardsFromTheSdk() throws Exception {
        startGame();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        ShadowActivity game = Shadows.shadowOf(mGame);
        // The default manifest does not set KLoginGpgsAtBeginning, so the player is signed out
        // here.
        assertFalse("the manifest does not sign in at start", GooglePlayGameServicesExecutor.getInstance(mGame).isSignedIn());

        // Signed out: nothing reaches Play Games and no stats come back.
        sdk.unlockAchievement("achievement_early");
        sdk.setLeaderboard("leaderboard_top_level", 900);
        // called tells "the callback ran with null" apart from "the callback never ran". Signed
        // out, it must run at once with null stats.
        MgPlayerStats[] got = {null};
        boolean[] called = {false};
        sdk.getPlayerStats(mGame, stats -> { got[0] = stats; called[0] = true; });
        assertTrue(called[0]);
        assertNull(got[0]);

        // Achievements while signed out sign in first (9002) and then open the screen.
        sdk.openGPGSAchievements();
        // The next started-for-result activity is the achievements screen. This shows that the
        // sign-in step starts no activity ahead of it here.
        ShadowLooper.idleMainLooper();
        assertEquals(9003, game.getNextStartedActivityForResult().requestCode);

        PlatformSDKLuaHelper.onAchieveLevelToJava(12); // level achievements at 5 and 10 of 5, 10, 20
        PlatformSDKLuaHelper.onTopup(); // the first VIP achievement
        // Incremental steps add up: 2 and then 3 give the 5 steps checked on the achievements
        // intent.
        sdk.unlockIncrementalAchievement("achievement_collector", 2);
        sdk.unlockIncrementalAchievement("achievement_collector", 3);
        // Leaderboard scores: 900 was sent while signed out and never arrived. Of 300 and 200, the
        // screen reports 300, so the best score is kept.
        sdk.setLeaderboard("leaderboard_top_level", 300);
        sdk.setLeaderboard("leaderboard_top_level", 200);

        sdk.openGPGSAchievements();
        ShadowLooper.idleMainLooper();
        // The achievements screen intent carries the unlocked ids and the per-achievement step
        // counts as extras. achievement_early is missing because it was unlocked while signed out.
        Intent achievements = game.getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("achievement_level_5", "achievement_level_10", "achievement_first_topup"),
                achievements.getStringArrayListExtra("unlocked"));
        assertEquals(5, achievements.getIntExtra("steps.achievement_collector", 0));

        // With no id given, the first configured leaderboard is opened, which is
        // leaderboard_top_level.
        sdk.openGPGSLeaderboards(); // the first configured one
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult board = game.getNextStartedActivityForResult();
        assertEquals(9004, board.requestCode);
        assertEquals("leaderboard_top_level", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals(300L, board.intent.getLongExtra("score", 0));
    }

    @Test
    public void playGamesFromTheUserCenter() throws Exception {
        startGame();
        // The member is saved before _ShowUserCenter, so the user center opens for a stored
        // member.
        SharedPreferencesManager.getInstance(mGame).saveMember(new SMember(7, "alice", "Alice A", "tok-7", false, 1L, true,
                "a@x", false, "platform", 0, ""));
        PlatformAPI._ShowUserCenter("3009");
        // _ShowUserCenter only starts an intent from the game. Robolectric does not launch it, so
        // the test builds and sets up the user center activity from that intent.
        RaltatecUserCenterActivity uc = Robolectric.buildActivity(RaltatecUserCenterActivity.class,
                Shadows.shadowOf(mGame).getNextStartedActivity()).setup().get();
        ShadowActivity center = Shadows.shadowOf(uc);
        // The label shows the action the sign-in button will take, so "Sign in" means signed out.
        assertEquals("Sign in to Google Play Games", label(uc));

        // While signed out, the first achievements click only signs in. The second click opens the
        // screen under 9003.
        click(uc, "btnGPGSAchievement"); // signs in; the panel shows it
        assertEquals("Sign out of Google Play Games", label(uc));
        click(uc, "btnGPGSAchievement");
        ShadowActivity.IntentForResult screen = center.getNextStartedActivityForResult();
        assertEquals(9003, screen.requestCode);

        // The player signs out inside the Play Games screen, which comes back asking to reconnect.
        center.receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertEquals("Sign in to Google Play Games", label(uc));

        // The same button toggles: here it signs in, and at the later click it signs out.
        click(uc, "btnSigninGooglePlayGames");
        assertEquals("Sign out of Google Play Games", label(uc));
        click(uc, "btnGPGSLeaderboard");
        ShadowActivity.IntentForResult board = center.getNextStartedActivityForResult();
        assertEquals(9004, board.requestCode);
        assertEquals("leaderboard_top_level", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        click(uc, "btnSigninGooglePlayGames");
        assertEquals("Sign in to Google Play Games", label(uc));
        // The signed-out state is checked through the user center's context as well as through the
        // label.
        assertFalse(GooglePlayGameServicesExecutor.getInstance(uc).isSignedIn());
    }

    // ---- helpers

    private void startGame() throws Exception {
        // startApp returns an activity controller; only the activity is kept.
        mGame = TestSupport.startApp(mServer).get();
        // Popped and thrown away, so later getNextStartedActivity calls, such as the user center
        // launch, return only what the test itself started.
        Shadows.shadowOf(mGame).getNextStartedActivity(); // the storage prompt
    }

    /**
     * Views are found by resource name through ViewUtil.getId. Idling afterwards lets the click's
     * posted work and Play Games answers finish before the caller asserts.
     */
    private static void click(RaltatecUserCenterActivity aUc, String aName) {
        aUc.findViewById(ViewUtil.getId(aName)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the sign-in label text, which every sign-in state assertion relies on.
     */
    private static String label(RaltatecUserCenterActivity aUc) {
        return ((TextView) aUc.findViewById(ViewUtil.getId("txtSigninGooglePlayGames"))).getText().toString();
    }

    /** Robolectric keeps classes loaded between tests: the Play Games stand-in's player starts signed out with nothing. */
    private static void resetPlayGames() throws Exception {
        String games = "com.google.android.gms.games.";
        // The fields are static, so a null target is passed to set them.
        field(games + "GamesSignInClient", "sSignedIn").setBoolean(null, false);
        field(games + "GamesSignInClient", "sSessions").setInt(null, 0);
        ((Collection<?>) field(games + "AchievementsClient", "sUnlocked").get(null)).clear();
        ((Map<?, ?>) field(games + "AchievementsClient", "sSteps").get(null)).clear();
        ((Map<?, ?>) field(games + "LeaderboardsClient", "sBestScores").get(null)).clear();
    }

    /**
     * Looks the class up by name and opens a private field for access. A missing class or field
     * throws, which fails setUp or tearDown at once.
     */
    private static Field field(String aClass, String aName) throws Exception {
        Field f = Class.forName(aClass).getDeclaredField(aName);
        f.setAccessible(true);
        return f;
    }
}

/*
 * Drives rewards, app invites, cash out, the update check, permission prompts, screenshots and
 * game event logging end to end under Robolectric with ShadowPlatformAPI, against a local platform
 * server started per test. Work enters through PlatformSDKLuaHelper, PlatformAPI or
 * RaltatecAndroidSdk. Results are checked in the requests and responses the server recorded, in
 * the dialogs and started activities on the game, and in SharedPreferencesManager and the
 * AppsFlyer event list. Network answers arrive asynchronously, so tests poll with
 * StartGame.idleUntil. Helpers log a member in or register one over HTTP and store it, and they
 * find the last showing dialog of a class and its views by resource name.
 */
package id.co.raltatec.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrenia.summer.PlatformAPI;
import com.lanrenia.summer.ShadowPlatformAPI;
import com.lanrenia.summer.helper.PlatformSDKLuaHelper;
import com.raltatec.android.dressupdiary.AppActivity;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import id.co.raltatec.android.analytics.EventLogger;
import id.co.raltatec.android.analytics.EventLoggerFactory;
import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.RewardManager;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;
import id.co.raltatec.android.sdk.core.net.response.CheckRewardResponse;
import id.co.raltatec.android.sdk.core.net.response.MgRegistrationResponse;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.sdk.ui.dialogfragment.CashOutDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.WelcomeDialogFragment;
import standin.AnalyticsEndpoints;
import standin.CoreEndpoints;
import standin.PlatformServer;
import standin.StartGame;

/** Rewards, app invites, cash out, update check, permissions, screenshots and game events, from their entry points. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformAPI.class)
public class PlatformExtrasJobsTest {
    /**
     * Invite endpoints under the platform API path: init creates an invitation, and execute
     * registers it for the invitee.
     */
    private static final String KInviteInit = PlatformServer.KApiPath + "/member/invite/init";
    private static final String KInviteExecute = PlatformServer.KApiPath + "/member/invite/execute";
    /**
     * The chosen game server and character. Its server id 1 and character c1 reappear as the
     * server_id "1" and char_id "c1" that reward claims and cash out send.
     */
    private static final String KServerChosen = "{\"aServerId\":1,\"aCharId\":\"c1\",\"aCharName\":\"Rose\",\"aLevel\":3,\"aVipServer\":0}";

    /**
     * Local platform server, created per test in setUp.
     */
    private PlatformServer mServer;
    /**
     * Kept so the game event test can pause and stop the activity.
     */
    private ActivityController<AppActivity> mController;
    private AppActivity mGame;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mController = TestSupport.startApp(mServer);
        mGame = mController.get();
        Shadows.shadowOf(mGame).getNextStartedActivity(); // the storage prompt
        // Clears AppsFlyer events left by startup and earlier tests, so af and has see only this
        // test's events.
        AppsFlyerLib.getInstance().events.clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void installRewardFromTheGameIsShownAndClaimedOnce() throws Exception {
        login("tester");
        // A chosen server is needed before reward claims and cash out. The test waits for the
        // server login request, so the SDK holds server 1 before going on.
        PlatformSDKLuaHelper.authGameServerSucess(KServerChosen);
        StartGame.waitFor(mServer, CoreEndpoints.KServerLoginPath);

        // While install is offered, a reward notice for c1 claims it with type install and the
        // chosen server and character.
        PlatformSDKLuaHelper.notiftReward("{\"playerId\":\"c1\"}");
        StartGame.waitFor(mServer, CoreEndpoints.KRewardPath);
        PlatformServer.Request claim = mServer.requestsTo(CoreEndpoints.KRewardPath).get(0);
        assertEquals("install", claim.param("type"));
        assertEquals("c1", claim.param("char_id"));
        assertEquals("1", claim.param("server_id"));
        // The status dialog appears only after the claim's answer comes back, so the test polls
        // for it.
        assertTrue(StartGame.idleUntil(() -> dialogText(mGame, StatusDialogFragment.class, "txtStatusMessage") != null));
        assertEquals("Thank you for installing! You received 100 gems.", dialogText(mGame, StatusDialogFragment.class, "txtStatusMessage"));
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mGame);
        // A claimed type's slot is emptied but its comma is kept. "install,daily_login,share"
        // becomes ",daily_login,share".
        assertEquals(",daily_login,share", prefs.loadRewardTypes());
        // Characters who received a type are recorded per type, wrapped in parentheses.
        assertEquals("(c1)", prefs.loadReceivedRewardMembers("install"));
        click(mGame, StatusDialogFragment.class, "btnStatusOk");

        // No longer offered: nothing is sent.
        PlatformSDKLuaHelper.notiftReward("{\"playerId\":\"c1\"}");
        // The install slot is empty now, so the notice stops before any request; the count stays
        // at one.
        ShadowLooper.idleMainLooper();
        assertEquals(1, mServer.requestsTo(CoreEndpoints.KRewardPath).size());

        // A new init offers every type again; the platform refuses the second claim and nothing is shown.
        RaltatecAndroidSdk.getInstance(mGame).onCreate(mGame);
        assertTrue(StartGame.idleUntil(() -> prefs.loadRewardTypes().startsWith("install")));
        PlatformSDKLuaHelper.notiftReward("{\"playerId\":\"c1\"}");
        // The result is not asserted; the wait only lets the second claim's response come back.
        StartGame.idleUntil(() -> mServer.requestsTo(CoreEndpoints.KRewardPath).size() == 2
                && mServer.requestsTo(CoreEndpoints.KRewardPath).get(1).response != null);
        // The sleep and the extra idle let the response's callback reach the main thread before
        // the test asserts that no dialog showed.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The server refuses the repeated claim with error -11 in its body.
        assertTrue(mServer.requestsTo(CoreEndpoints.KRewardPath).get(1).response.contains("\"error\":-11"));
        assertNull(dialogText(mGame, StatusDialogFragment.class, "txtStatusMessage"));
    }

    @Test
    public void checkedRewardIsConfirmedAndUnofferedTypesEndNotFound() throws Exception {
        login("tester");
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        Object[] got = new Object[2];
        // The callback receives the error code and, on success, a CheckRewardResponse.Reward.
        sdk.checkReward(mGame, "c1", "daily_login", (e, r) -> { got[0] = e; got[1] = r; });
        assertTrue(StartGame.idleUntil(() -> got[0] != null));
        assertEquals(TError.KErrNone, got[0]);
        CheckRewardResponse.Reward reward = (CheckRewardResponse.Reward) got[1];

        // The confirmation carries the reward id returned by the check.
        sdk.notifyRewardSuccess(mGame, "c1", "daily_login", reward.getRewardId());
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mGame);
        assertTrue(StartGame.idleUntil(() -> !prefs.loadRewardTypes().contains("daily_login")));
        assertTrue(mServer.requestsTo(CoreEndpoints.KRewardSuccessPath).get(0).response.contains("\"error\":0"));
        // Confirming daily_login empties its slot: "install,daily_login,share" becomes
        // "install,,share".
        assertEquals("install,,share", prefs.loadRewardTypes());
        assertEquals("(c1)", prefs.loadReceivedRewardMembers("daily_login"));

        // A confirmed reward is still recorded when no types are cached.
        got[0] = null;
        sdk.checkReward(mGame, "c1", "share", (e, r) -> { got[0] = e; got[1] = r; });
        assertTrue(StartGame.idleUntil(() -> got[0] != null));
        // The type cache is nulled between the check and the confirmation. The received member
        // must still be recorded.
        prefs.saveRewardTypes(null);
        sdk.notifyRewardSuccess(mGame, "c1", "share", ((CheckRewardResponse.Reward) got[1]).getRewardId());
        assertTrue(StartGame.idleUntil(() -> "(c1)".equals(prefs.loadReceivedRewardMembers("share"))));
        // The cache is restored so the unoffered-type checks below see the usual three types.
        prefs.saveRewardTypes("install,,share");

        // Types not offered end at once with KErrNotFound.
        got[0] = null;
        sdk.checkReward(mGame, "c1", "vip", (e, r) -> { got[0] = e; got[1] = r; });
        // No wait is needed: for a type missing from the cache, the callback runs before
        // checkReward returns.
        assertEquals(TError.KErrNotFound, got[0]);
        got[0] = null;
        RewardManager.getInstance(mGame).doNotifyReward("c1", "vip", "", (e, m) -> got[0] = e);
        assertEquals(TError.KErrNotFound, got[0]);
        // No request has gone to the reward path in this test. The successful checks and
        // confirmations therefore use other paths, and the vip calls stopped before sending
        // anything.
        assertTrue(mServer.requestsTo(CoreEndpoints.KRewardPath).isEmpty());

        // A cached type the platform does not know (-1) is dropped.
        prefs.saveRewardTypes("install,,share,bonus");
        got[0] = null;
        sdk.checkReward(mGame, "c1", "bonus", (e, r) -> { got[0] = e; got[1] = r; });
        assertTrue(StartGame.idleUntil(() -> got[0] != null));
        assertEquals(TError.KErrGeneral, got[0]);
        assertNull(got[1]);
        // The unknown type's slot is emptied and its comma kept: "install,,share,bonus" becomes
        // "install,,share,".
        assertEquals("install,,share,", prefs.loadRewardTypes());
    }

    @Test
    public void appInviteFromTheGameIsRegisteredByTheInviteeFromItsLink() throws Exception {
        login("tester");
        PlatformSDKLuaHelper.openAppInvites("{\"playerId\":\"c1\"}");
        StartGame.waitFor(mServer, KInviteInit);
        // The init response carries promotion_code and link, which later steps compare against.
        PlatformServer.Request init = mServer.requestsTo(KInviteInit).get(0);
        assertEquals("c1", init.param("char_id"));
        JsonObject invitation = new JsonParser().parse(init.response).getAsJsonObject();
        String code = invitation.get("promotion_code").getAsString();
        String link = invitation.get("link").getAsString();

        // The share chooser starts only after init answers, so the test polls for it.
        assertTrue(StartGame.idleUntil(() -> Shadows.shadowOf(mGame).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(mGame).getNextStartedActivityForResult();
        // The chooser wraps the actual share intent in EXTRA_INTENT, and its text ends with the
        // link.
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // Delivering RESULT_OK for the chooser logs an AppsFlyer invite event whose content id is
        // "inv-1".
        Shadows.shadowOf(mGame).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals("inv-1", af("invite").get("af_content_id"));

        // The invitee opens the link: the manifest hands it to the game, which keeps the code.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The link resolves to an entry whose targetActivity is AppActivity, so the manifest
        // reaches the game through an activity alias.
        assertEquals(AppActivity.class.getName(), mGame.getPackageManager().resolveActivity(view, 0).activityInfo.targetActivity);
        // Singletons are reset so that the new activity, built from the VIEW intent, starts from
        // fresh SDK state and stores the code from the link.
        TestSupport.resetSingletons();
        mGame = Robolectric.buildActivity(AppActivity.class, view).setup().get();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mGame);
        assertEquals(code, prefs.loadAppInvitePromotionCode());

        register("invitee1");
        // With a stored code, the invite check sends it to execute as inviter_id together with the
        // invitee's character c2.
        PlatformSDKLuaHelper.CheckAppIncites("{\"playerId\":\"c2\"}");
        assertTrue(StartGame.idleUntil(() -> has("invited")));
        PlatformServer.Request execute = mServer.requestsTo(KInviteExecute).get(0);
        assertEquals(code, execute.param("inviter_id"));
        assertEquals("c2", execute.param("char_id"));
        assertTrue(execute.response.contains("\"error\":0"));
        assertEquals(code, af("invited").get("af_content_id"));
        // After a successful execute the stored code is cleared to an empty string, which is why
        // the next check sends nothing.
        assertEquals("", prefs.loadAppInvitePromotionCode());

        // Without a code nothing is sent.
        PlatformSDKLuaHelper.CheckAppIncites("{\"playerId\":\"c2\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(1, mServer.requestsTo(KInviteExecute).size());
    }

    @Test
    public void cashOutThroughItsDialog() throws Exception {
        login("tester");
        PlatformSDKLuaHelper.authGameServerSucess(KServerChosen);
        StartGame.waitFor(mServer, CoreEndpoints.KServerLoginPath);
        String[] result = new String[1];
        // The callback joins error, message, sku and transaction id with "|" so a single string
        // can be compared.
        RaltatecAndroidSdk.getInstance(mGame).openCashOut(mGame, (e, m, sku, txn) -> result[0] = e + "|" + m + "|" + sku + "|" + txn);
        // The navigate event is logged when openCashOut is called, before the dialog shows.
        assertEquals("Cash Out", af("navigate").get("screen"));
        assertTrue(StartGame.idleUntil(() -> showing(mGame, CashOutDialogFragment.class) != null));

        // A number no operator serves: the platform's message, nothing to cash out.
        setText(CashOutDialogFragment.class, "etCashOutPhone", "0899-000000");
        click(mGame, CashOutDialogFragment.class, "btnCashOutCheck");
        assertTrue(StartGame.idleUntil(() -> !"".equals(dialogText(mGame, CashOutDialogFragment.class, "txtCashOutStatus"))));
        assertEquals("No operator found for this number", dialogText(mGame, CashOutDialogFragment.class, "txtCashOutStatus"));
        // With no operator found, the execute button stays disabled.
        assertFalse(view(mGame, CashOutDialogFragment.class, "btnCashOutExecute").isEnabled());

        setText(CashOutDialogFragment.class, "etCashOutPhone", "0812-3456789");
        click(mGame, CashOutDialogFragment.class, "btnCashOutCheck");
        // The result is not asserted. The wait is for a second operators lookup whose operator
        // label reads "Operator A".
        StartGame.idleUntil(() -> mServer.requestsTo(PlatformServer.KApiPath + "/cashout/operators").size() == 2
                && "Operator A".equals(dialogText(mGame, CashOutDialogFragment.class, "txtCashOutOperator")));
        click(mGame, CashOutDialogFragment.class, "btnCashOutExecute");
        StartGame.idleUntil(() -> result[0] != null);
        // The message, sku and transaction id all come from the server's execute answer.
        assertEquals("KErrNone|Operator A 10.000 sent to +628123456789|cashout.opa.10000|CO1", result[0]);
        assertEquals("1", mServer.requestsTo(PlatformServer.KApiPath + "/cashout/execute").get(0).param("server_id"));
        // The cash out value reaches AppsFlyer as the string "10000.0".
        assertEquals("10000.0", af("cash_out").get("value"));
        // After success the dialog is closed, so no status text can be found.
        assertNull(dialogText(mGame, CashOutDialogFragment.class, "txtCashOutStatus"));

        // Closing the dialog ends with KErrCancel.
        result[0] = null;
        RaltatecAndroidSdk.getInstance(mGame).openCashOut(mGame, (e, m, sku, txn) -> result[0] = e + "|" + sku);
        // Reopening fetches the country codes a second time. A non-null status text means the new
        // dialog is showing before it is cancelled.
        StartGame.idleUntil(() -> mServer.requestsTo(PlatformServer.KApiPath + "/cashout/countrycodes").size() == 2
                && dialogText(mGame, CashOutDialogFragment.class, "txtCashOutStatus") != null);
        ((DialogFragment) mGame.getFragmentManager().findFragmentByTag(CashOutDialogFragment.KTag)).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("KErrCancel|null", result[0]);
    }

    @Test
    public void updateCheckTellsOfTheNewerClient() throws Exception {
        Object[] got = new Object[4];
        // The callback receives the error, message, an available flag, a force flag and a URL; the
        // message is not kept.
        RaltatecAndroidSdk.getInstance(mGame).checkForUpdate((e, m, available, force, url) -> {
            got[0] = e; got[1] = available; got[2] = force; got[3] = url;
        });
        assertTrue(StartGame.idleUntil(() -> got[0] != null));
        // The client sends its own version code as the version parameter.
        assertEquals(String.valueOf(NAppUtils.GetVersionCode(mGame)),
                mServer.requestsTo(PlatformServer.KApiPath + "/game/client/update").get(0).param("version"));
        // The server reports an update as available but not forced.
        assertArrayEquals(new Object[] {TError.KErrNone, true, false,
                "https://play.google.com/store/apps/details?id=com.raltatec.android.dressupdiary"}, got);
    }

    @Test
    public void loginScreenAsksForStorageFirst() throws Exception {
        // showLoginView starts the welcome screen for result. The test builds that activity from
        // the started intent.
        PlatformAPI.showLoginView("3009");
        ShadowLooper.idleMainLooper();
        Intent login = Shadows.shadowOf(mGame).getNextStartedActivityForResult().intent;
        Activity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class, login).setup().get();
        ShadowLooper.idleMainLooper();
        // The storage explanation shows first, and the welcome dialog waits until permission is
        // settled.
        assertEquals(welcome.getString(SdkUtils.msgAskingStoragePermissions), dialogText(welcome, StatusDialogFragment.class, "txtStatusMessage"));
        assertNull(showing(welcome, WelcomeDialogFragment.class));

        click(welcome, StatusDialogFragment.class, "btnStatusOk");
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(welcome).getLastRequestedPermission();
        // Acknowledging the explanation requests WRITE_EXTERNAL_STORAGE under request code 14.
        assertEquals(14, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        welcome.onRequestPermissionsResult(14, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        assertNotNull(showing(welcome, WelcomeDialogFragment.class));

        // Read and write refused together: one explanation, not one per permission.
        welcome.onRequestPermissionsResult(14, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(1, welcome.getFragmentManager().getFragments().stream().filter(f -> f instanceof ConfirmDialogFragment).count());
    }

    @Test
    public void permissionRequestsAndTheirResults() throws Exception {
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        ShadowActivity game = Shadows.shadowOf(mGame);

        // LINE: what is missing is asked for under 15 once the explanation is acknowledged.
        assertTrue(sdk.askingForLinePermissions(mGame));
        click(mGame, StatusDialogFragment.class, "btnStatusOk");
        ShadowActivity.PermissionsRequest asked = game.getLastRequestedPermission();
        assertEquals(15, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);

        // A needed permission denied: not settled; the confirm dialog leads to the app details under the same code.
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // A denied needed permission returns false and shows the given message in a confirm
        // dialog. Its OK button starts the app details settings under code 15.
        assertFalse(sdk.onRequestPermissionsResult(15, asked.requestedPermissions, denied, mGame, true, "Needed"));
        assertEquals("Needed", dialogText(mGame, ConfirmDialogFragment.class, "txtConfirmMessage"));
        click(mGame, ConfirmDialogFragment.class, "btnConfirmOk");
        ShadowActivity.IntentForResult settings = game.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(15, settings.requestCode);
        // Code 14 with empty arrays returns true, and the unhandled code 99 returns false.
        assertTrue(sdk.onRequestPermissionsResult(14, new String[0], new int[0], mGame, true, "Needed"));
        assertFalse(sdk.onRequestPermissionsResult(99, new String[0], new int[0], mGame, true, "Needed"));

        // Custom (28): the first ask goes to the system; a needed denial asks again, and without a rationale that
        // leads to the app details.
        String[] camera = {Manifest.permission.CAMERA};
        // With no rationale to show, askPermission goes straight to the system request under 28.
        assertTrue(sdk.askPermission(mGame, camera, "Camera please"));
        assertEquals(28, game.getLastRequestedPermission().requestCode);
        // A denial with the needed flag set returns false and shows the message. Its OK button
        // starts an activity for result under 28.
        assertFalse(sdk.onRequestPermissionsResult(28, camera, new int[] {PackageManager.PERMISSION_DENIED}, mGame, true, "Camera please"));
        assertEquals("Camera please", dialogText(mGame, StatusDialogFragment.class, "txtStatusMessage"));
        click(mGame, StatusDialogFragment.class, "btnStatusOk");
        assertEquals(28, game.getNextStartedActivityForResult().requestCode);
        // The same denial without the needed flag returns true, counting as settled.
        assertTrue(sdk.onRequestPermissionsResult(28, camera, new int[] {PackageManager.PERMISSION_DENIED}, mGame, false, "Camera please"));

        // With a rationale the explanation comes first, then the system dialog again.
        Shadows.shadowOf(mGame.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ShadowActivity.PermissionsRequest before = game.getLastRequestedPermission();
        assertTrue(sdk.askPermission(mGame, camera, "Camera please"));
        // Compared by identity: no new request exists until the explanation's OK is clicked, and
        // only then is a camera request made.
        assertTrue(before == game.getLastRequestedPermission());
        click(mGame, StatusDialogFragment.class, "btnStatusOk");
        assertFalse(before == game.getLastRequestedPermission());
        assertArrayEquals(camera, game.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void screenshotsAreShared() throws Exception {
        // From the game: the engine's file is copied to the app's files, the source deleted and the copy shared.
        File source = new File(mGame.getCacheDir(), "shot.jpg");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        PlatformSDKLuaHelper.takeScreenshot("{\"filePath\":\"" + source.getAbsolutePath() + "\"}");
        // The chooser's stream URI points at the copy, whose path is read back as a file.
        File copy = new File(sharedStream(Shadows.shadowOf(mGame).getNextStartedActivity()).getPath());
        assertFalse(source.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

        // From the SDK: only with the storage permission; the captured screen is written as a JPEG and shared.
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        sdk.takeScreenshot(mGame);
        // Without storage permission nothing is started; granting READ_EXTERNAL_STORAGE enables
        // the capture.
        assertNull(Shadows.shadowOf(mGame).getNextStartedActivity());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        sdk.takeScreenshot(mGame);
        File shot = new File(sharedStream(Shadows.shadowOf(mGame).getNextStartedActivity()).getPath());
        byte[] jpeg = Files.readAllBytes(shot.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the saved capture is a real JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        sdk.openScreenshot(mGame, shot);
        Intent open = Shadows.shadowOf(mGame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(shot), open.getData());
        assertEquals("image/*", open.getType());
    }

    @Test
    public void gameEventsReachAppsFlyerAndTheMainspringLog() throws Exception {
        login("tester");
        PlatformSDKLuaHelper.onAchieveLevelToJava(5);
        PlatformSDKLuaHelper.onCompleteTutorial();
        PlatformSDKLuaHelper.onTopup();
        PlatformSDKLuaHelper.onCharacterCreation("{\"characterClass\":\"stylist\",\"characterName\":\"Rose\"}");
        String version = "{\"aOldVersion\":\"1.0\",\"aNewVersion\":\"1.1\",\"ota\":\"patch\"}";
        // MessageCenterHandler takes an eventName and an eventMsg object. onUpdateStart and
        // onUpdateFinish become update_start and af_update in AppsFlyer, and update in the
        // uploaded log.
        PlatformSDKLuaHelper.MessageCenterHandler("{\"eventName\":\"onUpdateStart\",\"eventMsg\":" + version + "}");
        PlatformSDKLuaHelper.MessageCenterHandler("{\"eventName\":\"onUpdateFinish\",\"eventMsg\":" + version + "}");
        // This is the second character creation, so in the uploaded log it is character_creation
        // index 1.
        PlatformSDKLuaHelper.MessageCenterHandler("{\"eventName\":\"onCharacterCreationPlatformAPI\",\"eventMsg\":{\"characterClass\":\"model\",\"characterName\":\"Lily\"}}");
        RaltatecAndroidSdk.Events events = RaltatecAndroidSdk.getEvents();
        events.onMissionStart("m1", "daily");
        events.onMissionComplete("m1", "daily", true, 50.0, "gold", "done");
        // The item set here goes only with the next consume: the first consume lists "Red dress",
        // and the second lists no items.
        events.setOnConsumeCreditsItem("dress", "Red dress", 2.0);
        events.onConsumeCredits("shop", 30.0);
        events.onConsumeCredits("shop", 5.0);
        events.onNavigate("Shop");
        events.onFinishUserSession();

        assertEquals(5, af("af_level_achieved").get("af_level"));
        // The tutorial event is recorded with null params. af cannot tell that apart from a
        // missing event, so has is checked too.
        assertTrue(af("af_tutorial_completion") == null && has("af_tutorial_completion"));
        assertFalse(has("af_purchase")); // a purchase with a value is not sent to AppsFlyer
        assertEquals("Rose", af("character_creation").get("name"));
        assertEquals("patch", af("update_start").get("af_content_type"));
        assertEquals("1.1", af("af_update").get("new_version"));
        assertEquals(true, af("mission_complete").get("af_success"));
        assertEquals("30.0", af("af_spent_credits").get("af_price"));

        mController.pause().stop(); // the log is uploaded on stop, then deleted
        // The test waits until deactivate_app was uploaded and no mg_analytics_ file is left in
        // the files directory.
        assertTrue(StartGame.idleUntil(() -> ms("deactivate_app", 0) != null
                && mController.get().getFilesDir().list((d, name) -> name.startsWith("mg_analytics_")).length == 0));
        assertEquals(5, ms("achieve_level", 0).getAsJsonObject("user").get("level").getAsInt());
        assertNotNull(ms("complete_tutorial", 0));
        assertNull(ms("purchase", 0));
        assertEquals("model", ms("character_creation", 1).getAsJsonObject("params").get("character_class").getAsString());
        assertEquals("1.0", ms("update", 0).getAsJsonObject("params").get("old_version").getAsString());
        // A mission reward item is named from the value and currency joined by a space, giving
        // "50.0 gold".
        assertEquals("50.0 gold", ms("mission_complete", 0).getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Red dress", ms("consume_credits", 0).getAsJsonArray("items").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(0, ms("consume_credits", 1).getAsJsonArray("items").size());
        assertEquals("Shop", ms("navigate", 0).getAsJsonObject("params").get("screen").getAsString());
        // The session event carries the logged-in member's uid, while deactivate_app carries an
        // empty user object.
        assertEquals(100001, ms("user_session", 0).getAsJsonObject("user").get("uid").getAsInt());
        assertEquals(0, ms("deactivate_app", 0).getAsJsonObject("user").size());

        // Without the product id the Mainspring channel records nothing, and logging and flushing go on.
        TestSupport.resetSingletons();
        TestSupport.metaData().remove(ManifestData.KProductId);
        EventLogger logger = EventLoggerFactory.newLogger(mGame, EventLoggerFactory.KChannelMainspring);
        logger.logNavigate(mGame, "Shop");
        logger.flush();
    }

    // ---- helpers

    /** Logs a stand-in member in over its HTTP API and keeps it as the app's member. */
    private void login(String aUsername) throws Exception {
        // Posts the credentials through the request factory, parses the body into
        // AuthenticationResponse and polls until it arrives.
        AuthenticationResponse[] out = new AuthenticationResponse[1];
        MgSdkOkHttp3RequestFactory.getInstance(mGame).postMgAuthenticationRequestPckg(aUsername, "secret123",
                (status, body) -> out[0] = MgSdkResponseParser.ToResponse(body, AuthenticationResponse.class));
        assertTrue(StartGame.idleUntil(() -> out[0] != null));
        keep(out[0].getMember());
    }

    private void register(String aUsername) throws Exception {
        // Same as login, but it registers a new account whose email is built from the username.
        MgRegistrationResponse[] out = new MgRegistrationResponse[1];
        MgSdkOkHttp3RequestFactory.getInstance(mGame).postRegistrationRequestPckg(aUsername, "secret123", aUsername + "@example.com",
                (status, body) -> out[0] = MgSdkResponseParser.ToResponse(body, MgRegistrationResponse.class));
        assertTrue(StartGame.idleUntil(() -> out[0] != null));
        keep(out[0].getMember());
    }

    private void keep(SMember aMember) {
        // A failed login or registration leaves no member and stops the test here.
        assertNotNull(aMember);
        SharedPreferencesManager.getInstance(mGame).saveMember(aMember);
    }

    private static DialogFragment showing(Activity aActivity, Class<?> aDialog) {
        // Idling first lets pending fragment transactions commit. The loop keeps the last matching
        // fragment whose dialog is showing, and returns null when none is.
        ShadowLooper.idleMainLooper();
        DialogFragment found = null;
        for (Fragment f : aActivity.getFragmentManager().getFragments()) {
            if (aDialog.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
                found = (DialogFragment) f;
        }
        return found;
    }

    private static android.view.View view(Activity aActivity, Class<?> aDialog, String aId) {
        DialogFragment dialog = showing(aActivity, aDialog);
        // Looks the view up by resource name inside the showing dialog; it is null when no dialog
        // of that class shows.
        return dialog == null ? null : dialog.getView().findViewById(ViewUtil.getId(aId));
    }

    /** The text of a view of the last showing dialog of that class, or null when none shows. */
    private static String dialogText(Activity aActivity, Class<?> aDialog, String aId) {
        TextView text = (TextView) view(aActivity, aDialog, aId);
        return text == null ? null : text.getText().toString();
    }

    private static void click(Activity aActivity, Class<?> aDialog, String aId) {
        // The dialog must be showing; the main looper is idled so the click's effects land before
        // the caller asserts.
        view(aActivity, aDialog, aId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void setText(Class<?> aDialog, String aId, String aText) {
        ((EditText) view(mGame, aDialog, aId)).setText(aText);
    }

    /** The stream a share chooser hands on. */
    private static Uri sharedStream(Intent aChooser) {
        Intent share = aChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser must wrap an ACTION_SEND intent; its EXTRA_STREAM is returned.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    private static boolean has(String aEvent) {
        // True whenever an event of that name was recorded, even one with null params.
        for (Map.Entry<String, Map<String, Object>> e : AppsFlyerLib.getInstance().events) if (e.getKey().equals(aEvent)) return true;
        return false;
    }

    /** The params of the first AppsFlyer event of that name. */
    private static Map<String, Object> af(String aEvent) {
        for (Map.Entry<String, Map<String, Object>> e : AppsFlyerLib.getInstance().events) if (e.getKey().equals(aEvent)) return e.getValue();
        return null;
    }

    /** The n-th event of that name the Mainspring log uploaded. */
    private JsonObject ms(String aEvent, int aIndex) {
        // n counts matches and is compared before it is incremented, so aIndex 0 returns the first
        // match and 1 returns the second. If there are fewer matches it returns null.
        int n = 0;
        for (JsonObject e : AnalyticsEndpoints.events(mServer)) {
            if (e.get("event").getAsString().equals(aEvent) && n++ == aIndex) return e;
        }
        return null;
    }
}

/*
 * Drives the SDK's sign-in flows end to end under Robolectric, starting each one from the game
 * activity's own entry points (the engine helper calls, PlatformAPI and the SDK facade) against a
 * local PlatformServer that records requests and their responses per path. A test calls start,
 * triggers a flow, and then openWelcome or openPage takes the started intent off the game's queue
 * and builds the sign-in activity from it. click, type, status and confirm work on that activity's
 * dialog fragments, found by tag, and idle the main looper so posted work runs. deliver waits for
 * the screen to finish, hands its result back to the game under the intent saved in mStarted, and
 * parses the one callback recorded in ShadowPlatformAPI.CALLS, so openWelcome must run before
 * deliver for the same screen. The PlatformAPI login flag is singleton state that outlives a test,
 * so it is reset on start and in tearDown.
 */
package id.co.raltatec.android.sdk.ui.activity;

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
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrenia.summer.PlatformAPI;
import com.lanrenia.summer.ShadowPlatformAPI;
import com.lanrenia.summer.helper.PlatformSDKLuaHelper;
import com.raltatec.android.dressupdiary.AppActivity;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.After;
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

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.SharedSettingsManager;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.listener.MgUIListener;
import standin.PlatformServer;
import standin.StartGame;

/** Sign-in screen, sessions and game server selection, each job from the game's own entry point. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformAPI.class)
public class SignInJobsTest {
    /**
     * Fragment tags the helpers pass to findFragmentByTag; a helper fails its "is open" assertion
     * when the screen has no dialog under the tag.
     */
    private static final String KLogin = "RaltatecLoginDialogFragment", KWelcome = "WelcomeDialogFragment",
            KRegistration = "RegistrationDialogFragment", KStatus = "StatusDialogFragment", KConfirm = "ConfirmDialogFragment";

    /**
     * Local HTTP server; the tests count and inspect its requestsTo lists, and a later request to
     * a path sits at a higher index.
     */
    private PlatformServer mServer;
    /**
     * Kept so the session test can pause and resume the game and trigger its resume-time session
     * check.
     */
    private ActivityController<AppActivity> mController;
    /**
     * Every sign-in screen or web page is taken from this activity's queue of started activities.
     */
    private AppActivity mGame;
    /**
     * Set by openWelcome and read by deliver, which returns the screen's result against this
     * intent, so it must belong to the screen being delivered.
     */
    private ShadowActivity.IntentForResult mStarted;

    /** Starts the stand-in and the game; with aStorage the storage permissions are granted first. */
    private void start(boolean aStorage) throws Exception {
        // Granting before the game starts decides how the screen treats storage; without the grant
        // it asks first, which denyStorage answers.
        if (aStorage) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        mServer = TestSupport.startServer();
        // Cleared before the game starts so a flag left set by an earlier test cannot change this
        // run.
        PlatformAPI.getInstance().setisLogin(false);
        mController = TestSupport.startApp(mServer);
        mGame = mController.get();
    }

    @After
    public void tearDown() {
        PlatformAPI.getInstance().setisLogin(false); // PlatformAPI outlives the test in Robolectric's class loader
        // mServer is still null when start never ran or failed before the server was up.
        if (mServer != null) mServer.stop();
    }

    // ---------------------------------------------------------------- 1. platform login

    @Test
    public void platformLoginHandsTheMemberToTheEngine() throws Exception {
        start(true);
        // First round: back on the welcome screen finishes it with RESULT_CANCELED, and the engine
        // gets an error JSON rather than a member.
        PlatformAPI.showLoginView("3009");
        RaltatecWelcomeActivity w = openWelcome(1);
        w.onBackPressed();
        // The overload asserts the cancelled result code, and the same call hands that result to
        // the game.
        JsonObject cancelled = deliver(w, Activity.RESULT_CANCELED);
        assertEquals("error", cancelled.get("state").getAsString());
        assertEquals("Login is cancelled", cancelled.get("message").getAsString());

        PlatformAPI.showLoginView("3009");
        w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");

        // Blank fields are refused on the device, so the status dialog is already open and status
        // needs no wait.
        click(w, KLogin, "btnLogin");
        assertEquals(w.getString(SdkUtils.msgBlankUsernamePassword), status(w));

        type(w, KLogin, "edtUsername", "tester");
        type(w, KLogin, "edtPassword", "wrong-password");
        click(w, KLogin, "btnLogin");
        // A wrong password is refused by the server, so awaitStatus polls until the reply opens
        // the status dialog.
        assertEquals(w.getString(SdkUtils.msgWrongUsernameOrPassword), awaitStatus(w));

        type(w, KLogin, "edtPassword", "secret123");
        click(w, KLogin, "btnLogin");
        JsonObject json = deliver(w);
        // The member the server returned to the successful auth request; the engine's userId and
        // userToken must match it.
        JsonObject member = last("/v1/member/auth").getAsJsonObject("member");
        assertEquals("success", json.get("state").getAsString());
        assertEquals("login", json.get("event").getAsString());
        assertEquals(member.get("id").getAsLong(), json.get("userId").getAsLong());
        assertEquals(member.get("mg_token").getAsString(), json.get("userToken").getAsString());
        assertEquals("tester", json.get("username").getAsString());
        assertEquals(0, json.get("userType").getAsInt());
        // Two auth requests reach the server (wrong and right password); the blank attempt never
        // left the device.
        assertEquals(2, mServer.requestsTo("/v1/member/auth").size());
    }

    // ---------------------------------------------------------------- 2. registration

    @Test
    public void registrationChecksItsFieldsAndCreatesTheMember() throws Exception {
        start(true);
        // switchUser opens the sign-in screen for a fresh login, under request code 1 as
        // openWelcome checks.
        PlatformSDKLuaHelper.switchUser();
        RaltatecWelcomeActivity w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");
        click(w, KLogin, "btnLoginRegistration");

        // The first three attempts fail local checks: bad email, empty username, mismatched
        // confirmation.
        register(w, "newbie", "pass1234", "pass1234", "not-an-email");
        assertEquals(w.getString(SdkUtils.lblEmailIsNotValid), status(w));
        register(w, "", "pass1234", "pass1234", "newbie@example.com");
        assertEquals(w.getString(SdkUtils.lblAllFieldsRequired), status(w));
        register(w, "newbie", "pass1234", "pass9999", "newbie@example.com");
        assertEquals(w.getString(SdkUtils.lblPasswordDoNotMatch), status(w));
        // None of the three failed attempts reached the register endpoint.
        assertEquals(0, mServer.requestsTo("/v1/member/register").size());

        // The server already knows "tester", so this refusal arrives asynchronously.
        register(w, "tester", "pass1234", "pass1234", "newbie@example.com");
        assertEquals(w.getString(SdkUtils.lblUsernameAlreadyExist), awaitStatus(w));

        register(w, "newbie", "pass1234", "pass1234", "newbie@example.com");
        JsonObject json = deliver(w);
        assertEquals("newbie", json.get("username").getAsString());
        assertEquals(0, json.get("userType").getAsInt());
        // The email given at registration is kept as the last email in the preferences.
        assertEquals("newbie@example.com", SharedPreferencesManager.getInstance(mGame).loadLastEmail());
    }

    // ---------------------------------------------------------------- 3. play now

    @Test
    public void playNowRegistersAGuestAndLogsInWithItsTokenNextTime() throws Exception {
        start(false); // without storage access the guest's token is kept in the preferences
        PlatformSDKLuaHelper.switchUser();
        RaltatecWelcomeActivity w = openWelcome(1);
        // Without the grant the screen asks for storage on opening, and that must be answered
        // before play now.
        denyStorage(w);
        click(w, KWelcome, "btnPlayNow");
        JsonObject first = deliver(w);
        // userType 1 marks the guest, against 0 for the password and registration logins above.
        assertEquals(1, first.get("userType").getAsInt());
        String guest = first.get("username").getAsString();
        JsonObject registered = last("/v1/member/register");
        assertEquals(guest + "@" + guest + ".com", mServer.requestsTo("/v1/member/register").get(0).param("email"));
        String token = registered.getAsJsonObject("member").get("mg_token").getAsString();

        // Second round: play now must log in with the stored token through /v1/member instead of
        // registering again.
        PlatformSDKLuaHelper.switchUser();
        w = openWelcome(1);
        denyStorage(w);
        click(w, KWelcome, "btnPlayNow");
        JsonObject second = deliver(w);
        assertEquals(token, mServer.requestsTo("/v1/member").get(0).param("token"));
        assertEquals(guest, second.get("username").getAsString());
        assertEquals(1, second.get("userType").getAsInt());
        // The register count stays at one, so the guest was reused.
        assertEquals(1, mServer.requestsTo("/v1/member/register").size());
    }

    // ---------------------------------------------------------------- 4. stored accounts

    @Test
    public void storedAccountsLogInAndAreDeletedAfterConfirming() throws Exception {
        start(true);
        login("tester", "secret123");
        // Token saved by the login, used below to recognise token logins in /v1/member requests.
        String token = SharedPreferencesManager.getInstance(mGame).loadMgToken();

        PlatformSDKLuaHelper.switchUser();
        RaltatecWelcomeActivity w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");
        click(w, KLogin, "btnAccountList");
        // The row is built straight from the adapter and is not a child laid out in the grid.
        View row = accountRow(w, 0);
        assertEquals("tester", ((TextView) row.findViewById(ViewUtil.getId("txtAccountUsername"))).getText().toString());
        // Clicking a row fills in the login dialog; logging in from there then sends the stored
        // token instead of a password.
        grid(w).performItemClick(row, 0, 0); // the row opens the login dialog filled in for the account
        assertEquals("tester", text(w, KLogin, "edtUsername"));
        click(w, KLogin, "btnLogin");
        JsonObject json = deliver(w);
        assertEquals(token, mServer.requestsTo("/v1/member").get(0).param("token"));
        assertEquals("tester", json.get("username").getAsString());

        // The password was changed elsewhere: the stored token is refused and the login dialog asks for the new one.
        String password = resetPassword("tester@example.com", "3", "blue");
        PlatformSDKLuaHelper.switchUser();
        w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");
        click(w, KLogin, "btnAccountList");
        // The row's own login button tries the stored token, which the server now refuses after
        // the reset.
        accountRow(w, 0).findViewById(ViewUtil.getId("btnAccountLogin")).performClick();
        assertEquals(w.getString(SdkUtils.msgPasswordChanged), awaitStatus(w));
        // The second /v1/member request is the refused attempt, still carrying the old token.
        assertEquals(token, mServer.requestsTo("/v1/member").get(1).param("token"));
        assertEquals("tester", text(w, KLogin, "edtUsername"));
        type(w, KLogin, "edtPassword", password);
        click(w, KLogin, "btnLogin");
        assertEquals("tester", deliver(w).get("username").getAsString());
        // The second auth request is the one sent with the new password.
        assertEquals(password, mServer.requestsTo("/v1/member/auth").get(1).param("password"));

        PlatformSDKLuaHelper.switchUser();
        w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");
        click(w, KLogin, "btnAccountList");
        // Deleting asks first; the confirm message has the username formatted into it.
        accountRow(w, 0).findViewById(ViewUtil.getId("btnAccountDelete")).performClick();
        assertEquals(String.format(w.getString(SdkUtils.msgRemoveAccount), "tester"), confirm(w, true));
        List<SAccount> left = SharedSettingsManager.getInstance(w).loadSharedAccount(true);
        // After the delete the stored list may come back either null or empty.
        assertTrue(left == null || left.isEmpty());
        // The open grid is refreshed, not only the stored list.
        assertEquals(0, grid(w).getAdapter().getCount());
    }

    // ---------------------------------------------------------------- 5. automatic and full-screen login

    @Test
    public void automaticLoginRegistersAGuestThenReusesItsToken() throws Exception {
        start(true);
        // SDK facade for the game activity; the calls below open the sign-in screen without the
        // engine helper.
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        sdk.automaticLogin(false, null);
        RaltatecWelcomeActivity w = openWelcome(1);
        // The intent extra carries 17 while the activity is started under request code 1, as
        // openWelcome checks.
        assertEquals(17, mStarted.intent.getIntExtra("id.co.raltatec.android.sdk.requestCode", 0));
        JsonObject first = deliver(w);
        assertEquals(1, first.get("userType").getAsInt());
        // With no stored session, the automatic login registers a guest.
        assertEquals(1, mServer.requestsTo("/v1/member/register").size());

        sdk.automaticLogin(false, null);
        w = openWelcome(1);
        JsonObject second = deliver(w);
        // Second round: the first login's userToken is sent to /v1/member, and the same guest
        // comes back.
        assertEquals(first.get("userToken").getAsString(), mServer.requestsTo("/v1/member").get(0).param("token"));
        assertEquals(first.get("username").getAsString(), second.get("username").getAsString());

        // Without a session the only stored account logs in by itself.
        sdk.silentLogout();
        sdk.automaticLogin(false, null);
        w = openWelcome(1);
        JsonObject third = deliver(w);
        assertEquals(first.get("username").getAsString(), third.get("username").getAsString());
        // The second /v1/member request is this third round; still a single registration.
        assertEquals(2, mServer.requestsTo("/v1/member").size());
        assertEquals(1, mServer.requestsTo("/v1/member/register").size());
    }

    @Test
    public void fullScreenLoginIgnoresBack() throws Exception {
        start(true);
        // The listener ignores every event; only the screen's behaviour is checked.
        RaltatecAndroidSdk.getInstance(mGame).fullScreenLogin((MgUIListener) aType -> { });
        RaltatecWelcomeActivity w = openWelcome(1);
        assertTrue(mStarted.intent.getBooleanExtra("id.co.raltatec.android.sdk.login.fullscreen", false));
        dialogView(w, KWelcome);
        // The welcome dialog is not cancelable, so back has nothing to close and the activity
        // stays open.
        assertFalse(((DialogFragment) w.getFragmentManager().findFragmentByTag(KWelcome)).isCancelable());
        w.onBackPressed();
        assertFalse(w.isFinishing());
    }

    // ---------------------------------------------------------------- 6. forgot password

    @Test
    public void forgotPasswordAsksTheSecretQuestionThenReturnsToLogin() throws Exception {
        start(true);
        PlatformSDKLuaHelper.switchUser();
        RaltatecWelcomeActivity w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");
        click(w, KLogin, "txtForgotPassword");
        // Tag of the password reset dialog, used like the K constants.
        String forgot = "ForgotPasswordDialogFragment";

        // Empty and malformed emails are refused on the device with a status message.
        click(w, forgot, "btnSubmit");
        assertEquals(w.getString(SdkUtils.lblPleaseEnterAnEmail), status(w));
        type(w, forgot, "edtEmail", "tester-at-example");
        click(w, forgot, "btnSubmit");
        assertEquals(w.getString(SdkUtils.lblEmailIsNotValid), status(w));

        type(w, forgot, "edtEmail", "tester@example.com");
        click(w, forgot, "btnSubmit");
        final View view = dialogView(w, forgot);
        // The secret question section appears only after the server answers, so the test polls its
        // visibility.
        await(() -> view.findViewById(ViewUtil.getId("llSecretQuestion")).getVisibility() == View.VISIBLE);
        assertEquals(1, mServer.requestsTo("/v1/member/getSecretQuestion").size());
        Spinner questions = (Spinner) view.findViewById(ViewUtil.getId("spnSecretQuestion"));
        assertEquals(4, questions.getCount()); // "choose a question" and the stand-in's three
        // Position 3 in the spinner is sent as question_id "3", as asserted below.
        questions.setSelection(3);
        type(w, forgot, "edtSecretAnswer", "blue");
        click(w, forgot, "btnSubmit");

        assertEquals(w.getString(SdkUtils.lblSuccessfulResetPassword), awaitStatus(w));
        // The second recorded forgotpassword request is the one that carries the question and
        // answer.
        PlatformServer.Request reset = mServer.requestsTo("/v1/member/forgotpassword").get(1);
        assertEquals("3", reset.param("question_id"));
        assertEquals("blue", reset.param("question_answer"));
        // After the success message the login dialog must be open again.
        dialogView(w, KLogin);
    }

    // ---------------------------------------------------------------- 7. verify a guest

    @Test
    public void guestVerifiesWithEmailAndPassword() throws Exception {
        start(true);
        PlatformSDKLuaHelper.switchUser();
        RaltatecWelcomeActivity w = openWelcome(1);
        click(w, KWelcome, "btnPlayNow");
        // Logs in as a guest through play now so that verification becomes available.
        deliver(w);
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        assertTrue(sdk.isGuestAccount());

        // Back asks first: OK stays on the screen, Cancel leaves it.
        assertTrue(sdk.verifyGuestAccount());
        w = openWelcome(5);
        w.onBackPressed();
        assertEquals(w.getString(SdkUtils.msgCancelUpdateVerifyId), confirm(w, true));
        assertFalse(w.isFinishing());
        w.onBackPressed();
        confirm(w, false);
        assertTrue(w.isFinishing());

        assertTrue(sdk.verifyGuestAccount());
        w = openWelcome(5);
        click(w, "VerifyDialogFragment", "btnVerifyEmailPassword");
        register(w, "verified", "pass1234", "pass1234", "verified@example.com");
        // The result is not handed to the game, so the checks below see state the screen stored
        // itself.
        await(finished(w));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(w).getResultCode());
        PlatformServer.Request update = mServer.requestsTo("/v1/member/credentials/update").get(0);
        assertEquals("verified", update.param("username"));
        assertFalse(sdk.isGuestAccount());
        assertEquals("verified", SharedPreferencesManager.getInstance(mGame).loadLastUsername());
        // Once the guest has credentials, verifyGuestAccount returns false.
        assertFalse(sdk.verifyGuestAccount());
    }

    // ---------------------------------------------------------------- 8. silent sign-in, session, logout

    @Test
    public void silentSignInParkedDuringInitFallsBackToTheScreen() throws Exception {
        // Repeats start by hand but builds the game directly instead of through
        // TestSupport.startApp, so the sign-in call below can arrive while /v1/game/init is still
        // outstanding.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mServer = TestSupport.startServer();
        PlatformAPI.getInstance().setisLogin(false);
        mGame = Robolectric.buildActivity(AppActivity.class).setup().get();
        PlatformSDKLuaHelper.showLoginViewNoManagementToPlatformAPI("3009");
        assertNull(Shadows.shadowOf(mGame).peekNextStartedActivityForResult()); // parked until init is done
        // The parked sign-in runs only after the server has seen the init request.
        StartGame.waitFor(mServer, "/v1/game/init");
        dialogView(openWelcome(1), KWelcome);
        // No session is stored yet, so no token login is tried before the screen opens.
        assertEquals(0, mServer.requestsTo("/v1/member").size());
    }

    @Test
    public void silentSignInUsesTheStoredTokenAndFallsBackWhenItIsRefused() throws Exception {
        start(true);
        login("tester", "secret123");
        // Cleared so the await below reacts only to the silent sign-in's callback.
        ShadowPlatformAPI.CALLS.clear();

        PlatformSDKLuaHelper.showLoginViewNoManagementToPlatformAPI("3009");
        await(() -> !ShadowPlatformAPI.CALLS.isEmpty());
        // engineJson asserts exactly one engine call.
        JsonObject json = engineJson();
        assertEquals("success", json.get("state").getAsString());
        assertEquals("tester", json.get("username").getAsString());
        // A token that is accepted leads to no screen.
        assertNull(Shadows.shadowOf(mGame).peekNextStartedActivityForResult());

        // Overwrites the stored member with a token the server does not know.
        SharedPreferencesManager.getInstance(mGame).saveMember(new SMember(1, "tester", "tester", "stale-token", false, 0,
                false, "tester@example.com", false, "platform", 0, ""));
        PlatformSDKLuaHelper.showLoginViewNoManagementToPlatformAPI("3009");
        await(() -> Shadows.shadowOf(mGame).peekNextStartedActivityForResult() != null);
        // The second /v1/member request is the refused one; the first was the successful silent
        // sign-in.
        assertEquals("stale-token", mServer.requestsTo("/v1/member").get(1).param("token"));
        // The fallback is the ordinary sign-in screen under request code 1.
        openWelcome(1);
    }

    @Test
    public void sessionCheckLogoutAndSwitchAccount() throws Exception {
        start(true);
        login("tester", "secret123");
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        // valid reads isAuthenticationValid through a callback.
        assertTrue(valid(sdk));
        assertFalse(sdk.isGuestAccount());

        // The session goes away while the game thinks it is logged in: on resume the game is told to log in again.
        ShadowPlatformAPI.CALLS.clear();
        // With a valid session, a pause and resume posts nothing to the engine.
        mController.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowPlatformAPI.CALLS.isEmpty());
        sdk.silentLogout();
        assertFalse(valid(sdk));
        mController.pause().resume();
        ShadowLooper.idleMainLooper();
        // Exact text of the event the shadow records for reLogin.
        assertEquals("event EventCustom {\"sdkState\":\"reLogin\"}", ShadowPlatformAPI.CALLS.get(0));

        // The game's own logout clears its login flag, so no reLogin follows.
        login("tester", "secret123");
        // The engine-side logout clears the session and the game's flag.
        PlatformSDKLuaHelper.logout();
        ShadowLooper.idleMainLooper();
        assertFalse(valid(sdk));
        ShadowPlatformAPI.CALLS.clear();
        mController.pause().resume();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowPlatformAPI.CALLS.isEmpty());

        // logout() asks first; Cancel keeps the session.
        login("tester", "secret123");
        // Collects the listener's answers: false after Cancel, then true after OK.
        final List<Boolean> results = new ArrayList<>();
        RaltatecAndroidSdk.ILogoutListener listener = results::add;
        sdk.logout(listener);
        // The logout confirmation is shown on the game activity itself, not on a sign-in screen.
        assertEquals(mGame.getString(SdkUtils.msgLogoutConfirm), confirm(mGame, false));
        assertTrue(valid(sdk));
        sdk.logout(listener);
        confirm(mGame, true);
        assertFalse(valid(sdk));
        assertEquals("[false, true]", results.toString());

        // switchAccount asks, logs out and opens the sign-in screen under request code 4.
        login("tester", "secret123");
        sdk.switchAccount();
        assertEquals(mGame.getString(SdkUtils.mgReloginConfirm), confirm(mGame, true));
        assertFalse(valid(sdk));
        // openWelcome asserts the request code 4 named above.
        openWelcome(4);
    }

    // ---------------------------------------------------------------- 9. game server

    @Test
    public void serverListPickAndServerLogin() throws Exception {
        start(true);
        login("tester", "secret123");
        String token = SharedPreferencesManager.getInstance(mGame).loadMgToken();
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);

        sdk.displayServerList();
        // The server list opens the screen under request code 3.
        RaltatecWelcomeActivity w = openWelcome(3);
        final ListView list = (ListView) dialogView(w, "ServerDialogFragment").findViewById(ViewUtil.getId("lvServerList"));
        // The list fills after the /v1/game/server/list reply; the server in this test returns two
        // entries.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(token, mServer.requestsTo("/v1/game/server/list").get(0).param("token"));
        assertEquals("Server 2 - Lily", list.getAdapter().getItem(1));
        // Picking position 1, the second server, finishes the screen with RESULT_OK and the server
        // in its result intent.
        list.performItemClick(null, 1, 1);
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(w).getResultCode());
        SGameServer picked = RaltatecAndroidSdk.IntentToServer(Shadows.shadowOf(w).getResultIntent());
        assertEquals(2, picked.getServerId());
        assertEquals("Server 2 - Lily", picked.getName());
        // Hands the pick back to the game as Android would; deliver is not used because no engine
        // callback is parsed here.
        Shadows.shadowOf(mGame).receiveResult(mStarted.intent, Shadows.shadowOf(w).getResultCode(), Shadows.shadowOf(w).getResultIntent());

        // The engine reports a character on server 2; the SDK then logs it in to the game server
        // with the member's token.
        PlatformSDKLuaHelper.authGameServerSucess("{\"aServerId\":2,\"aCharId\":\"c7\",\"aCharName\":\"Rose\",\"aLevel\":4,\"aVipServer\":0}");
        // awaitRequest also waits for the response, so getLastServerInfo is checked only once the
        // reply has arrived.
        PlatformServer.Request serverLogin = awaitRequest("/v1/game/server/login", 1);
        assertEquals("2", serverLogin.param("server_id"));
        assertEquals("c7", serverLogin.param("char_id"));
        assertEquals(token, serverLogin.param("token"));
        assertEquals(2, sdk.getLastServerInfo().getServerId());

        // The same event arrives through the message center, wrapped with its eventName; it is the
        // second server login.
        PlatformSDKLuaHelper.MessageCenterHandler("{\"eventName\":\"authGameServerSucess\",\"eventMsg\":"
                + "{\"aServerId\":1,\"aCharId\":\"c8\",\"aCharName\":\"Lily\",\"aLevel\":1,\"aVipServer\":0}}");
        assertEquals("c8", awaitRequest("/v1/game/server/login", 2).param("char_id"));
        assertEquals(1, sdk.getLastServerInfo().getServerId());
        // The last character id is stored from the latest server login.
        assertEquals("c8", SharedPreferencesManager.getInstance(mGame).loadLastCharId());
    }

    // ---------------------------------------------------------------- 10. web pages

    @Test
    public void webPagesOpenTheStandInsSignedUrls() throws Exception {
        start(true);
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        // Without a login the profile page is refused with an invalid-token status, and the screen
        // closes.
        sdk.displayUserProfile();
        // Web pages are started without a result, so openPage reads the other queue.
        RaltatecWelcomeActivity w = openPage();
        assertEquals(w.getString(SdkUtils.msgInvalidToken), status(w));
        assertTrue(w.isFinishing());

        login("tester", "secret123");
        String token = SharedPreferencesManager.getInstance(mGame).loadMgToken();
        sdk.displayUserProfile();
        String url = pageUrl(openPage(), "/member/profile");
        // The profile URL carries the member's token and a sign parameter.
        assertTrue(url, url.contains("token=" + token) && url.contains("sign="));

        sdk.displayContactSupport();
        pageUrl(openPage(), "/member/support");
        sdk.displayTopupHistory();
        pageUrl(openPage(), "/member/topupHistory");

        PlatformSDKLuaHelper.switchUser();
        w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");
        click(w, KLogin, "btnLoginRegistration");
        // The EULA opens in the web view dialog from inside the registration dialog.
        click(w, KRegistration, "btnEula");
        pageUrl(w, "/game/eula");
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in through the sign-in screen as the game does and hands the result back to the game. */
    private void login(String aUsername, String aPassword) throws Exception {
        // switchUser opens the screen under request code 1, which openWelcome asserts.
        PlatformSDKLuaHelper.switchUser();
        RaltatecWelcomeActivity w = openWelcome(1);
        click(w, KWelcome, "btnMgLogin");
        type(w, KLogin, "edtUsername", aUsername);
        type(w, KLogin, "edtPassword", aPassword);
        click(w, KLogin, "btnLogin");
        // deliver leaves mStarted and the engine's CALLS pointing at this login.
        assertEquals("success", deliver(w).get("state").getAsString());
    }

    /** The next sign-in screen the game started, under aRequestCode, built as Android would. */
    private RaltatecWelcomeActivity openWelcome(int aRequestCode) {
        // Runs posted work first so that a startActivity call made from a posted task is already
        // on the queue.
        ShadowLooper.idleMainLooper();
        // Each call consumes one started entry; others are skipped until the sign-in screen, and
        // an empty queue fails the assertNotNull.
        do {
            mStarted = Shadows.shadowOf(mGame).getNextStartedActivityForResult();
            assertNotNull("the sign-in screen was started", mStarted);
        } while (!RaltatecWelcomeActivity.class.getName().equals(mStarted.intent.getComponent().getClassName()));
        assertEquals(aRequestCode, mStarted.requestCode);
        // setup runs create, start and resume; the idle after it lets the screen's dialogs attach.
        RaltatecWelcomeActivity w = Robolectric.buildActivity(RaltatecWelcomeActivity.class, mStarted.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return w;
    }

    /** A sign-in screen the game started without asking for a result (web pages). */
    private RaltatecWelcomeActivity openPage() {
        // Same search as openWelcome, but on the queue of activities started without a result.
        ShadowLooper.idleMainLooper();
        Intent next;
        do {
            next = Shadows.shadowOf(mGame).getNextStartedActivity();
            assertNotNull(next);
        } while (!RaltatecWelcomeActivity.class.getName().equals(next.getComponent().getClassName()));
        RaltatecWelcomeActivity w = Robolectric.buildActivity(RaltatecWelcomeActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return w;
    }

    /** Waits for the screen to finish with RESULT_OK, hands the result to the game, and returns the JSON the engine got. */
    private JsonObject deliver(RaltatecWelcomeActivity aWelcome) throws Exception {
        // RESULT_OK is the expected code for every successful flow.
        return deliver(aWelcome, Activity.RESULT_OK);
    }

    private JsonObject deliver(RaltatecWelcomeActivity aWelcome, int aResultCode) throws Exception {
        // The screen finishes on its own after server replies, so this polls rather than checks
        // once.
        await(finished(aWelcome));
        assertEquals(aResultCode, Shadows.shadowOf(aWelcome).getResultCode());
        // Cleared before the result is handed back so engineJson sees only this delivery's
        // callback.
        ShadowPlatformAPI.CALLS.clear();
        // Uses the intent the game started with, so the game matches the result to its pending
        // request.
        Shadows.shadowOf(mGame).receiveResult(mStarted.intent, aResultCode, Shadows.shadowOf(aWelcome).getResultIntent());
        ShadowLooper.idleMainLooper();
        return engineJson();
    }

    /**
     * Expects exactly one call of the form "callback {json}": for example "callback
     * {\"state\":\"success\"}" yields an object whose state is "success".
     */
    private static JsonObject engineJson() {
        assertEquals(1, ShadowPlatformAPI.CALLS.size());
        String call = ShadowPlatformAPI.CALLS.get(0);
        assertTrue(call, call.startsWith("callback "));
        return new JsonParser().parse(call.substring("callback ".length())).getAsJsonObject();
    }

    /**
     * Parses the response body of the newest request to aPath; an empty list throws.
     */
    private JsonObject last(String aPath) {
        List<PlatformServer.Request> requests = mServer.requestsTo(aPath);
        return new JsonParser().parse(requests.get(requests.size() - 1).response).getAsJsonObject();
    }

    private PlatformServer.Request awaitRequest(final String aPath, final int aCount) throws Exception {
        // For aCount 2, waits until a second request exists and its response is set, then returns
        // index 1.
        await(() -> mServer.requestsTo(aPath).size() >= aCount && mServer.requestsTo(aPath).get(aCount - 1).response != null);
        return mServer.requestsTo(aPath).get(aCount - 1);
    }

    private static Callable<Boolean> finished(final Activity aActivity) {
        // Passed to await, which polls isFinishing until the activity finishes.
        return aActivity::isFinishing;
    }

    private static void await(Callable<Boolean> aCondition) throws Exception {
        // StartGame.idleUntil returns false when the condition is not reached, which fails the
        // test here.
        assertTrue("condition reached", StartGame.idleUntil(aCondition));
    }

    /** Answers the storage question of the sign-in screen with a denial and goes on. */
    private static void denyStorage(RaltatecWelcomeActivity aWelcome) {
        // The screen first explains the request in a status dialog, then requests the permission
        // under code 14.
        assertEquals(aWelcome.getString(SdkUtils.msgAskingStoragePermissions), status(aWelcome));
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(aWelcome).getLastRequestedPermission();
        assertEquals(14, request.requestCode);
        // Answers with a single denied result, as Android would after the user refuses.
        aWelcome.onRequestPermissionsResult(14, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A confirm dialog follows the denial; OK goes on without storage.
        confirm(aWelcome, true);
    }

    private static View dialogView(Activity aActivity, String aTag) {
        // Idles first so pending fragment transactions are committed before the lookup.
        ShadowLooper.idleMainLooper();
        Fragment f = aActivity.getFragmentManager().findFragmentByTag(aTag);
        assertNotNull(aTag + " is open", f);
        // Views live in the dialog's window, not in the activity's layout.
        return ((DialogFragment) f).getDialog().getWindow().getDecorView();
    }

    private static void click(Activity aActivity, String aTag, String aId) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue(aId + " clicked", dialogView(aActivity, aTag).findViewById(ViewUtil.getId(aId)).performClick());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the text without idling; the dialog reads the field on the next click.
     */
    private static void type(Activity aActivity, String aTag, String aId, String aText) {
        ((EditText) dialogView(aActivity, aTag).findViewById(ViewUtil.getId(aId))).setText(aText);
    }

    private static void register(Activity aActivity, String aUser, String aPassword, String aConfirm, String aEmail) {
        // All four fields are set every time, overwriting the previous attempt, including an empty
        // username.
        type(aActivity, KRegistration, "edtUsername", aUser);
        type(aActivity, KRegistration, "edtPassword", aPassword);
        type(aActivity, KRegistration, "edtPasswordConf", aConfirm);
        type(aActivity, KRegistration, "edtEmail", aEmail);
        click(aActivity, KRegistration, "btnCompleteRegistration");
    }

    /** The message of the status dialog on top; taps its OK. */
    private static String status(Activity aActivity) {
        // Reads the message, then taps OK to dismiss it, so the next status call finds the next
        // dialog.
        View v = dialogView(aActivity, KStatus);
        String text = ((TextView) v.findViewById(ViewUtil.getId("txtStatusMessage"))).getText().toString();
        v.findViewById(ViewUtil.getId("btnStatusOk")).performClick();
        ShadowLooper.idleMainLooper();
        return text;
    }

    private static String awaitStatus(final Activity aActivity) throws Exception {
        // For messages that follow a server reply, polls until the status dialog exists.
        await(() -> aActivity.getFragmentManager().findFragmentByTag(KStatus) != null);
        return status(aActivity);
    }

    /** The message of the confirm dialog on top; taps OK or Cancel. */
    private static String confirm(Activity aActivity, boolean aOk) {
        // Like status, but chooses OK or Cancel and returns the message shown.
        View v = dialogView(aActivity, KConfirm);
        String text = ((TextView) v.findViewById(ViewUtil.getId("txtConfirmMessage"))).getText().toString();
        v.findViewById(ViewUtil.getId(aOk ? "btnConfirmOk" : "btnConfirmCancel")).performClick();
        ShadowLooper.idleMainLooper();
        return text;
    }

    private static String text(Activity aActivity, String aTag, String aId) {
        // Reads the current text of a field in the named dialog.
        return ((TextView) dialogView(aActivity, aTag).findViewById(ViewUtil.getId(aId))).getText().toString();
    }

    /** Someone resets the member's password through the stand-in's mailed link; returns the new password. */
    private String resetPassword(String aEmail, String aQuestion, String aAnswer) throws Exception {
        // Posts the reset form straight to the server, outside the app, as if done elsewhere.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(mServer.apiAddress() + "/member/forgotpassword").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("email=" + aEmail + "&question_id=" + aQuestion + "&question_answer=" + aAnswer)
                .getBytes(StandardCharsets.UTF_8));
        String reply;
        try (Scanner s = new Scanner(c.getInputStream(), StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes the whole response body one token.
            reply = s.useDelimiter("\\A").next();
        }
        // The reply names a page URL; the new password is read from that page.
        String page = fetch(new JsonParser().parse(reply).getAsJsonObject().get("url").getAsString());
        // Takes the text between the first <b> and </b>: for "<p><b>x9</b></p>" the +3 skips "<b>"
        // and yields "x9".
        return page.substring(page.indexOf("<b>") + 3, page.indexOf("</b>"));
    }

    private static GridView grid(Activity aActivity) {
        // Grid of stored accounts in the account list dialog.
        return (GridView) dialogView(aActivity, "AccountListDialogFragment").findViewById(ViewUtil.getId("gvAccountList"));
    }

    private static View accountRow(Activity aActivity, int aPosition) {
        GridView grid = grid(aActivity);
        // A null convertView makes the adapter build a fresh row for aPosition.
        return grid.getAdapter().getView(aPosition, null, grid);
    }

    private static boolean valid(RaltatecAndroidSdk aSdk) {
        // The array lets the lambda write a result; it stays false unless the listener runs before
        // isAuthenticationValid returns.
        final boolean[] valid = new boolean[1];
        aSdk.isAuthenticationValid(aValid -> valid[0] = aValid);
        return valid[0];
    }

    /** The URL the web view dialog of the screen loaded; it must be the stand-in's aPath. */
    private String pageUrl(Activity aActivity, String aPath) {
        // The web view dialog's view; the last loaded URL is read from its shadow.
        WebView web = (WebView) dialogView(aActivity, "WebViewDialogFragment").findViewById(ViewUtil.getId("wvTopupOther"));
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        // The URL must start with the server address, aPath and "?"; a different page fails with
        // the URL as message.
        assertTrue(url, url.startsWith(mServer.apiAddress() + aPath + "?"));
        return url;
    }

    private static String fetch(String aUrl) throws Exception {
        // Reads the whole page body as one string, closing both the stream and the scanner.
        try (InputStream in = new URL(aUrl).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").next();
        }
    }
}

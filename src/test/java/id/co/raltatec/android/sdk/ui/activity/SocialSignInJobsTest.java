/*
 * Robolectric tests that drive Facebook, Google and LINE sign-in, Facebook binding for a guest,
 * and Smart Lock through the game's AppActivity and the RaltatecWelcomeActivity it starts for a
 * result. Each outside screen (Facebook, Google's sign-in hub, LINE, the permission dialog) is
 * answered by feeding a crafted result back with receiveResult. Every test gets a fresh
 * PlatformServer and game from setUp, and its assertions read the requests that server recorded.
 * welcome() records the game's start request in mWelcomeStart, so backToGame must follow the
 * welcome() call whose screen it returns. The dialog helpers idle the main looper and then look up
 * DialogFragments by tag.
 */
package id.co.raltatec.android.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrenia.summer.ShadowPlatformAPI;
import com.lanrenia.summer.helper.PlatformSDKLuaHelper;
import com.linecorp.linesdk.auth.LineLoginApi;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SmartlockManager;
import id.co.raltatec.android.sdk.core.manager.SmartlockManagerListener;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;
import id.co.raltatec.android.social.facebook.JFbSharedPreferencesManager;
import id.co.raltatec.android.social.gplus.NGpUtils;
import standin.PlatformServer;
import standin.StartGame;

/**
 * Facebook, Google and LINE sign-in, Facebook binding and Smart Lock, from the game's entry points and the welcome
 * screen. The outside services' screens are answered by the test. TestSupport keeps the Facebook SDK's background work
 * off the network. Play services are absent here: two shadows stand in for its
 * presence check (the package is installed) and its token service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.auth"},
        shadows = {ShadowPlatformAPI.class, SocialSignInJobsTest.ShadowPlayServices.class, SocialSignInJobsTest.ShadowTokens.class})
public class SocialSignInJobsTest {
    // The package the presence check looks up and installPlayServices installs; the two must match
    // for the check to switch from SERVICE_MISSING to SUCCESS.
    private static final String KGmsPackage = "com.google.android.gms";

    // A new server per test, started before the game (startApp takes it) and stopped in tearDown.
    private PlatformServer mServer;
    private AppActivity mGame;
    // Set by each welcome() call; backToGame routes the welcome screen's result back against this
    // intent, so it always refers to the latest welcome screen.
    private IntentForResult mWelcomeStart;

    /** Play services count as present when their package is installed (their signature can't be checked here). */
    @Implements(GooglePlayServicesUtilLight.class)
    public static class ShadowPlayServices {
        /**
         * The answer depends only on whether the package manager knows KGmsPackage, and
         * aMinVersion is ignored. Until installPlayServices runs, every call returns
         * SERVICE_MISSING, which the first half of googleLogin and of the Smart Lock test relies
         * on.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context aContext, int aMinVersion) {
            try {
                aContext.getPackageManager().getPackageInfo(KGmsPackage, 0);
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    /** Play services' token service: an OAuth token for the signed-in account. */
    @Implements(GoogleAuthUtil.class)
    public static class ShadowTokens {
        @Implementation
        protected static String getToken(Context aContext, Account aAccount, String aScope) {
            return "gp-token-" + aAccount.name;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut(); // the SDK keeps its session between tests
        // Granted before startApp, so the game starts with storage access already held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mServer = TestSupport.startServer();
        mGame = TestSupport.startApp(mServer).get();
    }

    @After
    public void tearDown() {
        // Stopping here lets the next test's startServer begin with no recorded requests.
        mServer.stop();
    }

    @Test
    public void facebookLoginFromTheGameThenLogout() throws Exception {
        // Expected to make the game start the welcome screen, which welcome() then picks up and
        // builds.
        PlatformSDKLuaHelper.switchUser();
        RaltatecWelcomeActivity welcome = welcome();

        // First attempt: Facebook's screen is cancelled with no data, which must show the Facebook
        // connect failure; OK closes the status so the welcome dialog can be tapped again.
        click(welcome, "WelcomeDialogFragment", "btnFbLogin");
        IntentForResult facebook = nextScreen(welcome);
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        Shadows.shadowOf(welcome).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        assertEquals(welcome.getString(SdkUtils.msgFailConnectFb), status(welcome));
        click(welcome, "StatusDialogFragment", "btnStatusOk");

        click(welcome, "WelcomeDialogFragment", "btnFbLogin");
        facebook = nextScreen(welcome);
        // The crafted result carries token "fb-1". The SDK must send it to /member/facebook as
        // access_token and also save it through JFbSharedPreferencesManager.
        Shadows.shadowOf(welcome).receiveResult(facebook.intent, Activity.RESULT_OK, facebookLogin(facebook, "fb-1"));
        // The recorded requests are read with get(0) only after this wait, since an empty list
        // would throw.
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/facebook");
        assertEquals("fb-1", mServer.requestsTo(PlatformServer.KApiPath + "/member/facebook").get(0).param("access_token"));
        assertEquals("fb-1", JFbSharedPreferencesManager.getInstance(welcome).loadAccessToken());
        SMember member = result(welcome);
        assertTrue(member.getUsername().startsWith("FB"));
        assertEquals("facebook", member.getLoginSource());
        backToGame(welcome);
        // ShadowPlatformAPI.CALLS records what reached the game, so the username appearing there
        // shows backToGame delivered the member.
        assertTrue(ShadowPlatformAPI.CALLS.toString().contains("\"username\":\"" + member.getUsername() + "\""));

        // Logout must clear both the Facebook SDK's current AccessToken and the saved copy. The
        // idle lets work posted by logout run first.
        PlatformSDKLuaHelper.logout();
        ShadowLooper.idleMainLooper();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", JFbSharedPreferencesManager.getInstance(mGame).loadAccessToken());
    }

    @Test
    public void guestVerifiesWithFacebook() throws Exception {
        // Leaves a temporary guest in the game with the verify screen open.
        RaltatecWelcomeActivity verify = verifyAGuest();
        click(verify, "VerifyDialogFragment", "btnVerifyFacebook");
        IntentForResult facebook = nextScreen(verify);
        Shadows.shadowOf(verify).receiveResult(facebook.intent, Activity.RESULT_OK, facebookLogin(facebook, "fb-2"));
        // From the verify screen the token goes to /member/bindFacebook, not /member/facebook.
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/bindFacebook");

        // The bind is a GET carrying the Facebook token and the guest's session token. The member
        // handed back keeps that same token and is no longer a temporary guest, so the guest is
        // upgraded in place rather than given a new session.
        PlatformServer.Request bind = mServer.requestsTo(PlatformServer.KApiPath + "/member/bindFacebook").get(0);
        assertEquals("GET", bind.method);
        assertEquals("fb-2", bind.param("access_token"));
        SMember member = result(verify);
        assertEquals(bind.param("token"), member.getToken());
        assertFalse(member.isTemporaryGuest());
        assertEquals("facebook", member.getLoginSource());
    }

    @Test
    public void facebookOfAnotherMemberShowsTheMessageThenTheEmailForm() throws Exception {
        get("/member/facebook?access_token=fb-taken");
        RaltatecWelcomeActivity verify = verifyAGuest();
        click(verify, "VerifyDialogFragment", "btnVerifyFacebook");
        IntentForResult facebook = nextScreen(verify);
        Shadows.shadowOf(verify).receiveResult(facebook.intent, Activity.RESULT_OK, facebookLogin(facebook, "fb-taken"));
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/bindFacebook");

        // The server's message is shown. After OK the registration form opens with the "Verify
        // your account" title, and the screen stays open instead of finishing.
        assertEquals("This Facebook account is already linked to another account.", status(verify));
        click(verify, "StatusDialogFragment", "btnStatusOk");
        assertEquals("Verify your account", text(verify, "RegistrationDialogFragment", "txtRegistrationTitle"));
        assertFalse(verify.isFinishing());
    }

    @Test
    public void googleLogin() throws Exception {
        // Asks the game for the welcome screen; welcome() picks it up.
        RaltatecAndroidSdk.getInstance(mGame).login(4);
        final RaltatecWelcomeActivity welcome = welcome();

        // Before installPlayServices the presence check answers SERVICE_MISSING, so the Google
        // button only shows the connect failure.
        click(welcome, "WelcomeDialogFragment", "btnGpLogin");
        assertEquals(welcome.getString(SdkUtils.msgFailConnectGoogle), status(welcome));
        click(welcome, "StatusDialogFragment", "btnStatusOk");

        installPlayServices(); // no silent sign-in here: Google's sign-in screen under request 0
        click(welcome, "WelcomeDialogFragment", "btnGpLogin");
        IntentForResult google = nextScreen(welcome);
        assertEquals(SignInHubActivity.class.getName(), google.intent.getComponent().getClassName());
        assertEquals(0, google.requestCode);
        // The hub is run as a real activity from the started intent. It starts its own account
        // chooser, which is answered with chosenAccount; once the hub finishes, its result code
        // and intent are forwarded to the welcome screen as the answer to request 0.
        final SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, google.intent).setup().get();
        Shadows.shadowOf(hub).receiveResult(nextScreen(hub).intent, Activity.RESULT_OK, chosenAccount("player@example.com"));
        // The hub handles the chooser's result through queued work, so the looper is run until the
        // hub is finishing.
        assertTrue(StartGame.idleUntil(hub::isFinishing));
        Shadows.shadowOf(welcome).receiveResult(google.intent, Shadows.shadowOf(hub).getResultCode(),
                Shadows.shadowOf(hub).getResultIntent());
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/googleplus");

        // ShadowTokens derives this token from the chosen e-mail, and it must reach the server
        // unchanged.
        assertEquals("gp-token-player@example.com",
                mServer.requestsTo(PlatformServer.KApiPath + "/member/googleplus").get(0).param("access_token"));
        SMember member = result(welcome);
        assertTrue(member.getUsername().startsWith("GP"));
        assertEquals("google", member.getLoginSource());
        // After the member is handed back, the Google helper must report no signed-in user.
        assertFalse(NGpUtils.isLoggedIn());
    }

    @Test
    public void lineGuestCompletesItsAccount() throws Exception {
        RaltatecAndroidSdk.getInstance(mGame).login(16);
        RaltatecWelcomeActivity welcome = welcome();

        // The first LINE tap explains the phone permission in a status. OK then requests only
        // READ_PHONE_STATE under request code 15.
        click(welcome, "WelcomeDialogFragment", "btnLineLogin");
        assertEquals(welcome.getString(SdkUtils.msgAskingPhonePermissions), status(welcome));
        click(welcome, "StatusDialogFragment", "btnStatusOk");
        PermissionsRequest asked = Shadows.shadowOf(welcome).getLastRequestedPermission();
        assertEquals(15, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(asked.requestedPermissions));
        // The grant is set on the application before answering. The system permission screen is
        // removed from the started list so nextScreen finds LINE's screen, and
        // onRequestPermissionsResult is called directly because no system UI answers here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Shadows.shadowOf(welcome).clearNextStartedActivities(); // the system's permission screen
        welcome.onRequestPermissionsResult(15, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        // LINE's login is started with request code 30 and the channel id from the app's
        // line_channel_id string resource.
        IntentForResult line = nextScreen(welcome);
        assertEquals(LineLoginApi.ACTION_LOGIN, line.intent.getAction());
        assertEquals(30, line.requestCode);
        assertEquals(welcome.getString(welcome.getResources().getIdentifier("line_channel_id", "string", welcome.getPackageName())),
                line.intent.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID));
        Shadows.shadowOf(welcome).receiveResult(line.intent, Activity.RESULT_CANCELED, null);
        assertEquals(welcome.getString(SdkUtils.msgFailConnectLine), status(welcome));
        click(welcome, "StatusDialogFragment", "btnStatusOk");

        // The second tap goes straight to LINE with no permission status, because READ_PHONE_STATE
        // is now held.
        click(welcome, "WelcomeDialogFragment", "btnLineLogin");
        line = nextScreen(welcome);
        // A SUCCESS response code with token "line-1"; the SDK must forward the token to
        // /member/line.
        Shadows.shadowOf(welcome).receiveResult(line.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "SUCCESS").putExtra(LineLoginApi.EXTRA_ACCESS_TOKEN, "line-1"));
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/line");
        assertEquals("line-1", mServer.requestsTo(PlatformServer.KApiPath + "/member/line").get(0).param("access_token"));
        // A LINE guest is not handed back yet: the registration form opens in its "Complete your
        // account" mode.
        assertEquals("Complete your account", text(welcome, "RegistrationDialogFragment", "txtRegistrationTitle"));
        assertFalse(sessionValid()); // a LINE guest's session goes through the LINE SDK, which holds none

        // Filling the form and completing it posts to /member/credentials/update. The member
        // returned is then a platform member with a valid session.
        type(welcome, "edtUsername", "liner");
        type(welcome, "edtPassword", "secret123");
        type(welcome, "edtPasswordConf", "secret123");
        type(welcome, "edtEmail", "liner@example.com");
        click(welcome, "RegistrationDialogFragment", "btnCompleteRegistration");
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/credentials/update");
        SMember member = result(welcome);
        assertEquals("liner", member.getUsername());
        assertFalse(member.isTemporaryGuest());
        assertEquals("platform", member.getLoginSource());
        assertTrue(sessionValid());
    }

    @Test
    public void smartLockResultsReachTheirListener() throws Exception {
        // Registers "locker" directly with the server to obtain its mg_token, which serves as the
        // stored credential's password.
        String token = get("/member/register?username=locker&password=secret123&email=locker@example.com")
                .getAsJsonObject("member").get("mg_token").getAsString();
        RaltatecWelcomeActivity welcome = welcome(1);
        final List<String> results = new ArrayList<>();
        final List<Credential> credentials = new ArrayList<>();
        // Each callback is recorded as text, so the order and the error of every answer can be
        // compared in one list.
        SmartlockManagerListener listener = new SmartlockManagerListener() {
            @Override
            public void onCredentialRetrieved(TError aError, Credential aCredential, int aRequestCode) {
                results.add("retrieved " + aError + " " + aRequestCode);
            }

            @Override
            public void onCredentialStored(TError aError, Credential aCredential) {
                results.add("stored " + aError);
                credentials.add(aCredential);
            }

            @Override
            public void onCredentialDeleted(TError aError, Credential aCredential) {
                results.add("deleted " + aError);
            }
        };
        SmartlockManager smartlock = SmartlockManager.getInstance(welcome, listener);
        // With Play services missing, all three calls must answer KErrAccessDenied before the
        // assertion, without the looper being idled.
        smartlock.storeSmartlockCredential(null, "locker", token);
        smartlock.retrieveSmartlockCredentials(false, 19);
        smartlock.deleteSmartLockCredential("locker", token, null, null);
        assertEquals(Arrays.asList("stored KErrAccessDenied", "retrieved KErrAccessDenied 19", "deleted KErrAccessDenied"), results);

        installPlayServices(); // present, but no Play services process answers here
        results.clear();
        credentials.clear();
        // credentials collects each stored credential. Index 0 comes from the failed store
        // (KErrGeneral) and index 1 from the confirmed save prompt at request 18, whose password
        // must be the token.
        smartlock.storeSmartlockCredential(new Credential.Builder("locker").setPassword(token).build());
        smartlock.retrieveSmartlockCredentials(false, 19);
        StartGame.idleUntil(() -> results.size() > 2); // not connected: one answer each, none repeated later
        smartlock.onActivityResult(18, Activity.RESULT_OK, null); // the save prompt confirmed
        assertEquals(Arrays.asList("stored KErrGeneral", "retrieved KErrGeneral 19", "stored KErrNone"), results);
        assertEquals(token, credentials.get(1).getPassword());

        // With the welcome screen itself as listener, a request-19 result carrying a Credential
        // must log in through /member using the credential's password as token, giving login
        // source "smartlock".
        SmartlockManager.getInstance(welcome, welcome).onActivityResult(19, Activity.RESULT_OK, new Intent().putExtra(
                "com.google.android.gms.credentials.Credential", new Credential.Builder("locker").setPassword(token).build()));
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member");
        assertEquals(token, mServer.requestsTo(PlatformServer.KApiPath + "/member").get(0).param("token"));
        SMember member = result(welcome);
        assertEquals("locker", member.getUsername());
        assertEquals("smartlock", member.getLoginSource());
    }

    // ------------------------------------------------------------------------------------------------ helpers

    /** A guest from the welcome screen's play-now button, then the game's verifyGuestAccount: the verify screen. */
    private RaltatecWelcomeActivity verifyAGuest() throws Exception {
        // Play now registers a temporary guest. The result goes back to the game first so it holds
        // the guest, and then verifyGuestAccount must return true and start a new welcome screen,
        // which is returned.
        RaltatecWelcomeActivity welcome = welcome(8);
        click(welcome, "WelcomeDialogFragment", "btnPlayNow");
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/register");
        assertTrue(result(welcome).isTemporaryGuest());
        backToGame(welcome);
        assertTrue(RaltatecAndroidSdk.getInstance(mGame).verifyGuestAccount());
        return welcome();
    }

    private RaltatecWelcomeActivity welcome(int aFlags) {
        RaltatecAndroidSdk.getInstance(mGame).login(aFlags);
        return welcome();
    }

    /** The welcome screen the game just asked for, started as Android would. */
    private RaltatecWelcomeActivity welcome() {
        // The first idle runs the game's pending start; the second lets the dialog the welcome
        // screen opens while starting up become visible before a helper looks for it.
        ShadowLooper.idleMainLooper();
        mWelcomeStart = Shadows.shadowOf(mGame).getNextStartedActivityForResult();
        RaltatecWelcomeActivity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class, mWelcomeStart.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return welcome;
    }

    // Hands the welcome screen's result code and intent to the game against mWelcomeStart, then
    // idles so the game's handler runs.
    private void backToGame(Activity aWelcome) {
        Shadows.shadowOf(mGame).receiveResult(mWelcomeStart.intent, Shadows.shadowOf(aWelcome).getResultCode(),
                Shadows.shadowOf(aWelcome).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The member a finished welcome screen hands back. */
    private static SMember result(Activity aWelcome) {
        // A member is read only from a screen that is finishing with RESULT_OK; IntentToMember
        // decodes it from the result intent.
        assertTrue(aWelcome.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(aWelcome).getResultCode());
        return RaltatecAndroidSdk.IntentToMember(Shadows.shadowOf(aWelcome).getResultIntent());
    }

    // Returns the value the listener set before isAuthenticationValid returned; a callback that
    // arrives later leaves it false.
    private boolean sessionValid() {
        final boolean[] valid = new boolean[1];
        RaltatecAndroidSdk.getInstance(mGame).isAuthenticationValid(new AuthValidationListener() {
            @Override
            public void onComplete(boolean aValid) {
                valid[0] = aValid;
            }
        });
        return valid[0];
    }

    /** The screen an activity asked for next (some are asked for from a background task). */
    private static IntentForResult nextScreen(final Activity aActivity) throws InterruptedException {
        // peek waits without consuming; get then removes the start, so the next call sees the
        // following one.
        StartGame.idleUntil(() -> Shadows.shadowOf(aActivity).peekNextStartedActivityForResult() != null);
        IntentForResult next = Shadows.shadowOf(aActivity).getNextStartedActivityForResult();
        assertNotNull(next);
        return next;
    }

    /** What Facebook's login screen hands back after a login: the request it was given and a token. */
    private static Intent facebookLogin(IntentForResult aScreen, String aToken) throws Exception {
        // The Facebook screen's intent carries the login request under these keys, and the result
        // must answer that same request.
        Parcelable request = aScreen.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // The token's user id is "user-" plus the token, for example "user-fb-1", and it carries
        // three permissions.
        AccessToken token = new AccessToken(aToken, FacebookSdk.getApplicationId(), "user-" + aToken,
                Arrays.asList("email", "user_photos", "public_profile"), null, AccessTokenSource.WEB_VIEW, null, null, null);
        // LoginClient.Result's createTokenResult is not public, so it is looked up and called by
        // reflection with the request and the token.
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
    }

    /** What Play services' account chooser hands back to Google's sign-in screen. */
    private static Intent chosenAccount(String aEmail) throws Exception {
        // The account is built from JSON carrying the given e-mail. SignInAccount's constructor is
        // not public and is called by reflection; the result goes under "signInAccount", where the
        // hub reads it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1001\",\"email\":\"" + aEmail
                + "\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"1001\",\"grantedScopes\":[\"openid\",\"profile\",\"email\"]}");
        Constructor<SignInAccount> create = SignInAccount.class.getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
        create.setAccessible(true);
        return new Intent().putExtra("signInAccount", create.newInstance(aEmail, account, "1001"));
    }

    // Installing this package record makes ShadowPlayServices answer SUCCESS.
    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = KGmsPackage;
        gms.versionCode = 12451000;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = KGmsPackage;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        // The START actions of the three Play services are declared unbindable, so the SDK's binds
        // fail rather than reaching a service.
        for (String service : new String[] {"common", "auth.api.signin", "auth.api.credentials"}) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(KGmsPackage + "." + service + ".service.START");
        }
    }

    /** Calls the platform stand-in directly (another device's request) and returns its answer. */
    private JsonObject get(String aPathAndQuery) throws IOException {
        // Opens the server address plus aPathAndQuery, parses the body as one JSON object, and
        // closes the reader even when parsing throws.
        try (InputStreamReader in = new InputStreamReader(new URL(mServer.apiAddress() + aPathAndQuery).openStream(),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    // Idles so a dialog shown by queued work exists, asserts the tagged fragment is open, and
    // returns its dialog window's root view for id lookups.
    private static View dialogView(Activity aActivity, String aTag) {
        ShadowLooper.idleMainLooper();
        Fragment f = aActivity.getFragmentManager().findFragmentByTag(aTag);
        assertNotNull(aTag + " is open", f);
        return ((DialogFragment) f).getDialog().getWindow().getDecorView();
    }

    private static String text(Activity aActivity, String aTag, String aId) {
        return ((TextView) dialogView(aActivity, aTag).findViewById(ViewUtil.getId(aId))).getText().toString();
    }

    private static String status(Activity aActivity) {
        return text(aActivity, "StatusDialogFragment", "txtStatusMessage");
    }

    private static void click(Activity aActivity, String aTag, String aId) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here; the idle runs what the click queued.
        assertTrue(aId + " clicked", dialogView(aActivity, aTag).findViewById(ViewUtil.getId(aId)).performClick());
        ShadowLooper.idleMainLooper();
    }

    // Only fields of the registration dialog can be filled this way.
    private static void type(Activity aActivity, String aId, String aText) {
        ((EditText) dialogView(aActivity, "RegistrationDialogFragment").findViewById(ViewUtil.getId(aId))).setText(aText);
    }
}

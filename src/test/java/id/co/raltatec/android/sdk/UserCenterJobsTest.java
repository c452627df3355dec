/*
 * Robolectric tests drive the SDK's user center, about dialog and rating prompt against a local
 * platform server that is started before each test and stopped after it. Each test starts from the
 * game activity, and setUp drains the activity it starts first, so later getNextStartedActivity
 * calls see only what the test triggers. The user center is reached through the game bridge call,
 * and the intent that call starts is then built into a real activity. Helpers look views up by
 * resource name through ViewUtil, and they read dialogs from the fragment manager by tag after
 * idling the main looper.
 */
package id.co.raltatec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanrenia.summer.PlatformAPI;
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

import java.util.concurrent.TimeUnit;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;
import id.co.raltatec.android.sdk.core.model.STransaction;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import standin.PlatformServer;
import standin.StartGame;

/** User center (from the game's Lua bridge), its buttons and drawer, the about dialog and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterJobsTest {
    /**
     * Prefix of every SDK intent extra key; tests append a suffix such as requestCode, topup.sku
     * or topup.otherParam to read the extras the SDK set.
     */
    private static final String KExtra = "id.co.raltatec.android.sdk.";

    /**
     * The server is created for each test and must be stopped in tearDown; the game activity is
     * the context that the SDK singletons and shared preferences are reached through.
     */
    private PlatformServer mServer;
    private AppActivity mGame;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mGame = TestSupport.startApp(mServer).get();
        // Draining it here means each test's first getNextStartedActivity returns an activity the
        // test itself started.
        Shadows.shadowOf(mGame).getNextStartedActivity(); // the storage prompt
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so no server outlives its test.
        mServer.stop();
    }

    @Test
    public void userCenterFromTheGameShowsTheMemberAndRunsItsButtons() throws Exception {
        // Called before any member is saved, so this checks the logged-out case; openUserCenter
        // later makes the same call with the same argument.
        PlatformAPI._ShowUserCenter("3009");
        assertNull("no member, no user center", Shadows.shadowOf(mGame).getNextStartedActivity());

        member(false);
        // The pending transaction is saved before the activity opens so that the reprocess button
        // shows and later sends gem_100 and srv1 to the top-up screen.
        SharedPreferencesManager.getInstance(mGame).savePendingTransaction(new STransaction("t1", "o1", "gem_100", 100, "srv1"));
        RaltatecUserCenterActivity uc = openUserCenter();
        ShadowActivity shadow = Shadows.shadowOf(uc);

        assertNotNull(((ImageView) view(uc, "imgProfile")).getDrawable());
        assertEquals("Alice A", text(uc, "txtWelcomeLabel"));
        assertEquals("Username: alice", text(uc, "txtUsernameValue"));
        // A non-guest member gets the verified badge and no verify row, and the saved pending
        // transaction makes reprocess visible.
        assertEquals(View.VISIBLE, view(uc, "imgVerified").getVisibility());
        assertEquals(View.GONE, view(uc, "llVerifyUserAccount").getVisibility());
        assertEquals(View.VISIBLE, view(uc, "btnReprocessTransaction").getVisibility());
        // The drawer is expected to be open already once setup has run and the looper has idled.
        assertTrue(((DrawerLayout) view(uc, "dlUserCenter")).isDrawerOpen(view(uc, "flUserCenterDrawer")));

        // Each row pairs a button id with the requestCode extra the welcome activity must receive;
        // for example, clicking btnContactUs must give 16. getNextStartedActivity consumes each
        // intent, so the loop checks them in click order.
        String[][] pages = {{"btnDisplayUserProfile", "12"}, {"btnContactUs", "16"}, {"btnTopupHistory", "24"}};
        for (String[] page : pages) {
            view(uc, page[0]).performClick();
            Intent next = shadow.getNextStartedActivity();
            assertEquals(RaltatecWelcomeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Integer.parseInt(page[1]), next.getIntExtra(KExtra + "requestCode", 0));
        }

        view(uc, "btnReprocessTransaction").performClick();
        // Top-up is started for a result, so it is read from the for-result queue rather than the
        // plain one, and it must carry request code 13.
        ShadowActivity.IntentForResult topup = shadow.getNextStartedActivityForResult();
        assertEquals(RaltatecTopupActivity.class.getName(), topup.intent.getComponent().getClassName());
        assertEquals(13, topup.requestCode);
        assertEquals("gem_100", topup.intent.getStringExtra(KExtra + "topup.sku"));
        assertEquals("srv1", topup.intent.getStringExtra(KExtra + "topup.otherParam"));

        view(uc, "btnAbout").performClick();
        // The about dialog is shown through a fragment transaction, which commits only when the
        // main looper runs.
        ShadowLooper.idleMainLooper();
        DialogFragment about = (DialogFragment) uc.getFragmentManager().findFragmentByTag("AboutDialogFragment");
        assertTrue(about.getDialog().isShowing());

        view(uc, "btnAppInvites").performClick();
        // Waits until the invite request reaches the server; its token param must equal tok-7, the
        // token saved by member().
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/invite/init");
        assertEquals("tok-7", mServer.requestsTo(PlatformServer.KApiPath + "/member/invite/init").get(0).param("token"));

        DrawerLayout drawer = (DrawerLayout) view(uc, "dlUserCenter");
        drawer.closeDrawer(view(uc, "flUserCenterDrawer"));
        // DrawerLayout slides by a scroller, so each pass advances the clock 16 ms and calls
        // computeScroll. Sixty passes cover about a second, and the loop stops early once the
        // activity is finishing.
        for (int frame = 0; frame < 60 && !uc.isFinishing(); frame++) { // the frames Android would draw while it slides
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue("closing the drawer ends the user center", uc.isFinishing());
    }

    @Test
    public void guestVerifiesFromTheUserCenterAndTheResultReachesThePanel() throws Exception {
        // Set before the activity opens so its layout is built without Play Games; the guest
        // member then sees the verify row instead of the badge and has no profile button.
        TestSupport.metaData().putBoolean(ManifestData.KGpgsSupported, false); // a game without Play Games
        member(true);
        RaltatecUserCenterActivity uc = openUserCenter();
        assertEquals(View.VISIBLE, view(uc, "llVerifyUserAccount").getVisibility());
        assertEquals(View.GONE, view(uc, "imgVerified").getVisibility());
        assertEquals(View.GONE, view(uc, "btnDisplayUserProfile").getVisibility());

        view(uc, "btnVerifyUserAccount").performClick();
        // The verify screen is only recorded, not run, so the test plays its part by saving a
        // verified member and then delivering RESULT_OK.
        ShadowActivity.IntentForResult verify = Shadows.shadowOf(uc).getNextStartedActivityForResult();
        assertEquals(5, verify.requestCode);
        assertTrue(verify.intent.getBooleanExtra(KExtra + "registration.updateCredentialsMode", false));

        SMember verified = new SMember(7, "alice2", "Alice Verified", "tok-7", false, 1L, true, "a@x", false, "platform", 0, "");
        SharedPreferencesManager.getInstance(uc).saveMember(verified);
        // receiveResult matches the started intent, so onActivityResult runs with request code 5
        // and must pick up the newly saved member: the label changes from Alice A to Alice
        // Verified.
        Shadows.shadowOf(uc).receiveResult(verify.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Welcome, Alice Verified", text(uc, "txtWelcomeLabel"));
        // An unrelated request code with a null data intent must be handled without throwing.
        Shadows.shadowOf(uc).callOnActivityResult(32, Activity.RESULT_OK, null); // another answer, e.g. the invite share sheet's
    }

    @Test
    public void aboutShowsLogoVersionsAndCopyright() throws Exception {
        // The about dialog can also be opened directly from the SDK on the game activity, without
        // the user center.
        RaltatecAndroidSdk.getInstance(mGame).openAbout();
        ShadowLooper.idleMainLooper();
        View about = ((DialogFragment) mGame.getFragmentManager().findFragmentByTag("AboutDialogFragment")).getView();
        assertNotNull(((ImageView) about.findViewById(ViewUtil.getId("imgPlatform"))).getDrawable());
        assertEquals("SDK version 2.10.8", text(about, "txtSdkVersion"));
        assertEquals("Game version 1.0", text(about, "txtGameVersion"));
        assertEquals("\u00a9 Raltatec. All rights reserved.", text(about, "txtCopyright"));
    }

    @Test
    public void ratingAsksOnlyWhenDueAndAHighRatingOpensTheStore() throws Exception {
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        // The prompt needs 3 logins and level 5. Two logins at level 9, then three logins at level
        // 4, both leave it closed; three logins at level 5 shows it.
        login(2);
        sdk.openRatingDialog(9);
        assertNull("2 logins of the 3 needed", rating());
        login(1);
        sdk.openRatingDialog(4);
        assertNull("level 4 of the 5 needed", rating());
        sdk.openRatingDialog(5);
        DialogFragment dialog = rating();
        assertEquals("Enjoying the game? Please rate it.", text(dialog.getView(), "txtRatingMessage"));

        ((RatingBar) dialog.getView().findViewById(ViewUtil.getId("rbRating"))).setRating(4);
        // Rating 4 on submit must start a view intent for the game's store page and then show the
        // thank-you status.
        dialog.getView().findViewById(ViewUtil.getId("btnRatingSubmit")).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = Shadows.shadowOf(mGame).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.raltatec.android.dressupdiary", store.getDataString());
        assertEquals(THANKS, status());

        // The given-rating flag now keeps the dialog closed, even though logins and level still
        // qualify.
        sdk.openRatingDialog(5);
        assertNull("rated once, never asked again", rating());
    }

    @Test
    public void aLowRatingOnlyThanksAndCancellingRestartsTheLoginCount() throws Exception {
        RaltatecAndroidSdk sdk = RaltatecAndroidSdk.getInstance(mGame);
        // Three logins and level 5 bring up the dialog; submitting rating 3 then shows the thanks
        // status without starting any activity.
        login(3);
        sdk.openRatingDialog(5);
        DialogFragment dialog = rating();
        ((RatingBar) dialog.getView().findViewById(ViewUtil.getId("rbRating"))).setRating(3);
        dialog.getView().findViewById(ViewUtil.getId("btnRatingSubmit")).performClick();
        ShadowLooper.idleMainLooper();
        assertNull("no store page", Shadows.shadowOf(mGame).getNextStartedActivity());
        assertEquals(THANKS, status());

        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(mGame);
        // To get the dialog again, three logins are restored and has_given_rating is removed from
        // the mgsdk_prefs file, since that flag alone keeps the prompt closed.
        prefs.saveLoginRatingCounter(3);
        mGame.getSharedPreferences("mgsdk_prefs", 0).edit().remove("has_given_rating").commit();
        sdk.openRatingDialog(5);
        // Cancelling must reset the login counter to 0, so the prompt waits for three more logins.
        rating().getView().findViewById(ViewUtil.getId("btnRatingCancel")).performClick();
        assertEquals(0, prefs.loadLoginRatingCounter());

        // silentRateApps skips the dialog: it starts the store page for a result with request code
        // 21 and marks the rating as given.
        sdk.silentRateApps();
        ShadowActivity.IntentForResult store = Shadows.shadowOf(mGame).getNextStartedActivityForResult();
        assertEquals(21, store.requestCode);
        assertEquals("market://details?id=com.raltatec.android.dressupdiary", store.intent.getDataString());
        assertTrue(prefs.hasGivenRating());
    }

    // ---- helpers

    private static final String THANKS = "Thank you for your rating! For feedback, write to us at support@vendor.example";

    /** Logs the stand-in member in once, then aTimes more through the SDK's token login (each counts for the rating). */
    private void login(int aTimes) throws Exception {
        // An empty saved token means no one is logged in, so a direct authentication request
        // fetches a member; saving it gives authenticate() a token. Later calls skip this step.
        if (SharedPreferencesManager.getInstance(mGame).loadMgToken().isEmpty()) {
            // One-slot arrays receive the callback results, because lambdas can capture only
            // effectively final locals.
            AuthenticationResponse[] out = new AuthenticationResponse[1];
            MgSdkOkHttp3RequestFactory.getInstance(mGame).postMgAuthenticationRequestPckg("tester", "secret123",
                    (status, body) -> out[0] = MgSdkResponseParser.ToResponse(body, AuthenticationResponse.class));
            // idleUntil runs the looper until the callback fills the slot; a false return fails
            // the test.
            assertTrue(StartGame.idleUntil(() -> out[0] != null));
            SharedPreferencesManager.getInstance(mGame).saveMember(out[0].getMember());
        }
        for (int i = 0; i < aTimes; i++) {
            TError[] done = new TError[1];
            // Every loop pass must end with KErrNone, so a failed login stops the test before the
            // login count matters.
            RaltatecAndroidSdk.getInstance(mGame).authenticate((error, message, member) -> done[0] = error);
            assertTrue(StartGame.idleUntil(() -> done[0] != null));
            assertEquals(TError.KErrNone, done[0]);
        }
    }

    /**
     * Idles first so a pending show transaction commits. Returns null when the fragment is missing
     * or its dialog is not showing, which lets callers assert that no prompt appeared.
     */
    private DialogFragment rating() {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) mGame.getFragmentManager().findFragmentByTag("RatingDialogFragment");
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    private String status() {
        ShadowLooper.idleMainLooper();
        // Throws if no status fragment exists, and that failure fails the calling test.
        return text(((DialogFragment) mGame.getFragmentManager().findFragmentByTag("StatusDialogFragment")).getView(), "txtStatusMessage");
    }

    /**
     * Saves member 7 with token tok-7; aGuest decides whether the user center shows the verify row
     * or the verified badge.
     */
    private void member(boolean aGuest) {
        SharedPreferencesManager.getInstance(mGame).saveMember(new SMember(7, "alice", "Alice A", "tok-7", false, 1L, true,
                "a@x", aGuest, "platform", 0, ""));
    }

    /** The game's Lua asks for the user center; Android starts the activity the SDK asked for. */
    private RaltatecUserCenterActivity openUserCenter() {
        PlatformAPI._ShowUserCenter("3009");
        Intent next = Shadows.shadowOf(mGame).getNextStartedActivity();
        // The started intent must carry requestCode 29. setup() then runs create, start and resume
        // so the views exist before the looper idles.
        assertEquals(29, next.getIntExtra(KExtra + "requestCode", 0));
        RaltatecUserCenterActivity uc = Robolectric.buildActivity(RaltatecUserCenterActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return uc;
    }

    /**
     * Resource ids are resolved by name at runtime; a name with no matching view returns null
     * here, and the text helpers then throw.
     */
    static View view(Activity aActivity, String aName) {
        return aActivity.findViewById(ViewUtil.getId(aName));
    }

    static String text(Activity aActivity, String aName) {
        return ((TextView) view(aActivity, aName)).getText().toString();
    }

    static String text(View aRoot, String aName) {
        return ((TextView) aRoot.findViewById(ViewUtil.getId(aName))).getText().toString();
    }
}

package id.co.raltatec.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.lanrenia.summer.PlatformAPI;
import com.lanrenia.summer.ShadowPlatformAPI;
import com.raltatec.android.dressupdiary.AppActivity;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.STransaction;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import standin.PlatformServer;
import standin.StartGame;

/** User center (from the game's Lua bridge), its buttons and drawer, and the about dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformAPI.class)
public class UserCenterJobsTest {
    private static final String KExtra = "id.co.raltatec.android.sdk.";

    private PlatformServer mServer;
    private AppActivity mGame;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mGame = TestSupport.startApp(mServer).get();
        Shadows.shadowOf(mGame).getNextStartedActivity(); // the storage prompt
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void userCenterFromTheGameShowsTheMemberAndRunsItsButtons() throws Exception {
        PlatformAPI._ShowUserCenter("3009");
        assertEquals("no member, no user center", null, Shadows.shadowOf(mGame).getNextStartedActivity());

        member(false);
        SharedPreferencesManager.getInstance(mGame).savePendingTransaction(new STransaction("t1", "o1", "gem_100", 100, "srv1"));
        RaltatecUserCenterActivity uc = openUserCenter();
        ShadowActivity shadow = Shadows.shadowOf(uc);

        assertEquals("Alice A", text(uc, "txtWelcomeLabel"));
        assertEquals("Username: alice", text(uc, "txtUsernameValue"));
        assertEquals(View.VISIBLE, view(uc, "imgVerified").getVisibility());
        assertEquals(View.GONE, view(uc, "llVerifyUserAccount").getVisibility());
        assertEquals(View.VISIBLE, view(uc, "btnReprocessTransaction").getVisibility());
        assertTrue(((DrawerLayout) view(uc, "dlUserCenter")).isDrawerOpen(view(uc, "flUserCenterDrawer")));

        String[][] pages = {{"btnDisplayUserProfile", "12"}, {"btnContactUs", "16"}, {"btnTopupHistory", "24"}};
        for (String[] page : pages) {
            view(uc, page[0]).performClick();
            Intent next = shadow.getNextStartedActivity();
            assertEquals(RaltatecWelcomeActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Integer.parseInt(page[1]), next.getIntExtra(KExtra + "requestCode", 0));
        }

        view(uc, "btnReprocessTransaction").performClick();
        ShadowActivity.IntentForResult topup = shadow.getNextStartedActivityForResult();
        assertEquals(RaltatecTopupActivity.class.getName(), topup.intent.getComponent().getClassName());
        assertEquals(13, topup.requestCode);
        assertEquals("gem_100", topup.intent.getStringExtra(KExtra + "topup.sku"));
        assertEquals("srv1", topup.intent.getStringExtra(KExtra + "topup.otherParam"));

        view(uc, "btnAbout").performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment about = (DialogFragment) uc.getFragmentManager().findFragmentByTag("AboutDialogFragment");
        assertTrue(about.getDialog().isShowing());

        view(uc, "btnAppInvites").performClick();
        StartGame.waitFor(mServer, PlatformServer.KApiPath + "/member/invite/init");
        assertEquals("tok-7", mServer.requestsTo(PlatformServer.KApiPath + "/member/invite/init").get(0).param("token"));

        DrawerLayout drawer = (DrawerLayout) view(uc, "dlUserCenter");
        drawer.closeDrawer(view(uc, "flUserCenterDrawer"));
        for (int frame = 0; frame < 60 && !uc.isFinishing(); frame++) { // the frames Android would draw while it slides
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertTrue("closing the drawer ends the user center", uc.isFinishing());
    }

    @Test
    public void guestVerifiesFromTheUserCenterAndTheResultReachesThePanel() throws Exception {
        member(true);
        RaltatecUserCenterActivity uc = openUserCenter();
        assertEquals(View.VISIBLE, view(uc, "llVerifyUserAccount").getVisibility());
        assertEquals(View.GONE, view(uc, "imgVerified").getVisibility());
        assertEquals(View.GONE, view(uc, "btnDisplayUserProfile").getVisibility());

        view(uc, "btnVerifyUserAccount").performClick();
        ShadowActivity.IntentForResult verify = Shadows.shadowOf(uc).getNextStartedActivityForResult();
        assertEquals(5, verify.requestCode);
        assertTrue(verify.intent.getBooleanExtra(KExtra + "registration.updateCredentialsMode", false));

        SMember verified = new SMember(7, "alice2", "Alice Verified", "tok-7", false, 1L, true, "a@x", false, "platform", 0, "");
        SharedPreferencesManager.getInstance(uc).saveMember(verified);
        Shadows.shadowOf(uc).receiveResult(verify.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Welcome, Alice Verified", text(uc, "txtWelcomeLabel"));
    }

    @Test
    public void aboutShowsLogoVersionsAndCopyright() throws Exception {
        RaltatecAndroidSdk.getInstance(mGame).openAbout();
        ShadowLooper.idleMainLooper();
        DialogFragment about = (DialogFragment) mGame.getFragmentManager().findFragmentByTag("AboutDialogFragment");
        View root = about.getDialog().getWindow().getDecorView();
        assertNotNull(((android.widget.ImageView) root.findViewById(ViewUtil.getId("imgPlatform"))).getDrawable());
        assertEquals("SDK version 2.10.8", ((TextView) root.findViewById(ViewUtil.getId("txtSdkVersion"))).getText().toString());
        System.out.println("GAME " + ((TextView) root.findViewById(ViewUtil.getId("txtGameVersion"))).getText());
        System.out.println("COPY " + ((TextView) root.findViewById(ViewUtil.getId("txtCopyright"))).getText());
    }

    // ---- helpers

    private void member(boolean aGuest) {
        SharedPreferencesManager.getInstance(mGame).saveMember(new SMember(7, "alice", "Alice A", "tok-7", false, 1L, true,
                "a@x", aGuest, "platform", 0, ""));
    }

    /** The game's Lua asks for the user center; Android starts the activity the SDK asked for. */
    private RaltatecUserCenterActivity openUserCenter() {
        PlatformAPI._ShowUserCenter("3009");
        Intent next = Shadows.shadowOf(mGame).getNextStartedActivity();
        assertEquals(29, next.getIntExtra(KExtra + "requestCode", 0));
        RaltatecUserCenterActivity uc = Robolectric.buildActivity(RaltatecUserCenterActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return uc;
    }

    static View view(Activity aActivity, String aName) {
        return aActivity.findViewById(ViewUtil.getId(aName));
    }

    static String text(Activity aActivity, String aName) {
        return ((TextView) view(aActivity, aName)).getText().toString();
    }
}

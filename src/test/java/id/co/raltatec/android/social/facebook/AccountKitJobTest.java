package id.co.raltatec.android.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.internal.AccountKitInitProvider;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.lanrenia.summer.ShadowPlatformAPI;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import standin.PlatformServer;

/**
 * Account Kit sign-in on the real SDK, called from the welcome screen as the app's code would: its screen request, then
 * the screen's results through the welcome screen's onActivityResult. Account Kit's servers are fenced off by TestSupport.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformAPI.class)
public class AccountKitJobTest {
    private PlatformServer mServer;

    @Before
    public void setUp() throws Exception {
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, // at install
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void accountKitScreenRequestAndItsResults() throws Exception {
        Robolectric.buildContentProvider(AccountKitInitProvider.class).create(); // as Android does when the app's process starts
        AppActivity game = TestSupport.startApp(mServer).get();
        RaltatecAndroidSdk.getInstance(game).login();
        ShadowLooper.idleMainLooper();
        RaltatecWelcomeActivity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class,
                Shadows.shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        final List<String> seen = new ArrayList<>();
        IFbSessionObserver observer = (aError, aCode) -> seen.add(aError + " " + aCode);

        IntentForResult phone = accountKit(welcome, NFbUtils.AccountKitPhoneRequestCode, observer, null);
        assertEquals(LoginType.PHONE, configuration(phone).getLoginType());
        assertEquals(AccountKitActivity.ResponseType.CODE, configuration(phone).getResponseType());
        Shadows.shadowOf(welcome).receiveResult(phone.intent, Activity.RESULT_OK, result(null, "ak-code-1", false));

        IntentForResult email = accountKit(welcome, NFbUtils.AccountKitEmailRequestCode, observer, "player@example.com");
        assertEquals(LoginType.EMAIL, configuration(email).getLoginType());
        assertEquals("player@example.com", configuration(email).getInitialEmail());
        Shadows.shadowOf(welcome).receiveResult(email.intent, Activity.RESULT_CANCELED, result(null, null, true));

        email = accountKit(welcome, NFbUtils.AccountKitEmailRequestCode, observer, null);
        Shadows.shadowOf(welcome).receiveResult(email.intent, Activity.RESULT_OK,
                result(new AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR), null, false));

        NFbUtils.LoginAccountKit(welcome, 7, observer, null); // neither phone nor email: no screen
        assertNull(Shadows.shadowOf(welcome).getNextStartedActivityForResult());
        assertEquals(Arrays.asList("KErrNone ak-code-1", "KErrCancel null", "KErrGeneral null", "KErrGeneral null"), seen);
    }

    /** Starts Account Kit sign-in and returns the screen it asked for. */
    private static IntentForResult accountKit(Activity aActivity, int aRequestCode, IFbSessionObserver aObserver, String aEmail) {
        NFbUtils.LoginAccountKit(aActivity, aRequestCode, aObserver, aEmail);
        IntentForResult screen = Shadows.shadowOf(aActivity).getNextStartedActivityForResult();
        assertEquals(AccountKitActivity.class.getName(), screen.intent.getComponent().getClassName());
        assertEquals(aRequestCode, screen.requestCode);
        return screen;
    }

    private static AccountKitConfiguration configuration(IntentForResult aScreen) {
        return aScreen.intent.getParcelableExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
    }

    /** What Account Kit's screen hands back (its result class is package-private). */
    private static Intent result(AccountKitError aError, String aCode, boolean aCancelled) throws Exception {
        Constructor<?> create = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructors()[0];
        create.setAccessible(true);
        return new Intent().putExtra(AccountKitLoginResult.RESULT_KEY,
                (Parcelable) create.newInstance(null, aCode, null, 0L, aError, aCancelled));
    }
}

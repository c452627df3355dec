/*
 * Tests Account Kit sign-in started from the SDK's welcome screen. The game asks the SDK to log
 * in, and the test builds the welcome activity from the intent the game started for a result. It
 * then calls NFbUtils.LoginAccountKit three times on that activity. Each time it checks the
 * Account Kit screen that was requested and feeds a result back to it. The callback shared by all
 * three calls appends "error code" to mSeen, so the final assertion checks both the outcomes and
 * their order.
 */
package id.co.raltatec.android.social.facebook;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import standin.PlatformServer;

/** Account Kit sign-in from the welcome screen: the screen it asks for, then that screen's results. */
@RunWith(RobolectricTestRunner.class)
public class AccountKitJobTest {
    private PlatformServer mServer;
    /**
     * Filled by the LoginAccountKit callbacks, one "error code" entry per answered screen, in the
     * order the results are delivered.
     */
    private final List<String> mSeen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checks on, Robolectric refuses to start an activity the manifest does not
        // declare, so each requested screen must really exist.
        Shadows.shadowOf(app).checkActivities(true); // screens must be declared
        mServer = TestSupport.startServer();
        TestSupport.startProcess();
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so that no test leaves it running.
        mServer.stop();
    }

    @Test
    public void accountKitScreenRequestAndItsResults() throws Exception {
        AppActivity game = TestSupport.startApp(mServer).get();
        RaltatecAndroidSdk.getInstance(game).login();
        // Runs the work that login() posted to the main looper, so that the welcome screen's start
        // request exists before it is read below.
        ShadowLooper.idleMainLooper();
        // setup() takes the welcome activity through create, start and resume, as a real launch
        // from the game's intent would.
        RaltatecWelcomeActivity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class,
                Shadows.shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        ShadowLooper.idleMainLooper();
        ShadowActivity screens = Shadows.shadowOf(welcome);

        // No email gives "PHONE CODE null", and a RESULT_OK result carrying a code should be
        // reported as "KErrNone ak-code-1".
        Intent phone = accountKit(welcome, NFbUtils.AccountKitPhoneRequestCode, null, "PHONE CODE null");
        screens.receiveResult(phone, Activity.RESULT_OK, result(null, "ak-code-1", false));
        Intent email = accountKit(welcome, NFbUtils.AccountKitEmailRequestCode, "p@example.com", "EMAIL CODE p@example.com");
        // A cancelled result with no code should be reported as "KErrCancel null".
        screens.receiveResult(email, Activity.RESULT_CANCELED, result(null, null, true));
        email = accountKit(welcome, NFbUtils.AccountKitEmailRequestCode, null, "EMAIL CODE null");
        // The result code is RESULT_OK, yet the network error should still win and be reported as
        // "KErrGeneral null".
        screens.receiveResult(email, Activity.RESULT_OK,
                result(new AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR), null, false));

        assertEquals(Arrays.asList("KErrNone ak-code-1", "KErrCancel null", "KErrGeneral null"), mSeen);
    }

    /** Starts Account Kit sign-in; checks the screen asked for and what it is told. */
    private Intent accountKit(Activity aActivity, int aRequestCode, String aEmail, String aConfiguration) {
        NFbUtils.LoginAccountKit(aActivity, aRequestCode, (aError, aCode) -> mSeen.add(aError + " " + aCode), aEmail);
        IntentForResult screen = Shadows.shadowOf(aActivity).getNextStartedActivityForResult();
        assertEquals(AccountKitActivity.class.getName(), screen.intent.getComponent().getClassName());
        assertEquals(aRequestCode, screen.requestCode);
        AccountKitConfiguration c = screen.intent.getParcelableExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        assertEquals(aConfiguration, c.getLoginType() + " " + c.getResponseType() + " " + c.getInitialEmail());
        return screen.intent;
    }

    /** What Account Kit's screen hands back. */
    private static Intent result(AccountKitError aError, String aCode, boolean aCancelled) throws Exception {
        // Only public constructors are listed, and setAccessible lets the call go ahead even when
        // the class itself is not public.
        java.lang.reflect.Constructor<?> create = Class.forName("com.facebook.accountkit.ui.AccountKitLoginResultImpl").getConstructors()[0];
        create.setAccessible(true);
        return new Intent().putExtra(AccountKitLoginResult.RESULT_KEY,
                (Parcelable) create.newInstance(null, aCode, null, 0L, aError, aCancelled));
    }
}

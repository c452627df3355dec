package id.co.raltatec.android.sdk.ui.activity;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import id.co.raltatec.android.sdk.common.ViewUtil;
import standin.PlatformServer;
import standin.StartGame;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.google.android.gms.common", "com.google.android.gms.auth"},
        shadows = {ShadowPlatformAPI.class, SocialSignInJobsTest.ShadowPlayServices.class, SocialSignInJobsTest.ShadowTokens.class})
public class SocialSignInJobsTest {
    private final List<Runnable> mFbTasks = new ArrayList<>();
    private final List<URI> mOutside = new ArrayList<>();
    private ProxySelector mProxySelector;
    private PlatformServer mServer;
    private AppActivity mGame;

    @Before
    public void setUp() throws Exception {
        mProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI aUri) {
                if ("127.0.0.1".equals(aUri.getHost()) || "localhost".equals(aUri.getHost())) return Collections.singletonList(Proxy.NO_PROXY);
                synchronized (mOutside) { mOutside.add(aUri); }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override
            public void connectFailed(URI aUri, SocketAddress aAddress, IOException aError) {
            }
        });
        FacebookSdk.setExecutor(mFbTasks::add);
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mServer = TestSupport.startServer();
        mGame = TestSupport.startApp(mServer).get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        ProxySelector.setDefault(mProxySelector);
        System.out.println("FB tasks: " + mFbTasks.size() + " outside: " + mOutside);
    }

    @Test
    public void facebookLogin() throws Exception {
        PlatformSDKLuaHelper.switchUser();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mGame).getNextStartedActivityForResult();
        RaltatecWelcomeActivity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class, started.intent).setup().get();
        click(welcome, "WelcomeDialogFragment", "btnFbLogin");
        ShadowActivity.IntentForResult fb = Shadows.shadowOf(welcome).getNextStartedActivityForResult();
        System.out.println("FB screen: " + fb.intent + " rc=" + fb.requestCode);
        Shadows.shadowOf(welcome).receiveResult(fb.intent, Activity.RESULT_OK, facebookAnswer(fb.intent, "fb-token-1"));
        StartGame.waitFor(mServer, "/v1/member/facebook");
        StartGame.describe(welcome);
        System.out.println(mServer.requestsTo("/v1/member/facebook").get(0).response);
        System.out.println(Shadows.shadowOf(welcome).getResultCode() + " " + welcome.isFinishing());
    }

    @Implements(com.google.android.gms.common.GooglePlayServicesUtilLight.class)
    public static class ShadowPlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(android.content.Context aContext, int aVersion) {
            return 0;
        }
    }

    @Implements(com.google.android.gms.auth.GoogleAuthUtil.class)
    public static class ShadowTokens {
        @Implementation
        protected static String getToken(android.content.Context aContext, android.accounts.Account aAccount, String aScope) {
            return "gp-token-" + aAccount.name;
        }
    }

    @Test
    public void googleLogin() throws Exception {
        id.co.raltatec.android.sdk.RaltatecAndroidSdk.getInstance(mGame).login(4);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(mGame).getNextStartedActivityForResult();
        final RaltatecWelcomeActivity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class, started.intent).setup().get();
        click(welcome, "WelcomeDialogFragment", "btnGpLogin");
        StartGame.idleUntil(() -> Shadows.shadowOf(welcome).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult gp = Shadows.shadowOf(welcome).getNextStartedActivityForResult();
        System.out.println("GP screen: " + gp.intent + " rc=" + gp.requestCode);
        final com.google.android.gms.auth.api.signin.internal.SignInHubActivity hub = Robolectric.buildActivity(com.google.android.gms.auth.api.signin.internal.SignInHubActivity.class, gp.intent).setup().get();
        ShadowActivity.IntentForResult gms = Shadows.shadowOf(hub).getNextStartedActivityForResult();
        System.out.println("GMS screen: " + gms.intent + " rc=" + gms.requestCode);
        Object account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa("{\"id\":\"1001\",\"email\":\"player@example.com\",\"displayName\":\"Player\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"player@example.com\",\"grantedScopes\":[\"profile\",\"email\",\"openid\"]}");
        java.lang.reflect.Constructor<?> c = com.google.android.gms.auth.api.signin.SignInAccount.class.getDeclaredConstructor(String.class, com.google.android.gms.auth.api.signin.GoogleSignInAccount.class, String.class);
        c.setAccessible(true);
        Parcelable signIn = (Parcelable) c.newInstance("player@example.com", account, "1001");
        Shadows.shadowOf(hub).receiveResult(gms.intent, Activity.RESULT_OK, new Intent().putExtra("signInAccount", signIn));
        System.out.println("hub finishing " + StartGame.idleUntil(() -> hub.isFinishing()));
        Shadows.shadowOf(welcome).receiveResult(gp.intent, Shadows.shadowOf(hub).getResultCode(), Shadows.shadowOf(hub).getResultIntent());
        StartGame.waitFor(mServer, "/v1/member/googleplus");
        System.out.println(mServer.requestsTo("/v1/member/googleplus").get(0).params + " " + mServer.requestsTo("/v1/member/googleplus").get(0).response);
        System.out.println(Shadows.shadowOf(welcome).getResultCode() + " " + welcome.isFinishing());
    }

    private static Intent facebookAnswer(Intent aScreen, String aToken) throws Exception {
        Parcelable request = aScreen.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken(aToken, FacebookSdk.getApplicationId(), "fb-user", Arrays.asList("email", "public_profile"),
                null, AccessTokenSource.WEB_VIEW, null, null, null);
        Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
    }

    private static View dialogView(Activity aActivity, String aTag) {
        ShadowLooper.idleMainLooper();
        Fragment f = aActivity.getFragmentManager().findFragmentByTag(aTag);
        assertNotNull(aTag + " is open", f);
        return ((DialogFragment) f).getDialog().getWindow().getDecorView();
    }

    private static void click(Activity aActivity, String aTag, String aId) {
        View v = dialogView(aActivity, aTag).findViewById(ViewUtil.getId(aId));
        assertTrue(aId + " clicked", v.performClick());
        ShadowLooper.idleMainLooper();
    }
}

package id.co.raltatec.android.sdk.service;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private PlatformServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("FB initialized at start: " + FacebookSdk.isInitialized());
        FacebookSdk.setIsDebugEnabled(true); FacebookSdk.addLoggingBehavior(com.facebook.LoggingBehavior.REQUESTS); FacebookSdk.addLoggingBehavior(com.facebook.LoggingBehavior.APP_EVENTS); FacebookSdk.addLoggingBehavior(com.facebook.LoggingBehavior.GRAPH_API_DEBUG_WARNING);
        Robolectric.buildContentProvider(com.facebook.internal.FacebookInitProvider.class).create();
        System.out.println("FB initialized after provider: " + FacebookSdk.isInitialized() + " exec=" + FacebookSdk.getExecutor());
        Thread.sleep(3000);
        com.facebook.GraphResponse r = com.facebook.GraphRequest.newGraphPathRequest(null, "x", null).executeAndWait();
        if (r.getError() != null && r.getError().getException() != null) r.getError().getException().printStackTrace(System.out);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://graph.facebook.com/x").openConnection();
        System.out.println("CONN CLASS " + c.getClass());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Robolectric.buildService(MgInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        System.out.println("AF token: " + AppsFlyerLib.getInstance().uninstallToken);
        System.out.println("FB initialized: " + FacebookSdk.isInitialized());
        for (int i = 0; i < 20; i++) { Thread.sleep(1000); org.robolectric.shadows.ShadowLooper.idleMainLooper(); }
        Class<?> q = Class.forName("com.facebook.appevents.AppEventQueue");
        java.lang.reflect.Method m = q.getDeclaredMethod("getKeySet"); m.setAccessible(true);
        System.out.println("KEYS " + m.invoke(null));
        Class<?> fr = Class.forName("com.facebook.appevents.FlushReason");
        java.lang.reflect.Method fw = q.getDeclaredMethod("flushAndWait", fr); fw.setAccessible(true);
        try { fw.invoke(null, fr.getEnumConstants()[0]); } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("KEYS2 " + m.invoke(null));
        System.out.println("PENDING " + com.facebook.appevents.AppEventsLogger.getFlushBehavior());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Thread.sleep(2000);
    }
}

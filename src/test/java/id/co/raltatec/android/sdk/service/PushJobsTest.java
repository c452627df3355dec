/*
 * Robolectric tests run the app's push and token-refresh services directly, as the platform would,
 * against a local server that serves push images and records requests. Push intents are built with
 * title, body and img extras, the receiving service is resolved from the manifest, and its start
 * command runs on the test thread. Results are read back from the shadow notification manager. The
 * AppsFlyer singleton's recorded events and uninstall token are reset before each test, and the
 * Facebook push token is read by reflection on a non-public method.
 */
package id.co.raltatec.android.sdk.service;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.raltatec.android.dressupdiary.AppActivity;
import com.raltatec.android.dressupdiary.R;
import com.raltatec.android.dressupdiary.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import id.co.raltatec.android.notification.facebook.JInstanceIDListenerService;
import standin.AnalyticsEndpoints;
import standin.CoreEndpoints;
import standin.PlatformServer;
import standin.StartGame;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The manifest must declare a service for this action; resolving it finds the class that
     * deliver starts.
     */
    private static final String KReceive = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * This action is used both to query the manifest's token listeners and as the intent each
     * listener is started with.
     */
    private static final String KTokenRefresh = "com.google.android.gms.iid.InstanceID";

    private PlatformServer mServer;
    private Context mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // AppsFlyerLib is a process-wide singleton, so events and the uninstall token left by
        // earlier tests are cleared here.
        AppsFlyerLib.getInstance().events.clear();
        AppsFlyerLib.getInstance().uninstallToken = null;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void pushShowsPictureNotificationThatOpensTheApp() throws Exception {
        // The image URL points at the local server, so the service downloads a real picture for
        // the notification.
        deliver(push("Sale", "Dresses half price", mServer.baseUrl() + AnalyticsEndpoints.KPushImagePath));

        // 123 is the notification id these tests expect the service to post under; the checks
        // cover text, small and large icons, the big picture and the raw tone sound.
        Notification n = Shadows.shadowOf(mNotifications).getNotification(123);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dresses half price", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notif, n.icon);
        assertNotNull(n.getLargeIcon());
        assertNotNull("big picture", n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("android.resource://" + mApp.getPackageName() + "/raw/tone", String.valueOf(n.sound));
        assertEquals(1, mServer.requestsTo(AnalyticsEndpoints.KPushImagePath).size());

        // Tapping must reopen the game activity with ACTION_VIEW and carry the push extras as a
        // bundle under push, which is the shape the open-logging test imitates.
        Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("Sale", open.getBundleExtra("push").getString("title"));
    }

    @Test
    public void pushWithoutTitleOrBodyShowsNothingAndAMissingPictureKeepsThePlainStyle() throws Exception {
        // An empty body and a missing title each post nothing.
        deliver(push("Sale", "", null));
        deliver(push(null, "Dresses half price", null));
        assertEquals(0, Shadows.shadowOf(mNotifications).size());

        // A URL the server has no image for still posts the notification, just without a big
        // picture.
        deliver(push("Sale", "Dresses half price", mServer.baseUrl() + "/analytics/none.png"));
        Notification n = Shadows.shadowOf(mNotifications).getNotification(123);
        assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void appOpenedFromPushLogsTheOpen() throws Exception {
        Bundle data = push("Sale", "Dresses half price", null).getExtras();
        // Imitates the tap intent: the launch intent with ACTION_VIEW and the push bundle, so the
        // activity starts as if opened from a push.
        Intent open = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())
                .setAction(Intent.ACTION_VIEW).putExtra("push", data);
        Robolectric.buildActivity(AppActivity.class, open).setup();
        // Waiting for the init request lets startup finish before the events are checked.
        StartGame.waitFor(mServer, CoreEndpoints.KInitPath);

        List<Map<String, Object>> opens = new ArrayList<>();
        // events holds key/value pairs in order; only push_open entries are kept, and the first
        // one must carry the push title and the intent's action.
        for (Map.Entry<String, Map<String, Object>> e : AppsFlyerLib.getInstance().events) {
            if ("push_open".equals(e.getKey())) opens.add(e.getValue());
        }
        assertFalse(opens.isEmpty());
        assertEquals("Sale", opens.get(0).get("title"));
        assertEquals(Intent.ACTION_VIEW, opens.get(0).get("action"));
    }

    @Test
    public void tokenRefreshReachesFacebookAndAppsFlyer() throws Exception {
        TestSupport.startProcess(); // before any service runs
        // This token is the one both listeners are expected to hand on, because every later
        // assertion compares against it.
        String token = InstanceID.getInstance(mApp).getToken(mApp.getString(R.string.analytics_gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);

        List<String> listeners = new ArrayList<>();
        // Both listener services must be declared in the manifest for the token-refresh action, or
        // the platform would not start them.
        for (ResolveInfo r : mApp.getPackageManager().queryIntentServices(new Intent(KTokenRefresh).setPackage(mApp.getPackageName()), 0)) {
            listeners.add(r.serviceInfo.name);
        }
        assertTrue(listeners.contains(JInstanceIDListenerService.class.getName()));
        assertTrue(listeners.contains(MgInstanceIDListenerService.class.getName()));

        start(JInstanceIDListenerService.class, new Intent(KTokenRefresh));
        assertEquals(token, facebookPushToken());
        assertNull("JInstanceIDListenerService hands its token to Facebook only", AppsFlyerLib.getInstance().uninstallToken);

        // The second listener gives the same token to AppsFlyer as the uninstall token, and the
        // Facebook token stays as it was.
        start(MgInstanceIDListenerService.class, new Intent(KTokenRefresh));
        assertEquals(token, AppsFlyerLib.getInstance().uninstallToken);
        assertEquals(token, facebookPushToken());

        // Without a sender id in the manifest no token is fetched.
        TestSupport.resetSingletons();
        // With singletons reset and SENDER_ID removed from the manifest metadata, the only sign
        // that nothing was fetched is that Facebook still holds the earlier token.
        TestSupport.metaData().remove("SENDER_ID");
        start(JInstanceIDListenerService.class, new Intent(KTokenRefresh));
        assertEquals(token, facebookPushToken());
    }

    private static Intent push(String aTitle, String aBody, String aImage) {
        // The from extra is fixed; a null argument leaves its extra out, unlike an empty string,
        // which the second test uses for the body.
        Intent intent = new Intent(KReceive).putExtra("from", "12345678901");
        if (aTitle != null) intent.putExtra("title", aTitle);
        if (aBody != null) intent.putExtra("body", aBody);
        if (aImage != null) intent.putExtra("img", aImage);
        return intent;
    }

    /** GCM hands a push to the service the manifest declares for RECEIVE. */
    private void deliver(Intent aPush) throws Exception {
        // Asks the package manager which service handles RECEIVE in this package, so the test runs
        // whatever class the manifest declares.
        ResolveInfo r = mApp.getPackageManager().resolveService(new Intent(KReceive).setPackage(mApp.getPackageName()), 0);
        start(Class.forName(r.serviceInfo.name).asSubclass(Service.class), aPush);
    }

    private static void start(Class<? extends Service> aService, Intent aIntent) {
        // create then startCommand, with flags 0 and start id 1, runs onCreate and onStartCommand
        // on the calling thread; the service is not destroyed afterwards.
        Robolectric.buildService(aService, aIntent).create().startCommand(0, 1);
    }

    private static String facebookPushToken() throws Exception {
        // getPushNotificationsRegistrationId is not public, so it is made accessible and invoked
        // statically to read the token Facebook holds.
        Method m = AppEventsLogger.class.getDeclaredMethod("getPushNotificationsRegistrationId");
        m.setAccessible(true);
        return (String) m.invoke(null);
    }
}

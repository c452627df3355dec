package id.co.raltatec.android.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanrenia.summer.ShadowPlatformAPI;
import com.lanrenia.summer.helper.PlatformSDKLuaHelper;
import com.raltatec.android.dressupdiary.AppActivity;
import com.raltatec.android.dressupdiary.TestSupport;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.TopupManager;
import id.co.raltatec.android.sdk.core.manager.TopupManagerListener;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.model.STransaction;
import standin.PlatformServer;
import standin.StartGame;
import standin.TopupEndpoints;

/** Issue 5: top-up from the game, against the platform stand-in and the Play Store billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlatformAPI.class, TopupJobsTest.ShadowPlayServices.class})
public class TopupJobsTest {
    /** Host state: Google Play services are installed (the SDK offers the Play channel only then). */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context aContext) {
            return 0;
        }
    }

    private static final String KPrefix = "id.co.raltatec.android.sdk.";
    private PlatformServer mServer;
    private ActivityController<AppActivity> mApp;
    private ShadowActivity.IntentForResult mStarted;
    private IBinder mBilling;
    private SMember mMember;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        org.robolectric.shadows.ShadowLog.stream = System.out; id.co.raltatec.android.common.NLog.turnLogOn();//DEBUG
        PlayStoreBillingService.reset();
        mApp = TestSupport.startApp(mServer);
        while (shadowOf(mApp.get()).getNextStartedActivity() != null) ; // the storage prompt
        mBilling = Robolectric.setupService(PlayStoreBillingService.class).onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), mBilling);
    }

    @After
    public void tearDown() {
        PlayStoreBillingService.sPaid = false;
        PlayStoreBillingService.sSigningKey = null;
        PlayStoreBillingService.reset();
        mServer.stop();
    }

    // ---- helpers ----

    private SharedPreferencesManager prefs() {
        return SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Logs aUser in at the stand-in (registering it first when an e-mail is given) and stores the session and a server. */
    private void login(String aUser, String aEmail) throws Exception {
        String form = "username=" + aUser + "&password=secret123" + (aEmail == null ? "" : "&email=" + aEmail);
        HttpURLConnection c = (HttpURLConnection) new URL(mServer.apiAddress()
                + (aEmail == null ? "/member/auth" : "/member/register")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = new Gson().fromJson(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8), JsonObject.class);
        mMember = new Gson().fromJson(reply.get("member"), SMember.class);
        prefs().saveMember(mMember);
        prefs().saveLastServer(new SGameServer(1, 1, 1, "Server 1 - Rose", false, "127.0.0.1", 9001));
    }

    /** Test only: a key pair made here; the app reads the public half as its licence key, the stand-in signs with the private half. */
    private static KeyPair paidWithNewKey(boolean aInstallInApp) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        if (aInstallInApp) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                    .putString(KPrefix + "GPLUS_LICENSE_KEY", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        }
        PlayStoreBillingService.sSigningKey = pair.getPrivate();
        PlayStoreBillingService.sPaid = true;
        return pair;
    }

    private static void lua(String aSku, int aLevel, int aPrice) {
        PlatformSDKLuaHelper.userproductId(aSku);
        PlatformSDKLuaHelper.usercallback(7);
        PlatformSDKLuaHelper.userlevel(aLevel);
        PlatformSDKLuaHelper.userPrice(aPrice);
        PlatformSDKLuaHelper.CallPursechage();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top-up screen AppActivity started for request 13, running. */
    private RaltatecTopupActivity topupScreen() {
        mStarted = shadowOf(mApp.get()).getNextStartedActivityForResult();
        assertEquals(13, mStarted.requestCode);
        return Robolectric.buildActivity(RaltatecTopupActivity.class, mStarted.intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(Activity aAct, String aTag) throws Exception {
        StartGame.idleUntil(() -> {
            DialogFragment d = (DialogFragment) aAct.getFragmentManager().findFragmentByTag(aTag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (T) aAct.getFragmentManager().findFragmentByTag(aTag);
    }

    private static <T extends View> T view(Activity aAct, String aTag, String aId) throws Exception {
        DialogFragment d = dialog(aAct, aTag);
        assertNotNull(aTag + " is shown", d);
        return d.getDialog().findViewById(aAct.getResources().getIdentifier(aId, "id", aAct.getPackageName()));
    }

    private static String text(Activity aAct, String aTag, String aId) throws Exception {
        return ((TextView) view(aAct, aTag, aId)).getText().toString();
    }

    /** Taps the row of the channel picker with aLabel; returns the labels listed. */
    private static List<String> pickChannel(Activity aAct, String aLabel) throws Exception {
        AdapterView<?> list = view(aAct, "PaymentChannelsDialogFragment", "lvPaymentChannels");
        List<String> labels = new ArrayList<>();
        int at = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((SSupportedChannel) list.getAdapter().getItem(i)).getLabel());
            View row = list.getAdapter().getView(i, null, list);
            ImageView icon = row.findViewById(aAct.getResources().getIdentifier("imgChannelIcon", "id", aAct.getPackageName()));
            assertNotNull("icon of " + labels.get(i), icon.getDrawable());
            if (labels.get(i).equals(aLabel)) at = i;
        }
        list.performItemClick(null, at, at);
        return labels;
    }

    /** Waits for the Play purchase screen and hands its answer back to the top-up screen. */
    private static void answerPurchaseScreen(Activity aTop) throws Exception {
        assertTrue(StartGame.idleUntil(() -> PlayStoreBillingService.lastResultData() != null));
        shadowOf(aTop).callOnActivityResult(10001, PlayStoreBillingService.lastResultCode(), PlayStoreBillingService.lastResultData());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finished top-up screen's result goes back to AppActivity (request 13); returns what reached the game's callback. */
    private String backToGame(Activity aTop) {
        assertTrue(aTop.isFinishing());
        shadowOf(mApp.get()).receiveResult(mStarted.intent, shadowOf(aTop).getResultCode(), shadowOf(aTop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return Cocos2dxLuaJavaBridge.CALLS.get(Cocos2dxLuaJavaBridge.CALLS.size() - 2);
    }

    private static void click(Activity aAct, String aTag, String aId) throws Exception {
        view(aAct, aTag, aId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String analyticsLog() throws Exception {
        StringBuilder all = new StringBuilder();
        for (File f : mApp.get().getFilesDir().listFiles((d, n) -> n.startsWith("mg_analytics_"))) {
            all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return all.toString();
    }

    // ---- jobs ----

    /** Job 1 entry (session check) and job 2 unpaid: nothing is granted and the game hears "error". */
    @Test
    public void purchaseFromTheGameWithoutPaymentGrantsNothing() throws Exception {
        lua("diamond_60", 5, 15000);
        assertTrue(ShadowPlatformAPI.CALLS.contains("event EventCustom {\"sdkState\":\"reLogin\"}"));
        assertNull("no session, no top-up", shadowOf(mApp.get()).getNextStartedActivityForResult());

        login("tester", null);
        lua("diamond_60", 5, 15000);
        RaltatecTopupActivity top = topupScreen();
        assertEquals(3, mStarted.intent.getIntExtra(KPrefix + "paymentchannels", 0));
        assertEquals("diamond_60", mStarted.intent.getStringExtra(KPrefix + "topup.otherParam"));
        assertEquals(15000, mStarted.intent.getIntExtra(KPrefix + "topup.pointAmount", 0));
        assertEquals(5, mStarted.intent.getIntExtra(KPrefix + "topup.characterLevel", 0));
        assertEquals("[Google Play, Prepaid voucher]", pickChannel(top, "Google Play").toString());
        answerPurchaseScreen(top);
        assertEquals(android.app.Activity.RESULT_CANCELED, PlayStoreBillingService.lastResultCode());
        assertEquals("call 7 {\"state\":\"error\"}", backToGame(top));
        assertEquals("pending", TopupEndpoints.transactions(mServer).get(0).get("status"));

        // Paid, but signed with a key other than the manifest's licence key: the app refuses it and confirms nothing.
        paidWithNewKey(false);
        lua("diamond_60", 5, 15000);
        top = topupScreen();
        pickChannel(top, "Google Play");
        answerPurchaseScreen(top);
        assertEquals(top.getString(SdkUtils.msgTransVerifyFail), text(top, "StatusDialogFragment", "txtStatusMessage"));
        assertTrue(mServer.requestsTo(TopupEndpoints.KExpressPath).isEmpty());
        assertTrue(prefs().loadPendingTransactions().isEmpty());
    }

    /** Jobs 1 and 2 paid: express confirmation, consume, PurchaseSuccess; its close gives the game "success" and Events.onTopup. */
    @Test
    public void paidPlayPurchaseIsConfirmedConsumedAndReported() throws Exception {
        login("tester", null);
        paidWithNewKey(true);
        lua("diamond_60", 5, 15000);
        RaltatecTopupActivity top = topupScreen();
        pickChannel(top, "Google Play");
        answerPurchaseScreen(top);

        assertEquals("Purchase complete", text(top, "TopupDialogFragment", "txtTopupTitle"));
        Map<String, Object> txn = TopupEndpoints.transactions(mServer).get(0);
        assertEquals("confirmed", txn.get("status"));
        assertEquals("GPA.STANDIN-1", txn.get("order_id"));
        assertTrue(prefs().loadPendingTransactions().isEmpty());
        Bundle owned = IInAppBillingService.Stub.asInterface(mBilling).getPurchases(3, top.getPackageName(), "inapp", null);
        assertTrue("consumed", owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

        click(top, "TopupDialogFragment", "btnCancel");
        Intent result = shadowOf(top).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        assertEquals("diamond_60", result.getStringExtra(KPrefix + "topup.sku"));
        assertEquals("diamond_60", result.getStringExtra(KPrefix + "topup.otherParam"));
        assertEquals(15000, result.getIntExtra(KPrefix + "topup.pointAmount", 0));
        assertEquals(60, result.getIntExtra(KPrefix + "topup.inGameValue", 0));
        assertEquals("call 7 {\"state\":\"success\"}", backToGame(top));
        System.out.println("ANALYTICS " + analyticsLog());//DEBUG
        assertTrue(analyticsLog().contains("\"purchase\""));
    }
}

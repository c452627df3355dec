/*
 * Robolectric tests of the game's top-up flow. The Lua helper calls in lua() or
 * RaltatecAndroidSdk.purchase make AppActivity start RaltatecTopupActivity for request 13. Each
 * test picks a channel in its dialogs, answers the Play purchase screen with what
 * PlayStoreBillingService recorded, then hands the screen's result back and reads the last "call"
 * entry in Cocos2dxLuaJavaBridge.CALLS. A session comes from login(), which writes a member and a
 * server into SharedPreferencesManager. paidWithNewKey decides whether a purchase is paid and
 * whether its signature matches the app's licence key. Because PlayStoreBillingService keeps
 * static state, setUp and tearDown both reset it.
 */
package id.co.raltatec.android.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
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
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowLog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

/** Top-up from the game, against the platform stand-in and the Play Store billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlatformAPI.class, TopupJobsTest.ShadowPlayServices.class})
public class TopupJobsTest {
    /** Host state: Google Play services are installed (the SDK offers the Play channel only then). */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        /**
         * 0 is ConnectionResult.SUCCESS, so Play services always count as available here.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context aContext) {
            return 0;
        }
    }

    // Prefix shared by the top-up intent extras and the manifest meta-data keys read in these
    // tests.
    private static final String KPrefix = "id.co.raltatec.android.sdk.";
    private PlatformServer mServer;
    private ActivityController<AppActivity> mApp;
    // Set by topupScreen and used by backToGame to send the result back against the same request.
    private ShadowActivity.IntentForResult mStarted;
    // Kept so a test can drive the screen's lifecycle (recreate, or pause, stop and destroy).
    private ActivityController<RaltatecTopupActivity> mTop;
    // The billing binder returned by onBind; it is registered for bindService and also queried
    // directly for owned purchases.
    private IBinder mBilling;
    private SMember mMember;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        // Resets billing state before the app starts, so nothing owned from an earlier test is
        // seen.
        PlayStoreBillingService.reset();
        mApp = TestSupport.startApp(mServer);
        while (shadowOf(mApp.get()).getNextStartedActivityForResult() != null) ; // the storage prompt
        // Any bindService to the com.android.vending billing component now receives this binder.
        mBilling = Robolectric.setupService(PlayStoreBillingService.class).onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()), mBilling);
    }

    @After
    public void tearDown() {
        // These statics outlive the test, so paid and key state are cleared before the next one.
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
        // The member parsed from the reply is saved together with a last-used game server, which
        // the SDK reads as the current session.
        mMember = new Gson().fromJson(reply.get("member"), SMember.class);
        prefs().saveMember(mMember);
        prefs().saveLastServer(new SGameServer(1, 1, 1, "Server 1 - Rose", false, "127.0.0.1", 9001));
    }

    /** Test only: a key pair made here; the app reads the public half as its licence key, the stand-in signs with the private half. */
    private static void paidWithNewKey(boolean aInstallInApp) throws Exception {
        // A fresh 2048-bit RSA pair is made on every call, so a key installed by an earlier call
        // never matches a new signature.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        if (aInstallInApp) {
            // The public key is encoded as X.509 bytes in Base64 with no line breaks; with
            // aInstallInApp false the app keeps another key, so the signature check fails.
            TestSupport.metaData().putString(KPrefix + "GPLUS_LICENSE_KEY", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP));
        }
        PlayStoreBillingService.sSigningKey = pair.getPrivate();
        PlayStoreBillingService.sPaid = true;
    }

    // Sets the product, callback 7, level and price, then starts the purchase. Callback 7 is the
    // one heard as "call 7 {...}" in backToGame.
    private static void lua(String aSku, int aLevel, int aPrice) {
        PlatformSDKLuaHelper.userproductId(aSku);
        PlatformSDKLuaHelper.usercallback(7);
        PlatformSDKLuaHelper.userlevel(aLevel);
        PlatformSDKLuaHelper.userPrice(aPrice);
        PlatformSDKLuaHelper.CallPursechage();
        // Runs the work the purchase call queued, which starts the top-up screen or raises the
        // reLogin event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The top-up screen AppActivity started for request 13, running. */
    private RaltatecTopupActivity topupScreen() {
        // Takes the game's next started-for-result, requires request 13, and runs it as a real
        // activity through setup.
        mStarted = shadowOf(mApp.get()).getNextStartedActivityForResult();
        assertEquals(13, mStarted.requestCode);
        mTop = Robolectric.buildActivity(RaltatecTopupActivity.class, mStarted.intent).setup();
        return mTop.get();
    }

    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T dialog(Activity aAct, String aTag) throws Exception {
        // Waits until the tagged fragment exists and its dialog is showing. The unchecked cast
        // holds as long as the tag belongs to a DialogFragment.
        StartGame.idleUntil(() -> {
            DialogFragment d = (DialogFragment) aAct.getFragmentManager().findFragmentByTag(aTag);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (T) aAct.getFragmentManager().findFragmentByTag(aTag);
    }

    private static <T extends View> T view(Activity aAct, String aTag, String aId) throws Exception {
        DialogFragment d = dialog(aAct, aTag);
        assertNotNull(aTag + " is shown", d);
        // Ids are resolved by name in the app's own package.
        return d.getDialog().findViewById(aAct.getResources().getIdentifier(aId, "id", aAct.getPackageName()));
    }

    private static String text(Activity aAct, String aTag, String aId) throws Exception {
        return ((TextView) view(aAct, aTag, aId)).getText().toString();
    }

    /** Taps the row of the channel picker with aLabel; returns the labels listed. */
    private static List<String> pickChannel(Activity aAct, String aLabel) throws Exception {
        // Reads every row of the channel list, collecting labels in list order and requiring each
        // row's icon to have a drawable; the row matching aLabel is then clicked.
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
        // at stays -1 when no label equals aLabel.
        list.performItemClick(null, at, at);
        return labels;
    }

    /** Waits for the Play purchase screen and hands its answer back to the top-up screen. */
    private static void answerPurchaseScreen(Activity aTop) throws Exception {
        // The one-element array lets the lambda hand out the data it takes. The answer is
        // delivered to the top-up screen as request 10001 with the billing service's last result
        // code.
        Intent[] answer = new Intent[1];
        assertTrue(StartGame.idleUntil(() -> (answer[0] = PlayStoreBillingService.takeLastResultData()) != null));
        shadowOf(aTop).callOnActivityResult(10001, PlayStoreBillingService.lastResultCode(), answer[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finished top-up screen's result goes back to AppActivity (request 13); returns what reached the game's callback. */
    private String backToGame(Activity aTop) {
        // The screen must already be finishing. Its result reaches AppActivity as request 13, and
        // the last CALLS entry starting with "call " is returned, for example "call 7
        // {\"state\":\"success\"}".
        assertTrue(aTop.isFinishing());
        shadowOf(mApp.get()).receiveResult(mStarted.intent, shadowOf(aTop).getResultCode(), shadowOf(aTop).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        String last = null;
        for (String call : Cocos2dxLuaJavaBridge.CALLS) if (call.startsWith("call ")) last = call;
        return last;
    }

    /** Waits, without running the app, until the stand-in has answered the first request to aPath; fails after 20 s. */
    private void awaitAnswer(String aPath) throws InterruptedException {
        // Polls the server every 10 ms without idling the looper, so main-thread app code waits;
        // the loop also waits for the first request's response, which is null until answered.
        long end = System.currentTimeMillis() + 20000;
        while (mServer.requestsTo(aPath).isEmpty() || mServer.requestsTo(aPath).get(0).response == null) {
            assertTrue("no answer to " + aPath, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static void click(Activity aAct, String aTag, String aId) throws Exception {
        // Unlike the other test's helper, the click's return value is not checked.
        view(aAct, aTag, aId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    /** The session check, and a purchase left unpaid: nothing is granted and the game hears "error". */
    @Test
    public void purchaseFromTheGameWithoutPaymentGrantsNothing() throws Exception {
        // With no session, the purchase only raises the reLogin event and starts no screen.
        lua("diamond_60", 5, 15000);
        assertTrue(ShadowPlatformAPI.CALLS.contains("event EventCustom {\"sdkState\":\"reLogin\"}"));
        assertNull("no session, no top-up", shadowOf(mApp.get()).getNextStartedActivityForResult());

        login("tester", null);
        lua("diamond_60", 5, 15000);
        RaltatecTopupActivity top = topupScreen();
        // The extras carry the Lua values: the SKU as otherParam, the price as pointAmount and the
        // level as characterLevel.
        assertEquals(3, mStarted.intent.getIntExtra(KPrefix + "paymentchannels", 0));
        assertEquals("diamond_60", mStarted.intent.getStringExtra(KPrefix + "topup.otherParam"));
        assertEquals(15000, mStarted.intent.getIntExtra(KPrefix + "topup.pointAmount", 0));
        assertEquals(5, mStarted.intent.getIntExtra(KPrefix + "topup.characterLevel", 0));
        assertEquals("[Google Play, Prepaid voucher]", pickChannel(top, "Google Play").toString());
        // sPaid is false after the reset, so the purchase screen answers unpaid: the game hears
        // "error" and the server transaction stays pending.
        answerPurchaseScreen(top);
        assertEquals("call 7 {\"state\":\"error\"}", backToGame(top));
        assertEquals("pending", TopupEndpoints.transactions(mServer).get(0).get("status"));

        // Paid, but signed with a key other than the manifest's licence key: the app refuses it and confirms nothing.
        paidWithNewKey(false);
        lua("diamond_60", 5, 15000);
        top = topupScreen();
        pickChannel(top, "Google Play");
        answerPurchaseScreen(top);
        // A refused signature shows the verification failure, sends no express confirmation and
        // saves no pending transaction.
        assertEquals(top.getString(SdkUtils.msgTransVerifyFail), text(top, "StatusDialogFragment", "txtStatusMessage"));
        assertTrue(mServer.requestsTo(TopupEndpoints.KExpressPath).isEmpty());
        assertTrue(prefs().loadPendingTransactions().isEmpty());
    }

    /** A paid Play purchase: express confirmation, consume, PurchaseSuccess; its close gives the game "success" and Events.onTopup. */
    @Test
    public void paidPlayPurchaseIsConfirmedConsumedAndReported() throws Exception {
        login("tester", null);
        paidWithNewKey(true);
        lua("diamond_60", 5, 15000);
        RaltatecTopupActivity top = topupScreen();
        pickChannel(top, "Google Play");
        answerPurchaseScreen(top);

        // A paid purchase must end with the server transaction confirmed and an express reference
        // of the form "diamond_60|<order id>|...".
        assertEquals("Purchase complete", text(top, "TopupDialogFragment", "txtTopupTitle"));
        Map<String, Object> txn = TopupEndpoints.transactions(mServer).get(0);
        assertEquals("confirmed", txn.get("status"));
        assertTrue(mServer.requestsTo(TopupEndpoints.KExpressPath).get(0).param("reference").startsWith("diamond_60|" + txn.get("order_id") + "|"));
        assertTrue(prefs().loadPendingTransactions().isEmpty());
        // An empty owned-items list shows the app consumed the purchase after confirmation.
        Bundle owned = IInAppBillingService.Stub.asInterface(mBilling).getPurchases(3, top.getPackageName(), "inapp", null);
        assertTrue("consumed", owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

        click(top, "TopupDialogFragment", "btnCancel");
        Intent result = shadowOf(top).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
        assertEquals("diamond_60", result.getStringExtra(KPrefix + "topup.sku"));
        assertEquals("diamond_60", result.getStringExtra(KPrefix + "topup.otherParam"));
        assertEquals(15000, result.getIntExtra(KPrefix + "topup.pointAmount", 0));
        // inGameValue 60 with pointAmount 15000 gives the logged purchase value 15000 / 60 = 250.
        assertEquals(60, result.getIntExtra(KPrefix + "topup.inGameValue", 0));
        assertEquals("call 7 {\"state\":\"success\"}", backToGame(top));
        boolean topupEvent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainspringLogChannel")) {
            topupEvent |= item.msg.startsWith("log - event: purchase  value: 250.000000");
        }
        assertTrue("Events.onTopup(60, 15000 / 60, IDR)", topupEvent);
    }

    /** The app closed after the server confirmed but before it consumed; the next top-up gets -2202 and consumes it. */
    @Test
    public void confirmedButUnconsumedPurchaseIsConsumedOnTheNextTopup() throws Exception {
        login("tester", null);
        paidWithNewKey(true);
        lua("diamond_60", 5, 15000);
        RaltatecTopupActivity top = topupScreen();
        pickChannel(top, "Google Play");
        answerPurchaseScreen(top);
        // Waits for the express answer without running the app, so the screen is destroyed after
        // confirmation but before the consume runs.
        awaitAnswer(TopupEndpoints.KExpressPath);
        mTop.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("confirmed", TopupEndpoints.transactions(mServer).get(0).get("status"));
        // The transaction is still saved under its SKU because it was never consumed.
        assertNotNull(prefs().getTransactionFromSku("diamond_60"));

        lua("diamond_60", 5, 15000);
        top = topupScreen();
        pickChannel(top, "Google Play");
        assertEquals("Purchase complete", text(top, "TopupDialogFragment", "txtTopupTitle"));
        // The second express answer carries -2202 and only one init was ever sent: the saved
        // transaction is reused and then removed.
        assertTrue(mServer.requestsTo(TopupEndpoints.KExpressPath).get(1).response.contains("\"error\":-2202"));
        assertEquals(1, mServer.requestsTo(TopupEndpoints.KInitPath).size());
        assertNull(prefs().getTransactionFromSku("diamond_60"));
        click(top, "TopupDialogFragment", "btnCancel");
        assertEquals("call 7 {\"state\":\"success\"}", backToGame(top));
    }

    /** Without a SKU (denomination picker): a purchase the Play Store still owns and whose confirmation failed is
     *  confirmed on the next top-up with its saved transaction, without a new init. */
    @Test
    public void ownedPurchaseAndPendingTransactionAreConfirmedOnTheNextTopup() throws Exception {
        login("tester", null);
        paidWithNewKey(true);
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(mBilling);
        // Calling getBuyIntent directly leaves diamond_300 owned with payload "earlier", before
        // the app asks for anything.
        billing.getBuyIntent(3, mApp.get().getPackageName(), "diamond_300", "inapp", "earlier"); // bought earlier, never confirmed

        RaltatecAndroidSdk.getInstance(mApp.get()).purchase(5);
        RaltatecTopupActivity top = topupScreen();
        pickChannel(top, "Google Play");
        AdapterView<?> grid = view(top, "TopupDenominationDialogFragment", "gvDenomination");
        // With no SKU from the game, the denomination grid appears; it must list three items
        // before item 1 is chosen.
        assertTrue(StartGame.idleUntil(() -> grid.getAdapter().getCount() == 3));
        grid.performItemClick(null, 1, 1);
        // The session runs out while the purchase is on its way (the app does not run until the init is answered).
        awaitAnswer(TopupEndpoints.KInitPath);
        // The session token is replaced once the init has been answered, so the following express
        // confirmation fails and the transaction stays pending.
        prefs().saveMember(new SMember(mMember.getId(), "tester", "tester", "expired", false, 0, false, "tester@example.com", false, "", 0, ""));
        assertEquals(top.getString(SdkUtils.msgTransactionFailedDefault) + "\nID: TXN000001", text(top, "StatusDialogFragment", "txtStatusMessage"));
        // The pending transaction is saved under diamond_300 with the server's id and Google's
        // order id, which the next top-up reuses.
        STransaction pending = prefs().getTransactionFromSku("diamond_300");
        assertEquals("TXN000001", pending.getTxnId());
        assertTrue(pending.getGoogleOrderId().startsWith("GPA.STANDIN-"));
        click(top, "StatusDialogFragment", "btnStatusOk");
        assertTrue(backToGame(top).endsWith("{\"state\":\"error\"}"));

        // A fresh login restores the session. Choosing the same denomination must confirm with the
        // saved txn_id, send no second init, keep the same order id, and consume the purchase.
        login("tester", null);
        RaltatecAndroidSdk.getInstance(mApp.get()).purchase(5);
        top = topupScreen();
        pickChannel(top, "Google Play");
        AdapterView<?> grid2 = view(top, "TopupDenominationDialogFragment", "gvDenomination");
        assertTrue(StartGame.idleUntil(() -> grid2.getAdapter().getCount() == 3));
        grid2.performItemClick(null, 1, 1);
        assertEquals("Purchase complete", text(top, "TopupDialogFragment", "txtTopupTitle"));
        assertEquals(1, mServer.requestsTo(TopupEndpoints.KInitPath).size());
        assertEquals("TXN000001", mServer.requestsTo(TopupEndpoints.KExpressPath).get(1).param("txn_id"));
        assertEquals("confirmed", TopupEndpoints.transactions(mServer).get(0).get("status"));
        assertEquals(pending.getGoogleOrderId(), TopupEndpoints.transactions(mServer).get(0).get("order_id"));
        assertNull(prefs().getTransactionFromSku("diamond_300"));
        assertTrue(billing.getPurchases(3, top.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        click(top, "TopupDialogFragment", "btnCancel");
        assertEquals(69000, shadowOf(top).getResultIntent().getIntExtra(KPrefix + "topup.pointAmount", 0));
        // The game gave no SKU, so otherParam comes back empty.
        assertEquals("", shadowOf(top).getResultIntent().getStringExtra(KPrefix + "topup.otherParam"));
        assertTrue(backToGame(top).endsWith("{\"state\":\"success\"}"));
    }

    /** The web channel's page; thank-you ends the top-up; mailto:, intent: and mg_message: (SMS) links. */
    @Test
    public void webChannelPageEndsOnThankYouAndHandsOverLinks() throws Exception {
        login("tester", null);
        lua("diamond_60", 5, 15000);
        RaltatecTopupActivity top = topupScreen();
        pickChannel(top, "Prepaid voucher");
        WebView web = view(top, "WebViewDialogFragment", "wvTopupOther");
        assertEquals(mServer.apiAddress() + "/billing/web/voucher", shadowOf(web).getLastLoadedUrl());
        // After recreation the kept dialog's new WebView must load the channel page again.
        top = mTop.recreate().get(); // a configuration change the screen does not handle itself: the kept page's new view loads it again
        web = view(top, "WebViewDialogFragment", "wvTopupOther");
        assertEquals(mServer.apiAddress() + "/billing/web/voucher", shadowOf(web).getLastLoadedUrl());
        WebViewClient page = shadowOf(web).getWebViewClient();
        assertTrue(page.shouldOverrideUrlLoading(web, "mailto:help@vendor.example"));
        Intent mail = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("help@vendor.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The intent: link opens no app here; its browser_fallback_url, decoded, is loaded in the
        // page instead.
        assertTrue(page.shouldOverrideUrlLoading(web,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=http%3A%2F%2F127.0.0.1%2Ffallback;end"));
        assertEquals("http://127.0.0.1/fallback", shadowOf(web).getLastLoadedUrl());
        // The thank-you path is taken over and shows the thank-you status; afterwards the game
        // hears "error" because this channel sets no result.
        assertTrue(page.shouldOverrideUrlLoading(web, mServer.apiAddress() + "/billing/web/thankyou?code=1234"));
        assertEquals(top.getString(SdkUtils.msgTopupThankyou), text(top, "StatusDialogFragment", "txtStatusMessage"));
        click(top, "StatusDialogFragment", "btnStatusOk");
        assertTrue(backToGame(top).endsWith("{\"state\":\"error\"}")); // the web channel sets no result

        lua("diamond_60", 5, 15000);
        top = topupScreen();
        pickChannel(top, "Prepaid voucher");
        web = view(top, "WebViewDialogFragment", "wvTopupOther");
        // The payload after mg_message: is URL-encoded JSON with a phone and a message. Confirming
        // opens an smsto: intent carrying the message as sms_body and finishes the screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "mg_message:" + URLEncoder.encode("{\"phone\":\"99899\",\"message\":\"TOPUP 60\"}", "UTF-8")));
        assertEquals(top.getString(SdkUtils.msgWebviewActionSmsOpenQuestion), text(top, "ConfirmDialogFragment", "txtConfirmMessage"));
        click(top, "ConfirmDialogFragment", "btnConfirmOk");
        Intent sms = shadowOf(top).getNextStartedActivity();
        assertEquals("smsto:99899", sms.getDataString());
        assertEquals("TOPUP 60", sms.getStringExtra("sms_body"));
        assertTrue(top.isFinishing());
    }

    /** A temporary guest verifies first (request 9); backing out ends the top-up, verifying resumes it. */
    @Test
    public void temporaryGuestVerifiesFirstAndTheTopupResumes() throws Exception {
        // Registering through login() leaves a temporary guest, which the top-up screen sends to
        // verification first.
        login("guest77", "guest77@guest77.com");
        lua("diamond_60", 5, 15000);
        RaltatecTopupActivity top = topupScreen();
        ShadowActivity.IntentForResult verify = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(9, verify.requestCode);
        // A cancelled verification finishes the top-up with RESULT_CANCELED.
        shadowOf(top).receiveResult(verify.intent, Activity.RESULT_CANCELED, null);
        assertTrue(top.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(top).getResultCode());

        lua("diamond_60", 5, 15000);
        top = topupScreen();
        verify = shadowOf(top).getNextStartedActivityForResult();
        // The verification runs in update-credentials mode, and no channels are requested until it
        // completes.
        assertTrue(verify.intent.getBooleanExtra(KPrefix + "registration.updateCredentialsMode", false));
        assertTrue(mServer.requestsTo(TopupEndpoints.KChannelsPath).isEmpty());
        RaltatecWelcomeActivity welcome = Robolectric.buildActivity(RaltatecWelcomeActivity.class, verify.intent).setup().get();
        click(welcome, "VerifyDialogFragment", "btnVerifyEmailPassword");
        ((EditText) view(welcome, "RegistrationDialogFragment", "edtUsername")).setText("rosie77");
        ((EditText) view(welcome, "RegistrationDialogFragment", "edtPassword")).setText("newsecret1");
        ((EditText) view(welcome, "RegistrationDialogFragment", "edtPasswordConf")).setText("newsecret1");
        ((EditText) view(welcome, "RegistrationDialogFragment", "edtEmail")).setText("rosie77@example.com");
        click(welcome, "RegistrationDialogFragment", "btnCompleteRegistration");
        assertTrue(StartGame.idleUntil(welcome::isFinishing));
        // Once the verification result is handed back, the channel list is fetched with the token
        // saved by the registration.
        shadowOf(top).receiveResult(verify.intent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        assertEquals("[Google Play, Prepaid voucher]", pickChannel(top, "Prepaid voucher").toString());
        assertEquals(prefs().loadMgToken(), mServer.requestsTo(TopupEndpoints.KChannelsPath).get(0).param("token"));
    }

    /** TopupManager lists channels (cached icons the second time) and rates, and starts a transaction without the screen. */
    @Test
    public void topupManagerListsChannelsRatesAndStartsATransaction() throws Exception {
        login("tester", null);
        final List<String> heard = new ArrayList<>();
        final List<STopUpDenomination> rates = new ArrayList<>();
        TopupManagerListener listener = new TopupManagerListener() {
            @Override
            public void onFailed(TError aError, String aMessage) {
                heard.add("failed " + aMessage);
            }

            @Override
            public void onGetSupportedPaymentChannelSuccess(List<SSupportedChannel> aChannels) {
                StringBuilder b = new StringBuilder("channels");
                for (SSupportedChannel c : aChannels) b.append(' ').append(c.getLabel()).append(c.getIconBitmap() != null ? "+icon" : "");
                heard.add(b.toString());
            }

            @Override
            public void onGetBillingRatesSuccess(List<STopUpDenomination> aRates) {
                rates.addAll(aRates);
                heard.add("rates " + aRates.size());
            }

            @Override
            public void onExecuteTopupSuccess(STopUpDenomination aItem) {
                heard.add("topup " + aItem.getSku());
            }
        };
        TopupManager manager = TopupManager.getInstance(mApp.get(), listener);
        // The second channel request must again list both channels with icons while the icon file
        // is fetched only once, so the second call uses cached icons.
        manager.getSupportedPaymentChannelGroup("diamond_60", 5, "p1", null, listener);
        assertTrue(StartGame.idleUntil(() -> heard.size() == 1));
        manager.getSupportedPaymentChannelGroup("diamond_60", 5, "p1", null, listener);
        assertTrue(StartGame.idleUntil(() -> heard.size() == 2));
        assertEquals("channels Google Play+icon Prepaid voucher+icon", heard.get(1));
        assertEquals(1, mServer.requestsTo(PlatformServer.KApiPath + "/billing/icons/voucher.png").size());

        manager.getBillingRates((short) 15, null, null, listener);
        assertTrue(StartGame.idleUntil(() -> heard.size() == 3));
        assertEquals("rates 3", heard.get(2));
        // With 21 instead of 15 the init fails with the not-supported message.
        manager.executeInitTopup(rates.get(0), (short) 21, "p1", listener);
        assertTrue(StartGame.idleUntil(() -> heard.size() == 4));
        assertEquals("failed " + mApp.get().getString(SdkUtils.msgMethodNotSupported), heard.get(3));

        // With 15 the transaction starts and reaches the Play purchase. The server records the SKU
        // and "p1" as params, and no further callback has arrived, so heard still has four
        // entries.
        manager.executeInitTopup(rates.get(0), (short) 15, "p1", listener);
        assertTrue(StartGame.idleUntil(() -> PlayStoreBillingService.takeLastResultData() != null));
        Map<String, Object> txn = TopupEndpoints.transactions(mServer).get(0);
        assertEquals("diamond_60", txn.get("sku"));
        assertEquals("p1", txn.get("params"));
        assertEquals(4, heard.size());
    }
}

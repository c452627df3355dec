/*
 * Drives GameActivity through AppActivity under Robolectric, with a fresh local PlatformServer per
 * test. Connectivity is faked by setting the ConnectivityManager's active network and broadcasting
 * CONNECTIVITY_ACTION, then idling the main looper so the app's receiver runs before any check.
 * Dialogs are looked up by title among those still showing. The tests cover the no-network prompt
 * and its buttons, the debug-build warning, the pay bridge releasing Lua listeners, and the IP and
 * SD card helpers.
 */
package com.lanrenia.summer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Arrays;

import standin.PlatformServer;

/** Network prompts of GameActivity, its static helpers and the pay bridge (SummerPaySDK). */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Replaced in each setUp; startServer also nulls the app's singletons and clears the recorded
     * bridge calls, so no state carries over between tests.
     */
    private PlatformServer mServer;
    private Application mApp;

    /** Test-only: the engine reports a debug build. */
    @Implements(GameActivity.class)
    public static class ShadowDebugGameActivity extends org.robolectric.shadows.ShadowActivity {
        @Implementation
        protected static boolean nativeIsDebug() {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, because resetting singletons afterwards would
        // pull state out from under a running app.
        mServer = TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test can start its own server.
        mServer.stop();
    }

    /**
     * A null aInfo means no active network. Without aBroadcast only the stored state changes, and
     * the app sees it only when it next reads the network itself, as the debug test does during
     * activity creation.
     */
    private void setNetwork(NetworkInfo aInfo, boolean aBroadcast) {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(aInfo);
        if (aBroadcast) {
            mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast is delivered on the main looper, so without idling the receiver would
            // not have run before the assertions.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first AlertDialog that is still showing and whose title equals aTitle exactly,
     * or null if there is none; the isShowing check skips dialogs that have already been closed.
     */
    private static AlertDialog shownDialog(String aTitle) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && aTitle.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void lostNetworkShowsPromptUntilItComesBack() throws Exception {
        // startApp returns only after the SDK's init request has reached the server, so
        // GameActivity is running and receiving connectivity broadcasts.
        TestSupport.startApp(mServer);
        assertNull(shownDialog("无网络"));

        setNetwork(null, true);
        AlertDialog dialog = shownDialog("无网络");
        assertNotNull(dialog);
        // Not cancelable, so Back cannot close it; only a returning network or one of its buttons
        // can.
        assertFalse(shadowOf(dialog).isCancelable());
        setNetwork(null, true); // Wi-Fi and mobile both drop: a second broadcast

        // After this reconnect no dialog with the title may be showing at all, so a duplicate
        // prompt opened by the second broadcast would fail the checks below.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED), true);
        assertFalse(dialog.isShowing());
        assertNull(shownDialog("无网络"));

        // lost again: exit and retry buttons; retry closes it, prints its index and shows the prompt again
        setNetwork(null, true);
        dialog = shownDialog("无网络");
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("重试", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // System.out is swapped for a buffer to capture what the engine prints, and the finally
        // block restores it even if the click throws.
        PrintStream out = System.out;
        ByteArrayOutputStream engine = new ByteArrayOutputStream();
        System.setOut(new PrintStream(engine, true));
        try {
            // Retry is the negative button.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertFalse(dialog.isShowing());
        // Splitting on \R accepts any line ending, and contains needs a line that is exactly "2";
        // the whole capture is the failure message.
        assertTrue(engine.toString(), Arrays.asList(engine.toString().split("\\R")).contains("2"));
        // The network is still absent, so retry opens a new prompt rather than reshowing the old
        // instance.
        assertTrue(shownDialog("无网络") != null && shownDialog("无网络") != dialog);
    }

    @Test
    @Config(shadows = ShadowDebugGameActivity.class)
    public void debugBuildWithoutNetworkAsksForSettings() {
        // No broadcast is sent: the activity must find the missing network on its own while it is
        // created.
        setNetwork(null, false);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        AlertDialog dialog = shownDialog("Warning");
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("go setting", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The keep-screen-on flag is expected on the same window in debug builds.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void payBridgeReleasesReplacedListenersOnEngineThread() throws Exception {
        TestSupport.startApp(mServer);

        // The second add replaces listener 7; its release is posted to the main looper, so nothing
        // is recorded until the looper idles.
        SummerPaySDK.addScriptListener(7);
        SummerPaySDK.addScriptListener(8);
        assertTrue(Cocos2dxLuaJavaBridge.CALLS.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("release 7"), Cocos2dxLuaJavaBridge.CALLS);

        // Two removes record only one more release, so removing when no listener is registered
        // releases nothing.
        SummerPaySDK.removeScriptListener();
        SummerPaySDK.removeScriptListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("release 7", "release 8"), Cocos2dxLuaJavaBridge.CALLS);
    }

    @Test
    public void gameActivityHelpers() throws Exception {
        // The Wi-Fi connection info is set before the app starts, and getLocalIpAddress returns
        // its address as a dotted string.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        TestSupport.startApp(mServer);
        assertEquals("192.168.1.23", GameActivity.getLocalIpAddress());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), GameActivity.getSDCardPath());
        // When external storage is not mounted, getSDCardPath returns an empty string rather than
        // the directory path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("", GameActivity.getSDCardPath());
    }
}

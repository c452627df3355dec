/*
 * Starts AppActivity against a fresh local PlatformServer in each test and checks what the launch
 * sends to the server and stores in SharedPreferencesManager, and that the storage prompt opens
 * only while the storage permissions are missing.
 */
package com.raltatec.android.dressupdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import standin.CoreEndpoints;
import standin.PlatformServer;
import standin.StartGame;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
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
    public void startReachesInitDone() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Blocks until the init request reaches the server, so the install request and the stored
        // values checked below are already in place.
        StartGame.waitFor(mServer, CoreEndpoints.KInitPath);

        // Exactly one install request is sent during a launch.
        assertEquals(1, mServer.requestsTo(CoreEndpoints.KInstallPath).size());
        assertEquals("VANILLA_ICE_CREAM", mServer.requestsTo(CoreEndpoints.KInstallPath).get(0).param("os_version_name"));
        // Reward types are stored as one comma-joined string.
        assertEquals("install,daily_login,share", SharedPreferencesManager.getInstance(activity).loadRewardTypes());
        // The latest dialog is the connecting dialog, which is hidden once init is answered.
        assertFalse("the connecting dialog is hidden", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SharedPreferencesManager.getInstance(activity).hasSentInstallReferrer());
    }

    @Test
    public void storagePromptOpensOnlyWhilePermissionsAreMissing() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // No storage permission is granted by default, so launching starts DialogActivity.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());

        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.showActivityDialog();
        // The earlier call already took the first started activity, so null here means
        // showActivityDialog started nothing new.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Drives DialogActivity, the storage prompt, setting the JVM default locale before each build to
 * choose its texts. Permission requests are answered by hand: tapAndAnswer clicks the button,
 * reads the request the shadow recorded, grants the permission on the application if asked to, and
 * calls onRequestPermissionsResult with that request's code. The saved locale is restored after
 * each test.
 */
package com.raltatec.android.dressupdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

/** Storage prompt (DialogActivity): texts, READ then WRITE, denials, settings, Back, finishing. */
@RunWith(RobolectricTestRunner.class)
public class StoragePromptJobsTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Captured at construction and restored in tearDown, because open changes the default for the
     * whole JVM.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    private static ActivityController<DialogActivity> open(String aLanguage) {
        // Set before the activity is built so its texts load in this language.
        Locale.setDefault(new Locale(aLanguage));
        return Robolectric.buildActivity(DialogActivity.class).setup();
    }

    private static String text(DialogActivity aActivity, int aId) {
        return ((TextView) aActivity.findViewById(aId)).getText().toString();
    }

    /** Taps the button and answers the system dialog it opened; returns the permission that was asked. */
    private static String tapAndAnswer(DialogActivity aActivity, boolean aGrant) {
        aActivity.findViewById(R.id.btnOne).performClick();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(aActivity).getLastRequestedPermission();
        String permission = request.requestedPermissions[0];
        Shadows.shadowOf(aActivity).clearNextStartedActivities(); // the system dialog
        if (aGrant) {
            // Granted on the application before the result arrives, so a later permission check by
            // the activity also sees it.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        aActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {aGrant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return permission;
    }

    @Test
    public void buttonAsksReadThenWriteAndFinishes() {
        // "id" selects the Indonesian texts.
        DialogActivity activity = open("id").get();
        assertTrue(text(activity, R.id.textView2).startsWith("Halo!\nUntuk keamanan akun"));
        assertEquals("Setuju", text(activity, R.id.btnOne));

        assertEquals(READ, tapAndAnswer(activity, true));
        assertFalse(activity.isFinishing());
        // Once READ is granted the activity asks for WRITE at once, without another tap.
        assertEquals(WRITE, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The WRITE answer is delivered directly with request code 2; granting it finishes the
        // prompt.
        activity.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedOnceShowsSecondTextAndBackIsIgnored() {
        DialogActivity activity = open("en").get();
        assertTrue(text(activity, R.id.textView2).startsWith("Hello!\nAs this is your first time"));
        assertEquals("Allow", text(activity, R.id.btnOne));
        // With a rationale to show, the denial switches the prompt to its second text.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);

        tapAndAnswer(activity, false);
        assertTrue(text(activity, R.id.textView2).startsWith("Request for permission\n\nThank you for installing"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout1).getVisibility());

        // Both the down and the up Back events are sent, and the activity still does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        // the second prompt asks again and hides itself while the system dialog shows
        assertEquals(READ, tapAndAnswer(activity, true));
        // While the system dialog is up, the prompt's layout is invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout1).getVisibility());
    }

    @Test
    public void deniedWithoutRationaleSendsNextTapToSettings() {
        // The controller is kept so the test can later pause and resume the activity.
        ActivityController<DialogActivity> controller = open("en");
        DialogActivity activity = controller.get();
        // No rationale is set, so this denial keeps the first text and sends the next tap to the
        // app's settings screen.
        tapAndAnswer(activity, false);
        assertTrue(text(activity, R.id.textView2).startsWith("Hello!"));

        activity.findViewById(R.id.btnOne).performClick();
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's package.
        assertEquals("package:com.raltatec.android.dressupdiary", settings.getDataString());

        // back from settings with read access granted there: the prompt closes
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ);
        // Pausing and resuming stands for returning from settings; on resume the activity finds
        // READ granted and finishes.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
    }
}

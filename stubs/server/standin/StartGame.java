// The start: launches the game the way Android would, under Robolectric (the host), against the loopback stand-ins.
// Run it with the README's start command. It does the host's part only and prints what the screen shows, what reached the
// engine stand-in and what the platform stand-in answered.
package standin;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatec.android.dressupdiary.AppActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        PlatformServer server = new PlatformServer().start().install();
        try {
            Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            waitFor(server, "/v1/game/init");
            System.out.println("== screen");
            describe(activity);
            Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                // Android brings the started activity to the front: show it too.
                describe(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get());
            }
            System.out.println("== engine");
            for (String line : Cocos2dxLuaJavaBridge.CALLS) System.out.println(line);
            System.out.println("== platform stand-in");
            for (PlatformServer.Request r : server.requests) System.out.println(r.method + " " + r.path + " -> " + r.response);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the stand-in has answered the path (20 s at most). */
    public static void waitFor(final PlatformServer aServer, final String aPath) throws InterruptedException {
        idleUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (PlatformServer.Request r : aServer.requestsTo(aPath)) if (r.response != null) return true;
                return false;
            }
        });
        Thread.sleep(200);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (20 s at most); returns whether it held. */
    public static boolean idleUntil(java.util.concurrent.Callable<Boolean> aCondition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                if (aCondition.call()) return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Prints the texts the activity and its dialogs show. */
    public static void describe(Activity aActivity) {
        System.out.println("activity " + aActivity.getClass().getSimpleName());
        print(aActivity.getWindow().getDecorView(), "  ");
        for (Fragment f : aActivity.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                System.out.println("dialog " + f.getClass().getSimpleName());
                print(((DialogFragment) f).getDialog().getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void print(View aView, String aIndent) {
        if (aView.getVisibility() != View.VISIBLE) return;
        if (aView instanceof TextView && ((TextView) aView).getText().length() > 0) {
            System.out.println(aIndent + aView.getClass().getSimpleName() + ": " + ((TextView) aView).getText());
        }
        if (aView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) print(((ViewGroup) aView).getChildAt(i), aIndent);
        }
    }
}

/*
 * Keeps one shared instance holding the latest bound Activity, a listener and a signed-in flag.
 * Every Play Games client is built from that Activity. Sign-in is asynchronous: its callback sets
 * the flag and reports to the listener. The display methods start a sign-in instead of a screen
 * when the flag is off. The achievement and score calls are sent without waiting for a result. The
 * host must forward onActivityResult so that a sign-out made inside a Play Games screen clears the
 * flag.
 */
package id.co.raltatec.android.gameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ViewUtil;

/**
 * Singleton over the Play Games clients: sign-in, achievements, leaderboards and player stats. Each getInstance call
 * with an Activity rebinds it; the listener is only replaced by the overload that takes one. Achievements, increments
 * and scores are sent only while signed in.
 */
public class GooglePlayGameServicesExecutor {
    private static final String KTag = "MGSDK.GPGSExecutor";

    /**
     * The sign-in codes are only reported to the listener; the two screen codes go to
     * startActivityForResult and come back through onActivityResult.
     */
    private static final int KSignInRequestCode = 9001;
    private static final int KSignInForAchievementsRequestCode = 9002;
    private static final int KAchievementsRequestCode = 9003;
    private static final int KLeaderboardsRequestCode = 9004;

    public interface CheckGPGSPlayerStatsCallback {
        void onResult(MgPlayerStats aStats);
    }

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static GooglePlayGameServicesExecutor mInstance = null;

    /**
     * Stays null until some getInstance call passes an Activity; every Play Games call needs it.
     */
    private Activity mActivity;
    private MGooglePlayGameServicesExecutorListener mListener;
    /**
     * Only a successful sign-in callback sets this to true; isSignedIn can only clear it.
     */
    private boolean mSignedIn = false;

    private GooglePlayGameServicesExecutor() {
    }

    public static GooglePlayGameServicesExecutor getInstance(Activity aActivity) {
        if (mInstance == null) {
            mInstance = new GooglePlayGameServicesExecutor();
        }
        // A null Activity keeps the one bound earlier, so callers without an Activity can still
        // reach the shared state.
        if (aActivity != null) {
            mInstance.mActivity = aActivity;
        }
        return mInstance;
    }

    /**
     * A plain Context (not an Activity) keeps the Activity bound earlier.
     */
    public static GooglePlayGameServicesExecutor getInstance(Context aContext) {
        return getInstance(aContext instanceof Activity ? (Activity) aContext : null);
    }

    public static GooglePlayGameServicesExecutor getInstance(Activity aActivity, MGooglePlayGameServicesExecutorListener aListener) {
        // Passing a null listener removes the current one, so later sign-in events go unreported.
        getInstance(aActivity).mListener = aListener;
        return mInstance;
    }

    /**
     * The last known state; dropped when Play Games, whose answer is already at hand, no longer knows the player.
     */
    public boolean isSignedIn() {
        if (mActivity != null) {
            Task<AuthenticationResult> task = PlayGames.getGamesSignInClient(mActivity).isAuthenticated();
            // An isAuthenticated task that is still pending leaves the flag as it is. Because of
            // &=, an authenticated answer can never turn the flag on; only signIn does that.
            if (task.isComplete() && task.isSuccessful()) {
                mSignedIn &= task.getResult().isAuthenticated();
            }
        }
        return mSignedIn;
    }

    public void signIn() {
        signIn(KSignInRequestCode);
    }

    private void signIn(final int aRequestCode) {
        NLog.d(KTag, "signIn(aRequestCode=" + aRequestCode + ")");
        // Without an Activity, the listener gets KErrNotReady and a null message, since
        // notifySignedIn has no Activity to load the text from.
        if (mActivity == null) {
            notifySignedIn(TError.KErrNotReady, aRequestCode, null);
            return;
        }
        PlayGames.getGamesSignInClient(mActivity).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> aTask) {
                // getResult is reached only for a successful task; the && keeps a failed task from
                // being asked for its result.
                mSignedIn = aTask.isSuccessful() && aTask.getResult().isAuthenticated();
                if (mSignedIn) {
                    // A non-null "" marks success, so notifySignedIn does not swap in the failure
                    // text.
                    notifySignedIn(TError.KErrNone, aRequestCode, "");
                } else {
                    NLog.e(KTag, "Play Games sign-in failed", aTask.getException());
                    notifySignedIn(TError.KErrGeneral, aRequestCode, null);
                }
            }
        });
    }

    private void notifySignedIn(TError aError, int aRequestCode, String aMessage) {
        // A null message stands for a failure. It is replaced by the msgGpgsSignInFailed string
        // resource when an Activity is bound; otherwise the listener receives null.
        if (aMessage == null && mActivity != null) {
            aMessage = mActivity.getString(ViewUtil.getStringId("msgGpgsSignInFailed"));
        }
        if (mListener != null) {
            mListener.onSignedIn(aError, aRequestCode, aMessage);
        }
    }

    public void signOut() {
        NLog.d(KTag, "signOut()");
        signedOut();
    }

    /**
     * Shared by signOut and onActivityResult. It clears only the local flag and the listener is
     * told KErrNone; Play Games itself is not called.
     */
    private void signedOut() {
        mSignedIn = false;
        if (mListener != null) {
            mListener.onSignedOut(TError.KErrNone);
        }
    }

    /**
     * Signs in first when needed (request code 9002); the listener then decides whether to come back here.
     */
    public void displayAchievements() {
        if (!isSignedIn()) {
            // The screen is not opened here; the listener sees request code 9002 and can call
            // displayAchievements again.
            signIn(KSignInForAchievementsRequestCode);
            return;
        }
        // The intent arrives asynchronously, and ScreenStarter launches it under request code
        // 9003.
        PlayGames.getAchievementsClient(mActivity).getAchievementsIntent().addOnCompleteListener(new ScreenStarter(KAchievementsRequestCode));
    }

    /**
     * Signs in first when needed (request code 9001); the leaderboard is shown on the next call.
     */
    public void displayLeaderboards(String aLeaderboardId) {
        if (!isSignedIn()) {
            signIn(KSignInRequestCode);
            return;
        }
        PlayGames.getLeaderboardsClient(mActivity).getLeaderboardIntent(aLeaderboardId).addOnCompleteListener(new ScreenStarter(KLeaderboardsRequestCode));
    }

    /**
     * Launches the Play Games screen under its request code so onActivityResult can tell which
     * screen returned.
     */
    private class ScreenStarter implements OnCompleteListener<Intent> {
        private final int mRequestCode;

        ScreenStarter(int aRequestCode) {
            mRequestCode = aRequestCode;
        }

        @Override
        public void onComplete(Task<Intent> aTask) {
            // mActivity is read when the task completes, so an Activity bound in the meantime is
            // the one that launches the screen.
            if (aTask.isSuccessful() && mActivity != null) {
                mActivity.startActivityForResult(aTask.getResult(), mRequestCode);
            } else {
                NLog.e(KTag, "Play Games screen unavailable", aTask.getException());
            }
        }
    }

    public void unlockAchievement(String aAchievementId) {
        // Each call goes through isSignedIn, so a flag left over after Play Games lost the player
        // is dropped before sending.
        if (isSignedIn()) {
            PlayGames.getAchievementsClient(mActivity).unlock(aAchievementId);
        } else {
            NLog.d(KTag, "unlockAchievement: not signed in, " + aAchievementId + " not sent");
        }
    }

    public void unlockIncrementalAchievement(String aAchievementId, int aValue) {
        if (isSignedIn()) {
            PlayGames.getAchievementsClient(mActivity).increment(aAchievementId, aValue);
        } else {
            NLog.d(KTag, "unlockIncrementalAchievement: not signed in, " + aAchievementId + " not sent");
        }
    }

    public void setLeaderboard(String aLeaderboardId, int aScore) {
        if (isSignedIn()) {
            PlayGames.getLeaderboardsClient(mActivity).submitScore(aLeaderboardId, aScore);
        } else {
            NLog.d(KTag, "setLeaderboard: not signed in, score for " + aLeaderboardId + " not sent");
        }
    }

    /**
     * The callback gets null when not signed in or when Play Games has no stats.
     */
    public void checkPlayerStats(final CheckGPGSPlayerStatsCallback aCallback) {
        if (!isSignedIn()) {
            // In this case the callback runs at once on the caller's thread; otherwise it runs
            // when the stats task completes.
            aCallback.onResult(null);
            return;
        }
        // false lets Play Games answer from cached stats instead of forcing a reload.
        PlayGames.getPlayerStatsClient(mActivity).loadPlayerStats(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<PlayerStats>>() {
            @Override
            public void onComplete(Task<AnnotatedData<PlayerStats>> aTask) {
                PlayerStats stats = aTask.isSuccessful() ? aTask.getResult().get() : null;
                // A failed task or a null stats object both reach the callback as null.
                aCallback.onResult(stats == null ? null : new MgPlayerStats(stats));
            }
        });
    }

    /**
     * A player who signed out inside the achievements or leaderboard screen comes back with RESULT_RECONNECT_REQUIRED.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        // Only the two screens started by ScreenStarter are checked; sign-in codes and other
        // result codes are ignored.
        if ((aRequestCode == KAchievementsRequestCode || aRequestCode == KLeaderboardsRequestCode)
                && aResultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            NLog.d(KTag, "Signed out from the Play Games screen");
            signedOut();
        }
    }
}

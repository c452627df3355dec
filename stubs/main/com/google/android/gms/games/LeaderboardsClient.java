// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the best submitted score of the signed-in player per leaderboard. The leaderboard screen intent carries the
 * leaderboard id and that score as extras.
 */
public final class LeaderboardsClient {
    static final Map<String, Long> sBestScores = new HashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String aLeaderboardId, long aScore) {
        if (GamesSignInClient.sSignedIn) {
            Long best = sBestScores.get(aLeaderboardId);
            if (best == null || aScore > best) {
                sBestScores.put(aLeaderboardId, aScore);
            }
        }
    }

    public Task<Intent> getLeaderboardIntent(String aLeaderboardId) {
        if (!GamesSignInClient.sSignedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in to Play Games"));
        }
        Intent intent = new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES");
        intent.putExtra("com.google.android.gms.games.LEADERBOARD_ID", aLeaderboardId);
        Long best = sBestScores.get(aLeaderboardId);
        if (best != null) {
            intent.putExtra("score", best.longValue());
        }
        return Tasks.forResult(intent);
    }
}

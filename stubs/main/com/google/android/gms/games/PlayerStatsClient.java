// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games;

import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Player statistics from what this stand-in has seen: sign-in sessions and days since the last one. Predictions it
 * cannot make are PlayerStats.UNSET_VALUE, as the real service answers for players without enough history.
 */
public final class PlayerStatsClient {
    PlayerStatsClient() {
    }

    public Task<AnnotatedData<PlayerStats>> loadPlayerStats(boolean aForceReload) {
        if (!GamesSignInClient.sSignedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in to Play Games"));
        }
        int days = (int) ((System.currentTimeMillis() - GamesSignInClient.sLastSignIn) / 86400000L);
        PlayerStats stats = new PlayerStats(GamesSignInClient.sSessions, days, 0);
        return Tasks.forResult(new AnnotatedData<>(stats));
    }
}

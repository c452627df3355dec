// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games;

import android.app.Activity;

/** Entry point handing out the Play Games clients. */
public final class PlayGames {
    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity aActivity) {
        return new GamesSignInClient();
    }

    public static AchievementsClient getAchievementsClient(Activity aActivity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity aActivity) {
        return new LeaderboardsClient();
    }

    public static PlayerStatsClient getPlayerStatsClient(Activity aActivity) {
        return new PlayerStatsClient();
    }
}

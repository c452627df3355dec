// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlocks and increments achievements of the signed-in player. The achievements screen intent carries the unlocked ids
 * and the steps so far as extras (the real screen is Play Games' own activity).
 */
public final class AchievementsClient {
    static final Set<String> sUnlocked = new LinkedHashSet<>();
    static final Map<String, Integer> sSteps = new LinkedHashMap<>();

    AchievementsClient() {
    }

    public void unlock(String aId) {
        if (GamesSignInClient.sSignedIn) {
            sUnlocked.add(aId);
        }
    }

    public void increment(String aId, int aNumSteps) {
        if (GamesSignInClient.sSignedIn) {
            Integer steps = sSteps.get(aId);
            sSteps.put(aId, (steps == null ? 0 : steps) + aNumSteps);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        if (!GamesSignInClient.sSignedIn) {
            return Tasks.forException(new IllegalStateException("Not signed in to Play Games"));
        }
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        intent.putStringArrayListExtra("unlocked", new ArrayList<>(sUnlocked));
        for (Map.Entry<String, Integer> step : sSteps.entrySet()) {
            intent.putExtra("steps." + step.getKey(), step.getValue().intValue());
        }
        return Tasks.forResult(intent);
    }
}

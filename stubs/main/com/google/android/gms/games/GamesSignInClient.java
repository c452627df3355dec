// Stand-in for the Google Play Games Services client API (com.google.android.gms.games, not served by any registry); plain,
// keeps the player's Play Games state in memory for this process and lets the project's code run. No real service is reached.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Sign-in state of the player. signIn() succeeds at once (there is no account picker here).
 */
public final class GamesSignInClient {
    static boolean sSignedIn = false;
    static int sSessions = 0;
    static long sLastSignIn = 0;

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(sSignedIn));
    }

    public Task<AuthenticationResult> signIn() {
        if (!sSignedIn) {
            sSignedIn = true;
            sSessions++;
            sLastSignIn = System.currentTimeMillis();
        }
        return Tasks.forResult(new AuthenticationResult(true));
    }
}

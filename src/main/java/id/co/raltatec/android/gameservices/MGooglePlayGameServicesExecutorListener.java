package id.co.raltatec.android.gameservices;

import id.co.raltatec.android.common.TError;

/**
 * Told about Play Games sign-in changes made through GooglePlayGameServicesExecutor. aRequestCode is the code the
 * sign-in was started under: 9001 for a plain sign-in, 9002 for a sign-in asked for by displayAchievements.
 */
public interface MGooglePlayGameServicesExecutorListener {
    void onSignedIn(TError aError, int aRequestCode, String aMessage);

    void onSignedOut(TError aError);
}

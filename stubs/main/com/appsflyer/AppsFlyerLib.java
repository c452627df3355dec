// Stand-in for the AppsFlyer SDK's AppsFlyerLib (not served by any registry); plain, lets the project's code run.
// Sends nothing anywhere: it records what it is given (calls, settings, tracked events) so a run can show it.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStandIn";
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    /** Every call, one line each ("trackEvent af_login {...}"), oldest first. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Events given to trackEvent: name and params. */
    public final List<Map.Entry<String, Map<String, Object>>> events = Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());
    public volatile String devKey, currencyCode, gcmProjectId, uninstallSenderId, uninstallToken, customerUserId, appId;
    public volatile String[] userEmails;
    private String mUid;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    private void record(String aCall) {
        calls.add(aCall);
        Log.i(TAG, aCall);
    }

    public void setGCMProjectID(String aProjectId) {
        gcmProjectId = aProjectId;
        record("setGCMProjectID " + aProjectId);
    }

    public void setCurrencyCode(String aCurrencyCode) {
        currencyCode = aCurrencyCode;
        record("setCurrencyCode " + aCurrencyCode);
    }

    public void startTracking(Application aApplication, String aDevKey) {
        devKey = aDevKey;
        record("startTracking " + aDevKey);
    }

    public void enableUninstallTracking(String aSenderId) {
        uninstallSenderId = aSenderId;
        record("enableUninstallTracking " + aSenderId);
    }

    public void updateServerUninstallToken(Context aContext, String aToken) {
        uninstallToken = aToken;
        record("updateServerUninstallToken " + aToken);
    }

    public void setCustomerUserId(String aId) {
        customerUserId = aId;
        record("setCustomerUserId " + aId);
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType aCryptType, String... aEmails) {
        userEmails = aEmails;
        record("setUserEmails " + aCryptType + " " + aEmails.length);
    }

    public void setAppId(String aAppId) {
        appId = aAppId;
        record("setAppId " + aAppId);
    }

    public void trackEvent(Context aContext, String aEventName, Map<String, Object> aEventValues) {
        Map<String, Object> values = aEventValues == null ? null : new HashMap<String, Object>(aEventValues);
        events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(aEventName, values));
        record("trackEvent " + aEventName + " " + values);
    }

    /** A made-up id of the SDK's shape (install time in ms, a dash, a random number), fixed for the process. */
    public synchronized String getAppsFlyerUID(Context aContext) {
        if (mUid == null) mUid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
        return mUid;
    }
}

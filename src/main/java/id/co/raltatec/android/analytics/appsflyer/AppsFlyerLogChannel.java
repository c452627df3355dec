/*
 * Forwards the analytics events and user details of a BaseChannel to the AppsFlyer SDK. The
 * constructor reads settings from AppsFlyerConfig, starts AppsFlyer tracking, enables uninstall
 * tracking and hands a GCM token to the SDK from a background thread; setGcmToken passes later
 * tokens the same way. mapEventName and mapEventParam give AppsFlyer's af_ names for known enum
 * values, and the log overloads turn Bundles into maps and call trackEvent with the stored
 * application context. Logs that carry a value store it under an event-specific key and skip any
 * event whose mapped name is af_purchase.
 */
package id.co.raltatec.android.analytics.appsflyer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLogChannel extends BaseChannel {
    private final static String TAG = "AppsFlyerLogChannel";

    /**
     * Application context taken from the constructor argument; every trackEvent call and every
     * package name in the debug messages uses it, not the context passed to log.
     */
    private Context mAppContext;



    /**
     * appContext must be an Activity, because the cast before startTracking throws
     * ClassCastException otherwise and only IllegalArgumentException is caught. Config lookups and
     * the sender ID check can throw IllegalArgumentException; the catch logs it and returns early,
     * skipping the success message, while SDK calls made before the throw stay in effect.
     */
    public AppsFlyerLogChannel(Context appContext, Bundle aInitContext) {
        super(appContext, aInitContext);
        mAppContext = appContext.getApplicationContext();
        try {
            String projectNumber = AppsFlyerConfig.getInstance(appContext).getGCMProjectNumber();
            AppsFlyerLib.getInstance().setGCMProjectID(projectNumber);

            String currency = AppsFlyerConfig.getInstance(appContext).getCurrency();
            AppsFlyerLib.getInstance().setCurrencyCode(currency);

            String devKey = AppsFlyerConfig.getInstance(appContext).getDevKey();
            AppsFlyerLib.getInstance().startTracking(((Activity) appContext).getApplication(), devKey);

            AppsFlyerConfig.getInstance(appContext).getEnableHttpFallback();

            final String senderId = AppsFlyerConfig.getInstance(appContext).getGCMProjectNumber();
            // A null or empty sender ID throws into the catch below, so uninstall tracking and the
            // token thread are skipped, but the tracking started above stays on.
            if (senderId == null || senderId.isEmpty()) {
                throw new java.lang.IllegalArgumentException("The Google Sender ID configuration setting is null or invalid.");
            }

            //  Register uninstall tracking with the GCM sender ID.
            AppsFlyerLib.getInstance().enableUninstallTracking(senderId);

            //  Pass the registered token to SDK
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // InstanceID.getToken blocks on network I/O, so the lookup runs on its own
                        // thread rather than on the constructor's caller; on IOException the trace
                        // is printed and no token reaches the SDK.
                        InstanceID iID = InstanceID.getInstance(appContext);
                        String token = iID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

                        NLog.d(TAG, "notification token=" + token);
                        AppsFlyerLib.getInstance().updateServerUninstallToken(appContext, token);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (IllegalArgumentException e) {
            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
            return;
        }



        NLog.d(TAG, "AppsFlyerLogChannel initialization successful");
    }

    @Override
    public void setUserAttribute(Context appContext, Bundle attributes) {

        // The base class handles the attributes first; the AppsFlyer-specific fields follow.
        super.setUserAttribute(appContext, attributes);


        // Bundle.getLong returns 0 for a missing key, so without USER_ID the customer user ID
        // becomes "0", and a missing PRODUCT_ID makes the app ID "0".
        long userId = attributes.getLong(UserAttributes.USER_ID.toString());
        String userEmail = attributes.getString(UserAttributes.USER_EMAIL.toString());
        long productID = attributes.getLong(UserAttributes.PRODUCT_ID.toString());

        AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(userId));

        // An email is passed only when non-empty, with MD5 as the crypt type given to the SDK.
        if (userEmail != null && !userEmail.isEmpty())
            AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, userEmail, "");

        AppsFlyerLib.getInstance().setAppId(String.valueOf(productID));

        PackageManager pm = appContext.getPackageManager();
        // The READ_PHONE_STATE check only chooses which debug message is written; nothing else
        // depends on it.
        int hasPerm = pm.checkPermission(
                Manifest.permission.READ_PHONE_STATE,
                appContext.getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            NLog.d(TAG, "Have permission READ_PHONE_STATE");


        } else {
            NLog.d(TAG, "Didn't have permission READ_PHONE_STATE");
        }
    }

    /**
     * Static, so token refresh code can pass a new GCM token to AppsFlyer without a channel
     * instance; it makes the same SDK call as the constructor's thread.
     */
    public static void setGcmToken(Context aContext, String aToken) {
        NLog.d(TAG, "Token refreshed to " + aToken);
        AppsFlyerLib.getInstance().updateServerUninstallToken(aContext, aToken);
    }


    /**
     * Gives the AppsFlyer name for a known TEvent, e.g. KInitPaymentCheckout becomes
     * af_initiated_checkout; any event without a case falls back to its toString().
     */
    @Override
    protected String mapEventName(TEvent event) {

        String mappedEvent = "";

        switch (event) {


            case KCompleteRegistration:
                mappedEvent = "af_complete_registration";
                break;

            case KAddPaymentInfo:
                mappedEvent = "af_add_payment_info";
                break;

            case KAddToCart:
                mappedEvent = "af_add_to_cart";
                break;

            case KAddToWishList:
                mappedEvent = "af_add_to_wishlist";
                break;

            case KInitPaymentCheckout:
                mappedEvent = "af_initiated_checkout";
                break;



            case KPurchase:
                mappedEvent = "af_purchase";
                break;

            case KView:
                mappedEvent = "af_content_view";
                break;

            case KSearch:
                mappedEvent = "af_search";
                break;

            case KShare:
                mappedEvent = "af_share";
                break;

            case KRate:
                mappedEvent = "af_rate";
                break;

            case KCompleteTutorial:
                mappedEvent = "af_tutorial_completion";
                break;

            case KAchieveLevel:
                mappedEvent = "af_level_achieved";
                break;

            case KUnlockAchievement:
                mappedEvent = "af_achievement_unlocked";
                break;

            case KConsumeCredits:
                mappedEvent = "af_spent_credits";
                break;

            case KLogin:
                mappedEvent = "af_login";
                break;

            case KReengage:
                mappedEvent = "af_re_engage";
                break;

            case KUpdate:
                mappedEvent = "af_update";
                break;


            default:
                mappedEvent = event.toString();
                break;
        }
        return mappedEvent;
    }

    /**
     * Same scheme for parameters: KNumItems becomes af_quantity, and values without a case use
     * toString().
     */
    @Override
    protected String mapEventParam(TEventParam param) {

        String mappedParam = "";

        switch (param) {

            case KCurrency:
                mappedParam = "af_currency";
                break;

            case KRegistrationMethod:
                mappedParam = "af_registration_method";
                break;

            case KType:
                mappedParam = "af_content_type";
                break;

            case KId:
                mappedParam = "af_content_id";
                break;

            case KDescription:
                mappedParam = "af_description";
                break;

            case KSearchString:
                mappedParam = "af_search_string";
                break;

            case KSuccess:
                mappedParam = "af_success";
                break;

            case KMaxRating:
                mappedParam = "af_max_rating_value";
                break;

            case KPaymentInfoAvailable:
                mappedParam = "af_payment_info_available";
                break;

            case KNumItems:
                mappedParam = "af_quantity";
                break;

            case KPrice:
                mappedParam = "af_price";
                break;

            case KLevel:
                mappedParam = "af_level";
                break;

            default:
                mappedParam = param.toString();
                break;
        }

        return mappedParam;

    }

    @Override
    public void log(Context appContext, String event) {

        // trackEvent receives null for the values map, so the event goes out with no parameters.
        String afEvent = mapEventName(event);
        String message = String.format("log - event: %s  package: %s", afEvent, mAppContext.getPackageName());
        NLog.d(TAG, message);
        AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, null);
    }

    @Override
    public void log(Context appContext, String event, Bundle params) {

        String afEvent = mapEventName(event);
        Map<String, Object> afParams = mapBundleToMap(params);
        String message = String.format("log - event: %s  package: %s", afEvent, mAppContext.getPackageName());
        NLog.d(TAG, message);
        AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, afParams);
    }

    @Override
    public void log(Context appContext, String event, Bundle params, List<Bundle> items) {

        // The items list is dropped; only the event and its params reach AppsFlyer.
        log(appContext, event, params);
    }


    /**
     * Picks the AppsFlyer key that carries a numeric value for the given event name, e.g. KRate
     * gives af_rating_value and KBook gives af_revenue. A name that TEvent.fromString cannot
     * resolve, or an event with no case here, yields null, and the callers then use the KValue key
     * instead.
     */
    private String mapComputedValueParam(String event) {

        String mappedParam = null;
        TEvent valueEvent = TEvent.fromString(event);
        if(valueEvent != null) {
            switch(valueEvent) {
                case KAddToCart:
                case KInitPaymentCheckout:
                case KAddToWishList:
                case KView:
                case KConsumeCredits:
                    mappedParam = "af_price";
                    break;
                case KRate:
                    mappedParam = "af_rating_value";
                    break;
                case KPurchase:
                case KBook:
                    mappedParam = "af_revenue";
                    break;
            }
        }
        return mappedParam;
    }

    @Override
    public void log(Context appContext, String event, double value) {

        String afEvent = mapEventName(event);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        String mappedParam = mapComputedValueParam(event);
        if(mappedParam != null) {

            // The value is stored as a String, e.g. 4.99 becomes "4.99".
            eventValue.put(mappedParam, String.valueOf(value));

        } else {

            eventValue.put(TEventParam.KValue.toString(), String.valueOf(value));
        }
        String message = String.format("log - event: %s  value: %f package: %s", afEvent, value, mAppContext.getPackageName());
        NLog.d(TAG, message);
        // Events whose mapped name is af_purchase are written to the debug log but never sent to
        // AppsFlyer, whatever value they carry.
        if(!afEvent.equals("af_purchase")) {

                AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, eventValue);

        }
         else {

            NLog.d(TAG, "Skip AppsFlyer Purchase event");
        }
    }

    @Override
    public void log(Context appContext, String event, double value, Bundle params) {

        String afEvent = mapEventName(event);
        // The value entry goes into the map built from params, so it replaces any params entry
        // under the same key.
        Map<String, Object> afParams = mapBundleToMap(params);
        String mappedParam = mapComputedValueParam(event);
        if(mappedParam != null) {

            afParams.put(mappedParam, String.valueOf(value));

        } else {

            afParams.put(TEventParam.KValue.toString(), String.valueOf(value));
        }

        String message = String.format("log - event: %s  value: %f package: %s", afEvent, value, mAppContext.getPackageName());
        NLog.d(TAG, message);
        if(!afEvent.equals("af_purchase")) {

            AppsFlyerLib.getInstance().trackEvent(mAppContext, afEvent, afParams);
        }
        else {

            NLog.d(TAG, "Skip AppsFlyer Purchase event");
        }

    }

    @Override
    public void log(Context appContext, String event, double value, Bundle params, List<Bundle> items) {

        // Items are dropped here as well; the call becomes a value-and-params log.
        log(appContext, event, value, params);

    }

    /**
     * This channel buffers nothing itself, so flush has no work.
     */
    @Override
    public void flush() {
    }


}

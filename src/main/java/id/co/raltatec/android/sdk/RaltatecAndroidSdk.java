/*
 * Runs a single process-wide object that a host game Activity drives. It starts the SDK's login,
 * server, top-up and user-center screens through intents, runs permission and rating dialogs, and
 * passes reward, invite, cash-out and Google Play Games calls to manager singletons. The nested
 * Events class wraps an EventLogger and rebuilds the analytics user attributes from the user data
 * stored by SharedPreferencesManager. Every getInstance call runs init again, which replaces the
 * stored Activity, so getInstance must come before the instance methods. Login, authenticate and
 * switchAccount calls made after onCreate starts the install-data request are held until its
 * callback reports success, and then the one held request is replayed.
 */
package id.co.raltatec.android.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import id.co.raltatec.android.analytics.EventLogger;
import id.co.raltatec.android.analytics.EventLoggerFactory;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.analytics.mainspring.MainspringLogChannel;
import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MGooglePlayGameServicesExecutorListener;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.common.Constants;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.NotifyRewardListener;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.AccountManager;
import id.co.raltatec.android.sdk.core.manager.AppInviteListener;
import id.co.raltatec.android.sdk.core.manager.AppInviteManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManager;
import id.co.raltatec.android.sdk.core.manager.AuthenticationManagerListener;
import id.co.raltatec.android.sdk.core.manager.CashOutManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManager;
import id.co.raltatec.android.sdk.core.manager.InitializationManagerListener;
import id.co.raltatec.android.sdk.core.manager.RewardManager;
import id.co.raltatec.android.sdk.core.manager.RewardManagerAdVideoListener;
import id.co.raltatec.android.sdk.core.manager.RewardManagerListener;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.manager.UpdateManager;
import id.co.raltatec.android.sdk.core.manager.UpdateManagerListener;
import id.co.raltatec.android.sdk.core.model.SAchievement;
import id.co.raltatec.android.sdk.core.model.SAchievementList;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SLeaderboard;
import id.co.raltatec.android.sdk.core.model.SLeaderboardList;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.ui.activity.RaltatecTopupActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecUserCenterActivity;
import id.co.raltatec.android.sdk.ui.activity.RaltatecWelcomeActivity;
import id.co.raltatec.android.sdk.ui.dialogfragment.AboutDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.ConfirmDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.RatingDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.StatusDialogFragment;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;
import id.co.raltatec.android.sdk.ui.listener.MgUIListener;
import id.co.raltatec.android.sdk.ui.listener.PlayerStatsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every getInstance call runs init again, so instance methods use whichever Activity was passed to
 * the most recent successful getInstance call, including callbacks fired long after the request
 * that created them.
 */
public class RaltatecAndroidSdk {

    /**
     * Static, so it is shared by every caller in the process. It is set back to null whenever init
     * throws, so the next getInstance call runs the full first-time setup again.
     */
    private static RaltatecAndroidSdk mInstance = null;
    /**
     * Used as the Context for preferences, dialogs, string lookups and every startActivity or
     * startActivityForResult call. Only init assigns it.
     */
    private Activity mActivity = null;
    private static final String KTag = "MGSDK.MGAS";
    /**
     * Created by the first successful init and kept when later init calls switch the Activity, so
     * accumulated mission and consume-credit items survive an Activity change.
     */
    private Events mEvents = null;
    /**
     * Only init assigns it, from the stored token, so it holds the value that was stored when
     * getInstance last ran. setServerInfo posts the server selection only when it is non-null.
     */
    private String mToken = null;
    /**
     * fullScreenLogin and automaticLogin overwrite it each time, passing null included, so only
     * the most recent caller's listener receives notifyUIReady.
     */
    private MgUIListener mMgUIListener = null;

    /**
     * logout reports true after the user confirms and silentLogout has run, and false when the
     * user cancels the confirmation dialog.
     */
    public interface ILogoutListener{
        void onLogoutResult(boolean aSuccess);
    }

    /**
     * An inner, non-static class, so its methods can read the enclosing mActivity and call
     * getVersionCode, getVersionName and unlockAchievement on the outer instance.
     */
    public class Events {
        private String KTag = "MGSDK.Events";
        private EventLogger mEventLogger;
        private Context mContext;
        /**
         * Reward bundles collected between onMissionStart and onMissionComplete. It is replaced
         * with a new empty list after each completion log, so items never carry over into the next
         * mission.
         */
        private List<Bundle> mMissionItem;
        /**
         * Stays null until setOnConsumeCreditsItem is first called, so an onConsumeCredits call
         * before any item passes null as the item list to the logger.
         */
        private List<Bundle> mConsumeCreditsItem;

        /**
         * The application context is kept instead of the Activity, so this long-lived object does
         * not hold an Activity. The numeric argument to newLogger is passed through as given.
         */
        public Events(Context aContext) {
            NLog.d(KTag, "Events(aContext) called");
            mContext = aContext.getApplicationContext();
            mEventLogger = EventLoggerFactory.newLogger(aContext, 4367);
            mEventLogger.setUseDefaultCategoryName(true);
        }

        /**
         * Does nothing when no user id is stored (the -1 sentinel), so attributes set earlier stay
         * in place. Otherwise it builds one Bundle in which empty strings and negative numbers are
         * left out, and sends the whole Bundle in one call.
         */
        public void setUserAttributes() {
            NLog.d(KTag, "setUserAttributes() called");
            SharedPreferencesManager pref = SharedPreferencesManager.getInstance(mContext);

            Bundle bundle = new Bundle();

            // loadLastUserId is read again below for the USER_ID attribute, so both reads must
            // agree while this method runs.
            if( pref.loadLastUserId() != -1) {
    			String username = pref.loadLastUsername();
    			String email = pref.loadLastEmail();
                boolean isVIP = pref.loadIsVip().booleanValue();
                Long gameVIPServerId = pref.loadLastVipServer();
                Long registerTime = pref.loadRegisterTime();
                String loginSource = pref.loadLoginSource();
                String lastCharId = pref.loadLastCharId();
                Long serverId = pref.loadLastServerId();
                // The product id comes from manifest metadata rather than from preferences, so it
                // is the same for every user on the device.
                Long productId = ManifestData.getProductId(mContext);

                // Primitive long, autoboxed to Long when passed to addUserAttrLong. A stored level
                // of 0 is kept and a sentinel of -1 is left out.
                long level = pref.loadLastLevel();

                addUserAttrLong(bundle, UserAttributes.USER_ID.toString(), pref.loadLastUserId());

                addUserAttrString(bundle, UserAttributes.USER_NAME.toString(), username);

                addUserAttrString(bundle, UserAttributes.USER_EMAIL.toString(), email);

                addUserAttrBoolean(bundle, UserAttributes.USER_IS_VIP.toString(), isVIP);

                addUserAttrLong(bundle, UserAttributes.GAME_VIP_SERVER.toString(), gameVIPServerId);

                addUserAttrLong(bundle, UserAttributes.USER_REGISTER_TIME.toString(), registerTime);

                addUserAttrString(bundle, UserAttributes.LOGIN_FROM.toString(), loginSource);

                addUserAttrString(bundle, UserAttributes.GAME_CHAR_ID.toString(), lastCharId);

                addUserAttrLong(bundle, UserAttributes.GAME_SERVER_ID.toString(), serverId);

                addUserAttrLong(bundle, UserAttributes.PRODUCT_ID.toString(), productId);

                addUserAttrLong(bundle, UserAttributes.LEVEL.toString(), level);

                // Logs the number of entries that passed the filters. For example, if only the
                // email is empty and the VIP server is -1, 9 of the 11 attributes are set.
                NLog.d("Events", "Set " + bundle.size() + " user attributes");

                mEventLogger.setUserAttributes(mContext, bundle);
            }
        }

        /**
         * Only non-empty strings are stored. isEmpty is called on the value, so callers must pass
         * a non-null string.
         */
        private void addUserAttrString(Bundle aBundle, String aKey, String aValue) {
            if( !aValue.isEmpty() ) {
                aBundle.putString(aKey, aValue);
            }
        }

        /**
         * Unboxes the value and keeps only zero and positives. For example, a register time of 0
         * is stored, while a VIP server id of -1 (nothing stored) is skipped.
         */
        private void addUserAttrLong(Bundle aBundle, String aKey, Long aValue) {
            if( aValue > -1) {
                aBundle.putLong(aKey, aValue);
            }
        }

        /**
         * No filter here, so a VIP flag of false is still reported as an explicit attribute.
         */
        private void addUserAttrBoolean(Bundle aBundle, String aKey, boolean aValue) {
            aBundle.putBoolean(aKey, aValue);
        }

        public void clearUserAttributes() {
            NLog.d(KTag, "clearUserAttributes() called");
            mEventLogger.clearUserAttributes();
        }

        /**
         * Looks up the city and country on a background thread, then on the main thread adds the
         * device id (when READ_PHONE_STATE is granted), the version code and name, and the
         * advertising id, and sends them all to the logger. Location lookup is skipped when
         * neither location permission is granted, and both region entries then stay null.
         */
        public void setLoggerDeviceTracking(final String aAdvId) {
            NLog.d(KTag, "setLoggerDeviceTracking(aAdvId=" + aAdvId + ") called");
            AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    String[] region = new String[2];
                    // Permissions are checked against the outer mActivity, while system services
                    // below come from the stored application context.
                    if( SdkUtils.isPermissionGranted(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            SdkUtils.isPermissionGranted(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                        // Only the network provider's last known fix is used, with no new location
                        // request. If that fix is null, the getLatitude call below throws inside
                        // the try block and the region stays null.
                        Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        try {
                            Geocoder geo = new Geocoder(mContext, Locale.getDefault());
                            // Asks for at most one address. An empty result makes get(0) throw,
                            // which the catch below absorbs, leaving both region entries null.
                            List<Address> listLoc = geo.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                            region[0] = listLoc.get(0).getLocality();
                            region[1] = listLoc.get(0).getCountryName();
                        } catch (Exception e) {
                            NLog.d(KTag, "Retrieve country and city error");
                        }
                    }
                    return region;
                }

                @Override
                protected void onPostExecute(String[] region) {
                    // Defaults to an empty string, so the logger always receives a non-null device
                    // id argument when the permission is missing.
                    String deviceId = "";
                    if( SdkUtils.isPermissionGranted(mActivity, Manifest.permission.READ_PHONE_STATE) ) {
                        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = tm.getDeviceId();
                    }
                    // region[0] holds the locality and region[1] the country name. Either may be
                    // null, and both are null when location was skipped or failed.
                    mEventLogger.setAdditionalAttribute(mContext, RaltatecAndroidSdk.this.getVersionCode(), RaltatecAndroidSdk.this.getVersionName(), aAdvId, deviceId, region[0], region[1]);
                }
            };

            // AsyncTask must be started from the main thread so that onPostExecute runs on it.
            task.execute();
        }

        public void onActivateApp(Context context) {
            mEventLogger.activate(context);
        }

        /**
         * Flushing right after deactivate pushes any buffered events out when the host app goes to
         * the background.
         */
        public void onDeactivateApp(Context context) {
            mEventLogger.deactivate(context);
            mEventLogger.flush();
        }

        public void onStart(Context context) {
            mEventLogger.onStart(context);
        }

        public void onStop(Context context) {
            mEventLogger.onStop(context);
        }

        /**
         * The same lifecycle calls also reach the RewardManager singleton, which is the only way
         * it learns of destroy, resume and pause here. Host Activities must forward these
         * callbacks for rewards to follow the lifecycle.
         */
        public void onDestroy(Context context) {
            mEventLogger.onDestroy(context);
            RewardManager.getInstance(context).onDestroy();
        }

        public void onResume(Context context, String label) {
            mEventLogger.onResume(context, label);
            RewardManager.getInstance(context).onResume();
        }

        public void onPause(Context context) {
            mEventLogger.onPause(context);
            RewardManager.getInstance(context).onPause();
        }

        public void onBackPressed(Context context) {
            mEventLogger.onBackPressed(context);
        }

        public void onSaveInstanceState(Context context, Bundle outState) {
            mEventLogger.onSaveInstanceState(context, outState);
        }

        public void onRestoreInstanceState(Context context, Bundle savedInstanceState) {
            mEventLogger.onRestoreInstanceState(context, savedInstanceState);
        }

        /**
         * Forwards the new intent to the logger. If the intent carries a "push" bundle extra, it
         * logs every key and value, then records a notification open with an empty id and the
         * intent's action.
         */
        public void onNewIntent(Context context, Intent newIntent) {
            mEventLogger.onNewIntent(context, newIntent);

            Bundle  pushData = newIntent.getBundleExtra("push");

            if( pushData != null ) {
                for(String key:pushData.keySet()){
                    NLog.d(KTag, "pushData: " + key + " - " + pushData.get(key));
                }
                NLog.d(KTag, "Push Data exist");
                mEventLogger.onPushNotificationOpen(context, pushData, "", newIntent.getAction());
            }
        }

        /**
         * Same push handling as onNewIntent but without the logger's onNewIntent call. getInstance
         * uses it with the launch intent, so a launch that came from a notification is recorded.
         */
        public void onPushNotificationOpen(Context context, Intent action) {
            Bundle  pushData = action.getBundleExtra("push");

            if( pushData != null ) {
                for(String key:pushData.keySet()){
                    NLog.d(KTag, "pushData: " + key + " - " + pushData.get(key));
                }
                NLog.d(KTag, "Push Data exist");
                mEventLogger.onPushNotificationOpen(context, pushData, "", action.getAction());
            }
        }

        public void onPushNotificationReceive(Context context, String aId, String action ) {
            mEventLogger.onPushNotificationReceive(context, aId, action);
        }

        public void onPushNotificationIgnore(Context context, String aId, String action) {
            mEventLogger.onPushNotificationIgnore(context, aId, action);
        }

        /**
         * Each call adds one bundle with id, name and qty. Repeated ids are kept as separate
         * entries, and all of them go out together in the next onConsumeCredits.
         */
        public void setOnConsumeCreditsItem(String aId, String aName, Double aQuantity) {
            if(mConsumeCreditsItem == null) {
                mConsumeCreditsItem = new ArrayList<>();
            }

            Bundle reward = new Bundle();
            reward.putString("id", aId);
            reward.putString("name", aName);
            reward.putDouble("qty", aQuantity );

            mConsumeCreditsItem.add(reward);
        }

        /**
         * Sends the accumulated list, then installs a new empty list rather than clearing the old
         * one, so the list handed to the logger is never changed afterwards.
         */
        public void onConsumeCredits(String source, double totalPrice) {
            mEventLogger.logConsumeCredits(mContext, totalPrice, source, mConsumeCreditsItem);
            mConsumeCreditsItem = new ArrayList<>();

        }

        public void onCharacterCreation(String characterClass, String characterName) {
            mEventLogger.logCharacterCreation(mContext, characterClass, characterName);
        }

        public void onUpdateStart(String aOldVersion, String aNewVersion, String aType) {
            mEventLogger.logUpdateStart(mContext, aOldVersion, aNewVersion, aType);
        }

        public void onUpdateFinish(String aOldVersion, String aNewVersion, String aType) {
            mEventLogger.logUpdateComplete(mContext, aOldVersion, aNewVersion, aType);
        }

        /**
         * Attributes are refreshed before the game-start event, so the event carries the character
         * and server saved just before, for example by setServerInfo.
         */
        public void onGameStart() {
            setUserAttributes();
            mEventLogger.logGameStart(mContext);
        }

        public void onCompleteTutorial() {
            mEventLogger.logCompleteTutorial(mContext);
        }

        /**
         * The level is saved first, because setUserAttributes reads the level back from
         * preferences. Every configured level achievement whose value is at or below the level is
         * then unlocked on each call. For example, with thresholds 5, 10 and 20 and level 12,
         * achievements 5 and 10 are unlocked, and they are unlocked again at level 13.
         */
        public void onAchieveLevel(int level) {
            SharedPreferencesManager.getInstance(mContext).saveLastLevel(level);
            setUserAttributes();
            mEventLogger.logAchieveLevel(mContext, level);

            // getAchievements is given mActivity and a resource identifier from SdkUtils. Both a
            // null list and an empty list skip the unlock loop.
            SAchievementList achievementList =
                    SdkUtils.getAchievements(mActivity, SdkUtils.mgGpgsAchievementLevel);
            if( achievementList != null &&
                    achievementList.getAchievements() != null &&
                    achievementList.getAchievements().size() > 0  ) {

                for (SAchievement achievement: achievementList.getAchievements()) {
                    if (level >= achievement.getValue()){
                        unlockAchievement( achievement.getAchievementId() );
                    }
                }
            }

        }

        public void onUnlockAchievement(String aId, String name, String category) {
            mEventLogger.logUnlockAchievement(mContext, aId, name, category);
        }

        /**
         * Logs the purchase, then unlocks the first configured VIP achievement on every top-up,
         * whatever the amount or price.
         */
        public void onTopup(int amount, double price, String currency) {
            mEventLogger.logPurchase(mContext, amount, price, currency);

            SAchievementList achievementList =
                    SdkUtils.getAchievements(mActivity, SdkUtils.mgGpgsAchievementVip);
            if( achievementList != null &&
                    achievementList.getAchievements() != null &&
                    achievementList.getAchievements().size() > 0  ) {

                // Only the first VIP achievement is unlocked
                for (SAchievement achievement: achievementList.getAchievements()) {
                    unlockAchievement( achievement.getAchievementId() );
                    break;
                }
            }
        }

        /**
         * Attributes are refreshed before the login event, so they match the account that has just
         * been saved to preferences.
         */
        public void onLogin(String type) {
            setUserAttributes();
            mEventLogger.logLogin(mContext, type);
        }

        public void onLogout() {
            clearUserAttributes();
        }

        /**
         * The current time is divided by 1000 with integer truncation before logging. For example,
         * 1234567 becomes 1234. User attributes are cleared afterwards, the same as on logout.
         */
        public void onFinishUserSession() {
            long currentTime = NDateTimeUtils.GetCurrentDateTime()/1000;
            mEventLogger.logUserSession(mContext, currentTime);
            clearUserAttributes();
        }

        /**
         * A registration is logged as both a completed registration and a login of the same type.
         */
        public void onRegistration(String type) {
            setUserAttributes();
            mEventLogger.logCompleteRegistration(mContext, type);
            mEventLogger.logLogin(mContext, type);
        }

        /**
         * Clearing first removes attributes that setUserAttributes would now skip, such as values
         * that have become empty or negative, so stale guest values do not remain.
         */
        public void onVerify(String type) {
            clearUserAttributes();
            setUserAttributes();
            mEventLogger.logCompleteVerification(mContext, type);
        }

        /**
         * Starts a new item list, which drops any items added before the start of this mission.
         */
        public void onMissionStart(String aId, String missionType) {
            mEventLogger.logMissionStart(mContext, aId, missionType);
            mMissionItem = new ArrayList<>();
        }

        /**
         * Builds the reward name from the amount, a space and the currency, then logs completion.
         * For example, 50.0 and "gold" give the name "50.0 gold" with quantity 50.0, added after
         * any items already collected for this mission.
         */
        public void onMissionComplete(String aId, String missionType, boolean isSuccess, double rewardedAmount, String currency, String description) {
            setOnMissionCompleteItem(aId, rewardedAmount + " " + currency, rewardedAmount);
            onMissionComplete(aId, missionType, isSuccess);
        }

        /**
         * Creates the list on first use, so items can be added even when onMissionStart was never
         * called.
         */
        public void setOnMissionCompleteItem(String aId, String aName, Double aQuantity) {
            if(mMissionItem == null) {
                mMissionItem = new ArrayList<>();
            }

            Bundle reward = new Bundle();
            reward.putString("id", aId);
            reward.putString("name", aName);
            reward.putDouble("qty", aQuantity);
            mMissionItem.add(reward);
        }

        /**
         * Sends the collected items, which may be null if nothing was ever added, then resets to
         * an empty list for the next mission.
         */
        public void onMissionComplete(String aId, String missionType, boolean isSuccess) {
            mEventLogger.logMissionComplete(mContext, aId, missionType, isSuccess, mMissionItem);
            mMissionItem = new ArrayList<>();
        }

        /**
         * Always sends a one-item list built from the item id and name with quantity 1,
         * independent of the currency amount.
         */
        public void onCashOut(int channelId, String channelName, double currencyAmount, String currency, String aId, String itemName) {
            List<Bundle> items = new ArrayList<>();
            Bundle reward = new Bundle();
            reward.putString("id", aId);
            reward.putString("name", itemName);
            // The float literal 1.f is widened to the double 1.0 by putDouble.
            reward.putDouble("qty", 1.f);
            items.add(reward);

            mEventLogger.logCashOut(mContext, channelId, channelName, currencyAmount, currency, items);
        }

        public void onNavigate(String screenName) {
            mEventLogger.logNavigate(mContext, screenName);
        }

        public void onInvite(String aId, String medium) {
            mEventLogger.logInvite(mContext, aId, medium);
        }

        public void onInvited(String aId, String medium) {
            mEventLogger.logInvited(mContext, aId, medium);
        }

        /**
         * A null stats object logs nothing. Otherwise a full player-stats event is logged and a
         * subset of the same values is stored as user attributes.
         */
        public void onGooglePlayGamesLoggedIn(MgPlayerStats stats) {
            if( stats != null ) {
                mEventLogger.logPlayerStats(mContext, stats.getAverageSessionLength(), stats.getChurnProbability(), stats.getDaysSinceLastPlayed(), stats.getHighSpenderProbability(), stats.getNumberOfPurchases(), stats.getNumberOfSessions(), stats.getSessionPercentile(), stats.getSpendPercentile(), stats.getSpendProbability(), stats.getTotalSpendNext28Days());
                mEventLogger.setUserGPGSAttributes(mContext, stats.getChurnProbability(), stats.getHighSpenderProbability(), stats.getSpendPercentile(), stats.getSpendProbability(), stats.getTotalSpendNext28Days());
            }
        }

        /**
         * Returns null when the logger has no Mainspring channel.
         */
        public String getAnalyticsAuthHeader() {
            MainspringLogChannel channel = (MainspringLogChannel)mEventLogger.getChannel(EventLoggerFactory.KChannelMainspring);
            return channel == null ? null : channel.generateAuthorizationHeader();
        }

        /**
         * Like getAnalyticsAuthHeader, returns null when the logger has no channel registered
         * under KChannelMainspring.
         */
        public String getAnalyticsUserParameter() {
            MainspringLogChannel channel = (MainspringLogChannel)mEventLogger.getChannel(EventLoggerFactory.KChannelMainspring);
            return channel == null ? null : channel.generateUserParameter();
        }
    }

    /**
     * Static access for code without an instance. Returns null before the first successful
     * getInstance and after a failed init.
     */
    public static Events getEvents() {
        return mInstance == null ? null :  mInstance.mEvents;
    }

    public Events events() {
        return mEvents;
    }

    /**
     * Returns the Activity from the most recent getInstance call, which is not necessarily the one
     * currently in front.
     */
    public Activity getContext() {
        return mActivity;
    }

    /**
     * A null Activity returns null and leaves the existing instance untouched. The first call also
     * sets up Facebook and NLog logging, may sign in to Play Games, handles incoming invite links
     * and records a push launch. Later calls only run init again with the new Activity. Any
     * exception from init makes this return null.
     */
    public static RaltatecAndroidSdk getInstance(Activity aActivity) {
        if (aActivity == null)
            return null;

        if (mInstance == null) {
            mInstance = new RaltatecAndroidSdk();

            // Enable Facebook debug logging for debuggable builds
            boolean isDebugLog = (0 != (aActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            // Facebook debug logging follows the app's FLAG_DEBUGGABLE bit. The bit test is
            // non-zero only for debuggable builds.
            FacebookSdk.setIsDebugEnabled(isDebugLog);
            // App-event logging behavior is added whatever the debug flag is, but its output
            // depends on the debug setting above.
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

            // NLog is switched on before init, so the init messages below are logged.
            NLog.turnLogOn();
            try {
                NLog.d(KTag, "Initializing Raltatec Android SDK");
                mInstance.init(aActivity);

                NLog.d(KTag, "Raltatec Android SDK successfully initialized. Version:  2.10.8(95)");

                if (ManifestData.mgLoginGpgsAtBeginning(aActivity) == true) {
                    NLog.d(KTag, "Automatic login GPGS");
                    // Must come after init, because loginGPGS reads mActivity, which init has just
                    // set.
                    mInstance.loginGPGS();
                }
            } catch (Exception e) {
                NLog.e(KTag, "Failed to initialize Raltatec Android SDK.", e);
                mInstance = null;
            }

            // Runs even when init failed and mInstance is null, because it uses the Activity
            // passed in rather than the SDK instance.
            AppInviteManager.getInstance(aActivity).doHandleAppInviteIncomingLinks();

            // Guarded because getEvents returns null after a failed init.
            if (mInstance != null)
                getEvents().onPushNotificationOpen(aActivity, aActivity.getIntent());

        } else {
            try {
                // Later calls keep the existing Events and queued requests, and only replace the
                // Activity and reload the token.
                mInstance.init(aActivity);
            } catch (Exception e) {
                // A failure here discards the whole instance, including its Events object and any
                // request held while initialization was pending.
                mInstance = null;
            }
        }
        return mInstance;
    }

    /**
     * Private, so instances exist only through getInstance.
     */
    private RaltatecAndroidSdk() {
    }

    /**
     * Throws NullPointerException on a null Activity. getInstance catches it and clears the
     * instance.
     */
    private void init(Activity aActivity) {
        if (aActivity == null)
            throw new NullPointerException("Activity is not ready.");
        else
            mActivity = aActivity;

        if (mEvents == null) {
            mEvents = new Events(aActivity);
        }

        // The token is read once per init, and mToken is not changed again until the next
        // getInstance call.
        mToken = SharedPreferencesManager.getInstance(mActivity).loadMgToken();

    }

    /**
     * Must run before the login, authenticate or switchAccount calls that should wait. It shows a
     * connecting dialog and sends install data. A failure shows a status dialog whose OK button
     * runs onCreate again, repeating until the request succeeds. Success hides the dialog and
     * replays the held request.
     */
    public void onCreate(Activity aActivity) {
        NLog.d(KTag, "onCreate() called");
        SdkUtils.showConnectingToPlatformDialog(aActivity, false);

        // The field starts as true, so calls made before onCreate run at once. From here until the
        // callback succeeds they are held instead.
        isInitFinished = false;

        InitializationManager.getInstance(aActivity).doSendInstallData(new InitializationManagerListener() {
            @Override
            public void onInitComplete(TError aError, String aMessage) {
                NLog.d(KTag, "onInitComplete - called");
                // Any value other than KErrNone counts as failure, and isInitFinished stays false,
                // so held requests wait for the retry.
                if (aError != TError.KErrNone) {

                    // The message comes from mActivity's resources while the dialog is shown on
                    // aActivity, so both Activities must be usable at this point.
                    StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.lblConnectionProblem), false);
                    statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
                        @Override
                        public void onOK() {
                            onCreate(aActivity);
                        }
                    });
                    statusDialog.showDialog(aActivity.getFragmentManager());
                } else {
                    SdkUtils.hideLoadingDialog(aActivity);
                    // Only one request is remembered, and each held call overwrites the previous
                    // one. For example, calling login and then switchAccount before init finishes
                    // replays only switchAccount (code 4). Code 0 means nothing is held.
                    isInitFinished = true;

                    // Replay the request that was queued while initialization was running
                    if (mWaitingRequestCode == 2) {
                        // The held code is cleared before replaying, because the replayed call now
                        // sees isInitFinished as true and starts its UI instead of queuing again.
                        mWaitingRequestCode = 0;
                        authenticate(authenticateListener);
                    } else if (mWaitingRequestCode == 1) {
                        mWaitingRequestCode = 0;
                        // A held plain login is replayed with request code 1, using the flags and
                        // full-screen choice saved when it was queued.
                        login(1, mWaitingLoginFlags, mWaitingIsFullScreen);
                    } else if( mWaitingRequestCode == 17) {
                        mWaitingRequestCode = 0;
                        // Replays with the current mMgUIListener, which automaticLogin stored when
                        // it was first called.
                        automaticLogin(mWaitingLoginFlags, mWaitingIsFullScreen, mMgUIListener);
                    } else if (mWaitingRequestCode == 4) {
                        mWaitingRequestCode = 0;
                        switchAccount(mWaitingLoginFlags, mWaitingIsFullScreen);
                    }
                }
            }
        });
    }

    public void onStart(Activity aActivity) {
        NLog.d(KTag, "onStart(aActivity) called");
    }


    /**
     * Passes a null list, so on API 23 and higher the system request is made with an empty
     * permission array under request code 14.
     */
    public void checkPermissions(Activity aActivity) {
        NLog.d(KTag, "checkPermissions(aActivity) called");
        checkPermissions(aActivity, null, 14);
    }

    /**
     * Runtime requests exist only from API 23. On older versions the call does nothing. A null
     * list becomes an empty array, and the results come back through the Activity's
     * onRequestPermissionsResult with aRequestCode.
     */
    public void checkPermissions(Activity aActivity, List<String> aPermissions, int aRequestCode) {
        NLog.d(KTag, "checkPermissions(aActivity, aPermissions, aRequestCode) called");

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            ArrayList<String> permissionsList = new ArrayList<>();
            if( aPermissions != null ) {
                permissionsList.addAll(aPermissions);
            }

            String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);

            ActivityCompat.requestPermissions(aActivity, permissions, aRequestCode);
        }

    }

    /**
     * Returns true when storage write access is missing and an explanation dialog has been shown.
     * Its OK button requests the permission under code 14. The "already asked" flag is saved as
     * soon as the dialog is shown, before the user responds.
     */
    public boolean askingForStoragePermissions(final Activity aActivity) {
        NLog.d(KTag, "askingForStoragePermissions(aActivity) called");
        boolean isAsking = false;
        if (SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
            NLog.d(KTag, "Asking for storage permissions");
            isAsking = true;
            StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.msgAskingStoragePermissions), false);
            statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
                @Override
                public void onOK() {
                    ArrayList<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    checkPermissions(aActivity, permissions, 14);
                }

            });
            statusDialog.showDialog(aActivity.getFragmentManager());

            SharedPreferencesManager.getInstance(aActivity).saveAlreadyAskingForPermissions(true);
        }
        return isAsking;
    }

    /**
     * Shows one explanation when storage write or phone-state access is missing. On OK, each
     * permission is checked again and only the ones still missing are requested under code 15, so
     * a permission granted in the meantime is not asked for again.
     */
    public boolean askingForLinePermissions(Activity aActivity) {
        NLog.d(KTag, "askingForLinePermissions(aActivity) called");
        boolean isAsking = false;

        if (SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false ||
                SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_PHONE_STATE) == false) {
            NLog.d(KTag, "Asking for storage & phone permissions");
            isAsking = true;
            StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, mActivity.getString(SdkUtils.msgAskingPhonePermissions), false);
            statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
                @Override
                public void onOK() {
                    ArrayList<String> permissions = new ArrayList<>();
                    if (SdkUtils.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }

                    if (SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_PHONE_STATE) == false) {
                        permissions.add(Manifest.permission.READ_PHONE_STATE);
                    }

                    checkPermissions(aActivity, permissions, 15);
                }
            });
            statusDialog.showDialog(aActivity.getFragmentManager());
        }
        return isAsking;
    }

    /**
     * Lives as long as the singleton and is never reset, so only the first askPermission call in a
     * process goes straight to the system dialog.
     */
    private boolean hasAskedBefore = false;

    /**
     * Returns true only for codes 14 and 15 when no result is denied, or for code 28 when every
     * result is granted or the permission is optional. Other codes return false. An empty results
     * array, as from a cancelled request, counts as all granted.
     */
    public boolean onRequestPermissionsResult(int aRequestCode,
                                              String[] aPermissions,
                                              int[] aGrantResults, final Activity aActivity, final boolean aIsAMust, final String aMessage) {
        NLog.d(KTag, "onRequestPermissionsResult(aRequestCode=" + aRequestCode + "aPermissions, aGrantResults, aActivity, " +
                "aIsAMust=" + aIsAMust + "aMessage=)");
        boolean isHandled = false;
        if( aRequestCode == 14 ||
                aRequestCode == 15 ) {
            NLog.d(KTag, "KMgStoragePermissionsRequestCode()");
            boolean isGrantedAllPermission = true;
            // Stops at the first denial. When the permission is required, a confirm dialog offers
            // the app details screen, and at most one dialog appears per result.
            for (int i = 0; i < aGrantResults.length; i++) {
                if( aGrantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isGrantedAllPermission = false;

                    if( aIsAMust == true ){
                        final ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(mActivity, aMessage);
                        confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
                            @Override
                            public void onOK() {
                                // The app details screen is opened with the same request code that
                                // produced this result.
                                SdkUtils.openApplicationDetails(mActivity, aRequestCode);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        confirmDialog.showDialog(mActivity.getFragmentManager());
                    }

                    break;
                }
            }

            isHandled = isGrantedAllPermission;
        } else if( aRequestCode == 28 ) {
            NLog.d(KTag, "KMgCustomPermissionsRequestCode()");
            ArrayList<String> permissionList = new ArrayList<>();

            boolean isGrantedAllPermission = true;
            // Only whether some entry was denied matters. The scan stops at the first denial.
            for (int i = 0; i < aGrantResults.length; i++) {
                if( aGrantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionList.add(aPermissions[i]);
                    isGrantedAllPermission = false;
                    break;
                }
            }

            if( isGrantedAllPermission == false && aIsAMust == true ) {
                // Asks again with the full original array. askPermission filters out granted
                // entries itself, and this branch returns false because nothing was resolved.
                askPermission(aActivity, aPermissions, aMessage);
            } else {
                isHandled = true;
            }
        }

        return isHandled;
    }

    /**
     * Default flags 11, not full screen, request code 1. mMgUIListener is left as it is.
     */
    public void login() {
        int loginFlags = 11;
        login(1, loginFlags, false);
    }

    public void login(int aLoginFlags) {
        login(1, aLoginFlags, false);
    }

    public void fullScreenLogin(){
        fullScreenLogin(null);
    }

    public void fullScreenLogin(MgUIListener aMgUIListener) {
        int loginFlags = 11;
        fullScreenLogin(loginFlags, aMgUIListener);
    }

    public void fullScreenLogin(int aLoginFlags) {
        fullScreenLogin(aLoginFlags, null);
    }

    /**
     * Replaces any stored UI listener, passing null included, before starting or queuing the
     * full-screen login.
     */
    public void fullScreenLogin(int aLoginFlags, MgUIListener aMgUIListener) {
        mMgUIListener = aMgUIListener;
        login(1, aLoginFlags, true);
    }

    /**
     * The intent extra names request code 17, but the Activity is started for result with code 1,
     * so the host receives the result under code 1. Before init finishes, the call is held as code
     * 17 and replayed by onCreate.
     */
    public void automaticLogin(int aLoginFlags, boolean isFullScreen, MgUIListener listener) {
        NLog.d(KTag, "automaticLogin() Called. isFullScreen:" + isFullScreen);
        mMgUIListener = listener;
        if( isInitFinished == false ) {
            mWaitingLoginFlags = aLoginFlags;
            mWaitingRequestCode = 17;
            mWaitingIsFullScreen = isFullScreen;
        } else {
            Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
            i.putExtra("id.co.raltatec.android.sdk.login.enabledflags", aLoginFlags);
            i.putExtra("id.co.raltatec.android.sdk.requestCode", 17);
            i.putExtra("id.co.raltatec.android.sdk.login.fullscreen", isFullScreen);
            mActivity.startActivityForResult(i, 1);
        }
    }

    public void automaticLogin(boolean isFullScreen, MgUIListener listener) {
        int loginFlags = 11;
        automaticLogin(loginFlags, isFullScreen, listener);
    }

    /**
     * Forwards the UI type to the stored listener. Does nothing when no listener was set or it was
     * cleared with null.
     */
    public void notifyUIReady(Constants.UIType uiType) {
        if( mMgUIListener != null ) {
            mMgUIListener.onReady(uiType);
        }
    }

    /**
     * aLoginReqCode is both the intent extra and the result code, so callers tell plain login (1)
     * from account switch (4) in onActivityResult.
     */
    private void login(final int aLoginReqCode, final int aLoginFlags, final boolean aIsFullScreen) {
        NLog.d(KTag, "login(aLoginReqCode=" + aLoginReqCode + ", aLoginFlags=" + aLoginFlags + ", aIsFullScreen=" + aIsFullScreen + ") called");

        if (isInitFinished == false) {
            mWaitingLoginFlags = aLoginFlags;
            mWaitingRequestCode = aLoginReqCode;
            mWaitingIsFullScreen = aIsFullScreen;
        } else {
            Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
            i.putExtra("id.co.raltatec.android.sdk.login.enabledflags", aLoginFlags);
            i.putExtra("id.co.raltatec.android.sdk.requestCode", aLoginReqCode);
            i.putExtra("id.co.raltatec.android.sdk.login.fullscreen", aIsFullScreen);
            mActivity.startActivityForResult(i, aLoginReqCode);
        }
    }

    /**
     * Starts true, so nothing is held until onCreate sets it to false.
     */
    private boolean isInitFinished = true;
    private int mWaitingRequestCode = 0;
    /**
     * Kept only so a held authenticate call can be replayed with its original listener.
     */
    private AuthenticationManagerListener authenticateListener = null;
    private int mWaitingLoginFlags = 0;
    private boolean mWaitingIsFullScreen = false;

    /**
     * Before init finishes, the call is held as code 2 with its listener. Otherwise a new
     * AuthenticationManager is created on each call and starts login authentication at once.
     */
    public void authenticate(AuthenticationManagerListener aListener) {
        if (isInitFinished == false) {
            mWaitingRequestCode = 2;
            authenticateListener = aListener;
        } else {
            AuthenticationManager am = new AuthenticationManager(mActivity, aListener);
            am.authenticateForLogin();
        }

    }

    /**
     * The check starts immediately, and the manager is returned so the caller can keep a reference
     * while results arrive on the listener.
     */
    public UpdateManager checkForUpdate(UpdateManagerListener aListener) {
        NLog.d(KTag, "checkForUpdate() Called");
        UpdateManager um = new UpdateManager(mActivity, aListener);
        um.checkForUpdateL();
        return um;

    }

    /**
     * A null intent gives null. Missing extras take these defaults: id -1, register time 0,
     * balance 0, every boolean false, every string null.
     */
    public static SMember IntentToMember(Intent aData) {
        return (aData != null) ? new SMember(
                aData.getLongExtra("id.co.raltatec.android.sdk.member.id", -1L),
                aData.getStringExtra("id.co.raltatec.android.sdk.member.username"),
                aData.getStringExtra("id.co.raltatec.android.sdk.member.fullname"),
                aData.getStringExtra("id.co.raltatec.android.sdk.member.mg_token"),
                aData.getBooleanExtra("id.co.raltatec.android.sdk.member.vip", false),
                aData.getLongExtra("id.co.raltatec.android.sdk.member.register_time", 0),
                aData.getBooleanExtra("id.co.raltatec.android.sdk.member.is_register", false),
                aData.getStringExtra("id.co.raltatec.android.sdk.member.email"),
                aData.getBooleanExtra("id.co.raltatec.android.sdk.member.temporary_guest", false),
                aData.getStringExtra("id.co.raltatec.android.sdk.member.login_source"),
                aData.getIntExtra("id.co.raltatec.android.sdk.wallet.balance", 0),
                aData.getStringExtra("id.co.raltatec.android.sdk.member.image_url")) : null;
    }

    public static SGameServer IntentToServer(Intent aData) {
        NLog.d(KTag, "IntentToServer() Called");
        // Returns null both for a null intent and for an intent without the selected-server extra.
        return (aData != null) ? aData.getParcelableExtra("id.co.raltatec.android.sdk.server.selected") : null;

    }

    /**
     * The only display method here that expects a result, under code 3. The profile, support and
     * history screens below put their codes only in the intent extra and return nothing.
     */
    public void displayServerList() {
        NLog.d(KTag, "displayServerList() Called");
        Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
        i.putExtra("id.co.raltatec.android.sdk.requestCode", 3);
        mActivity.startActivityForResult(i, 3);

    }

    public void displayUserProfile() {
        NLog.d(KTag, "displayUserProfile() Called");
        Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
        i.putExtra("id.co.raltatec.android.sdk.requestCode", 12);
        mActivity.startActivity(i);
    }

    public void displayContactSupport() {
        NLog.d(KTag, "displayContactSupport() Called");
        Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
        i.putExtra("id.co.raltatec.android.sdk.requestCode", 16);
        mActivity.startActivity(i);
    }

    public void displayTopupHistory() {
        NLog.d(KTag, "displayTopupHistory() Called");
        Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
        i.putExtra("id.co.raltatec.android.sdk.requestCode", 24);
        mActivity.startActivity(i);
    }

    /**
     * Logs out without asking. Stored user data is cleared first, then the account manager logs
     * out, then analytics attributes are cleared.
     */
    public void silentLogout() {
        NLog.d(KTag, "silentLogout() Called");
        SharedPreferencesManager pref = SharedPreferencesManager.getInstance(mActivity);
        pref.clearUserData();

        AccountManager am = AccountManager.getInstance(mActivity, null);
        am.doLogout(mActivity);

        events().onLogout();
    }

    public SGameServer getLastServerInfo() {
        NLog.d(KTag, "getLastServerInfo() Called");
        return SharedPreferencesManager.getInstance(mActivity).loadLastServer();
    }

    /**
     * Stores a server record built from aServerId with fixed placeholder values, plus the
     * character details. When a token is known it posts the selection and ignores the response. It
     * then logs a game start, whose attribute refresh picks up the values just saved.
     */
    public void setServerInfo(long aServerId, String aCharId, String aCharName, long aLevel, long aVipServer) {
        NLog.d(KTag, "setServerInfo(aServerId=" + aServerId + ", aCharId=" + aCharId + ", aCharName=" + aCharName
                + ", aLevel=" + aLevel + ", aVipServer=" + aVipServer + ") called");
        SharedPreferencesManager pref = SharedPreferencesManager.getInstance(mActivity);
            SGameServer gs = new SGameServer(-2L ,aServerId, -1,"",false,"localhost", -1);
            pref.saveLastServer(gs);
            pref.saveLastChar(aCharId, aCharName, aLevel, aVipServer);
            if (mToken != null) {
                // Uses the token loaded at the last init, not the value currently in preferences.
                MgSdkOkHttp3RequestFactory.getInstance(mActivity).postServerSelectionRequestPckg(aServerId, aCharId, aCharName, aLevel, mToken,
                        new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatusCode, byte[] aResponse) {

                            }
                        });
            }

            events().onGameStart();
    }

    /**
     * Shows a confirmation dialog. Only confirming runs silentLogout. The listener may be null,
     * and then nothing is reported.
     */
    public void logout(final ILogoutListener aLogoutListener) {
        NLog.d(KTag, "logout(aLogoutListener) Called");

        String message = mActivity.getString(SdkUtils.msgLogoutConfirm);

        final ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(mActivity, message);
        confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
            @Override
            public void onOK() {
                silentLogout();

                if (aLogoutListener != null) {
                    aLogoutListener.onLogoutResult(true);
                }
            }

            @Override
            public void onCancel() {
                if (aLogoutListener != null) {
                    aLogoutListener.onLogoutResult(false);
                }
            }
        });
        confirmDialog.showDialog(mActivity.getFragmentManager());

    }

    /**
     * Default flags 11 and not full screen.
     */
    public void switchAccount() {
        NLog.d(KTag, "switchAccount() called");
        int loginFlags = 11;
        switchAccount(loginFlags, false);
    }

    /**
     * Before init finishes, the switch is held as code 4. Otherwise the user must confirm, and
     * then silentLogout clears the session before the login screen opens under result code 4.
     */
    public void switchAccount(final int aLoginFlags, final boolean aIsFullScreen) {
        NLog.d(KTag, "switchAccount(aLoginFlags=" + aLoginFlags + ", aIsFullScreen=" + aIsFullScreen + ") called");

        if (isInitFinished == false) {
            mWaitingLoginFlags = aLoginFlags;
            mWaitingRequestCode = 4;
            mWaitingIsFullScreen = aIsFullScreen;
        } else {
            String message = mActivity.getString(SdkUtils.mgReloginConfirm) ;
            final ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(mActivity, message);
            confirmDialog.setConfirmDialogFragmentClickListener(new ConfirmDialogFragment.ConfirmDialogFragmentClickListener() {
                @Override
                public void onOK() {
                    silentLogout();
                    // Runs after silentLogout, so the login screen opens with no stored user.
                    login(4, aLoginFlags, aIsFullScreen);
                }

                @Override
                public void onCancel() {
                }
            });
            confirmDialog.showDialog(mActivity.getFragmentManager());
        }
    }

    /**
     * Every purchase overload ends in openTopupView. Missing SKU, extra parameter and description
     * are passed as null, and a missing point amount as 0, which keeps those extras out of the
     * intent.
     */
    public void purchase(int aPlayerLevel) {
        NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ") called");
        openTopupView(aPlayerLevel, null, 0, null, null);
    }

    public void purchase(int aPlayerLevel, String aOtherParam) {
        NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aOtherParam=" + aOtherParam + ") called");
        openTopupView(aPlayerLevel, null, 0, aOtherParam, null);
    }

    public void purchase(int aPlayerLevel, String aOtherParam, String aDescription) {
        NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aOtherParam=" + aOtherParam
                + ", aDescription=" + aDescription + ") called");
        openTopupView(aPlayerLevel, null, 0, aOtherParam, aDescription);
    }

    public void purchase(int aPlayerLevel, String aSku, int aPointAmount) {
        NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku
                + ", aPointAmount=" + aPointAmount + ") called");
        openTopupView(aPlayerLevel, aSku, aPointAmount, null, null);
    }

    public void purchase(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam) {
        NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku
                + ", aPointAmount=" + aPointAmount + ", aOtherParam=" + aOtherParam + ") called");
        openTopupView(aPlayerLevel, aSku, aPointAmount, aOtherParam, null);
    }

    public void purchase(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam, String aDescription) {
        NLog.d(KTag, "purchase(aPlayerLevel=" + aPlayerLevel + ", aSku=" + aSku
                + ", aPointAmount=" + aPointAmount + ", aOtherParam=" + aOtherParam
                + ", aDescription=" + aDescription + ") called");
        openTopupView(aPlayerLevel, aSku, aPointAmount, aOtherParam, aDescription);
    }

    /**
     * Builds the payment-channel mask. With Google Wallet enabled, prepaid is added only when the
     * configured level is 0 or more and the player has reached it. Example with threshold 10:
     * level 5 gives 1, level 12 gives 3. With the wallet disabled the mask is always 2.
     */
    private void openTopupView(int aPlayerLevel, String aSku, int aPointAmount, String aOtherParam, String aDescription) {
        int channelAllowed = 1;
        int levelToOpen = ManifestData.getTopupChannelLevel(mActivity);
        // The & operator on booleans evaluates both operands, so Play services availability is
        // queried even when the manifest flag is false.
        boolean enableGoogleWallet = ManifestData.getEnableGoogleWallet(mActivity) & (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS);

        if (enableGoogleWallet == true) {
            if (levelToOpen < 0) {
                channelAllowed = 0;
            } else if (aPlayerLevel < levelToOpen) {
                channelAllowed = 0;
            }
        }

        // Bit 1: Google Wallet, bit 2: prepaid
        int paymentChannels = 0;
        // The wallet bit depends only on the manifest flag and Play services, not on the player
        // level.
        if (enableGoogleWallet == true) {
            paymentChannels |= 1;
        }
        if (channelAllowed != 0) {
            paymentChannels |= 2;
        }

        Intent topupIntent = new Intent(mActivity, RaltatecTopupActivity.class);
        topupIntent.putExtra("id.co.raltatec.android.sdk.paymentchannels", paymentChannels);
        // Optional extras are added only when they carry a value: a non-null SKU, a positive point
        // amount, a non-null extra parameter, a positive level and a non-empty description.
        if (aSku != null) {
            topupIntent.putExtra("id.co.raltatec.android.sdk.topup.sku", aSku);
        }
        if (aPointAmount > 0) {
            topupIntent.putExtra("id.co.raltatec.android.sdk.topup.pointAmount", aPointAmount);
        }
        if (aOtherParam != null) {
            topupIntent.putExtra("id.co.raltatec.android.sdk.topup.otherParam", aOtherParam);
        }
        if (aPlayerLevel > 0) {
            topupIntent.putExtra("id.co.raltatec.android.sdk.topup.characterLevel", aPlayerLevel);
        }
        if (aDescription != null && !aDescription.isEmpty()) {
            topupIntent.putExtra("id.co.raltatec.android.sdk.topup.description", aDescription);
        }
        // The top-up result comes back to the host under request code 13.
        mActivity.startActivityForResult(topupIntent, 13);
    }

    /**
     * True only when a username is stored and the temporary-guest flag is set, so it is false
     * after logout clears the stored name.
     */
    public boolean isGuestAccount() {
        NLog.d(KTag, "isGuestAccount() called");

        SharedPreferencesManager mngr = SharedPreferencesManager.getInstance(mActivity);

        final String username = mngr.loadLastUsername();
        boolean bIsGuest = mngr.loadIsTemporaryGuest();

        return username != null && bIsGuest;
    }

    /**
     * Returns true only when it opened the verification screen, which runs in update-credentials
     * mode under aRequestCode. Returns false for a verified account or when no user is stored.
     */
    private boolean verifyGuestAccount(int aRequestCode) {
        NLog.d(KTag, "verifyGuestAccount(requestCode=" + aRequestCode + ") called");

        SharedPreferencesManager mngr = SharedPreferencesManager.getInstance(mActivity);
        boolean result = true;

        final String username = mngr.loadLastUsername();
        boolean bIsGuest = mngr.loadIsTemporaryGuest();

        if (username != null) {
            if (bIsGuest) {
                NLog.d(KTag, String.format("The user account %s is a guest account, will verify.", username));
                Intent i = new Intent(mActivity, RaltatecWelcomeActivity.class);
                i.putExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode", true);
                i.putExtra("id.co.raltatec.android.sdk.requestCode", aRequestCode);
                mActivity.startActivityForResult(i, aRequestCode);
            } else {
                NLog.d(KTag, String.format("The user account %s is already verified.", username));
                result = false;
            }
        } else {
            NLog.d(KTag, "The user is not logged in, exiting account verification.");
            result = false;
        }

        return result;
    }

    public boolean verifyGuestAccount() {
        NLog.d(KTag, "verifyGuestAccount() called");
        // The public form uses request code 5, so the host sees the verification result under 5.
        return verifyGuestAccount(5);
    }

    /**
     * Fixed values, reported to analytics by setLoggerDeviceTracking alongside the version name.
     */
    public int getVersionCode() {
        NLog.d(KTag, "getVersionCode() called");
        return 95;
    }

    public String getVersionName() {
        NLog.d(KTag, "getVersionName() called");
        return "2.10.8";
    }

    public void openRatingDialog() {
        NLog.d(KTag, "openRatingDialog() called");
        // Default level 1, which passes the level check only when the configured opening level is
        // 1 or less.
        openRatingDialog(1);
    }

    /**
     * Shows the dialog only when no rating is recorded, the level has reached the manifest
     * threshold and the login counter has reached its threshold. Example with thresholds 3 and 5:
     * level 4 with 5 logins shows it, while level 4 with 4 logins does not.
     */
    public void openRatingDialog(final int level) {
        NLog.d(KTag, "openRatingDialog(aLevel=" + level + ") Called");

        final SharedPreferencesManager mngr = SharedPreferencesManager.getInstance(mActivity);

        final boolean hasGivenRating = mngr.hasGivenRating();
        final int loginCounter = mngr.loadLoginRatingCounter();
        final int levelToOpen = ManifestData.getOpenRatingLevel(mActivity);
        final int loginToOpen = ManifestData.getOpenRatingLogin(mActivity);
        final int minRating = ManifestData.getMinimumRatingForGoogle(mActivity);

        NLog.d(KTag, "level: " + level + "\n minRating: " + minRating + "\n hasGivenRating: " + hasGivenRating +
                "\n loginCounter: " + loginCounter + "\n levelToOpen: " + levelToOpen + "\n loginToOpen: " + loginToOpen);

        if (hasGivenRating == false) {
            if (levelToOpen <= level) {
                if (loginToOpen <= loginCounter) {

                    RatingDialogFragment rdf = RatingDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.msgRatingMessage));
                    rdf.setRatingDialogFragmentListener(new RatingDialogFragment.RatingDialogFragmentListener() {
                        @Override
                        public void onSubmit(float rating) {
                            // Every submitted rating is saved. The store opens only when the
                            // rating is at least the manifest minimum, for example 4.5 against a
                            // minimum of 4. A 3.5 skips the store but still shows the closing
                            // message with the support address.
                            mngr.saveRating(rating);

                            if (rating >= minRating) {
                                // Open in Google Play Store
                                String appPackageName = mActivity.getPackageName();
                                try {
                                    // The market scheme opens the Play Store app. If no app
                                    // handles it, ActivityNotFoundException triggers the web URL
                                    // instead.
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }

                            String emailAddress = ManifestData.getPlatform(mActivity).getSupportEmailAddress();
                            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgRatingMessageFinish) + emailAddress, false);

                        }

                        @Override
                        public void onCancel() {
                            // Cancelling resets the login counter, but the rated flag was already
                            // saved when the dialog was shown.
                            mngr.saveLoginRatingCounter(0);
                        }
                    });
                    rdf.showDialog(mActivity.getFragmentManager());

                    // Saved as soon as the dialog is shown, so later calls return early even if
                    // the user cancels or never submits.
                    mngr.saveHasGiveRating();
                }
            }
        }

    }

    /**
     * Opens the store page with no dialog, under result code 21, and marks the app as rated
     * straight away.
     */
    public void silentRateApps() {
        NLog.d(KTag, "silentRateApps() called");

        String appPackageName = mActivity.getPackageName();
        try {
            mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), 21);
        } catch (android.content.ActivityNotFoundException anfe) {
            mActivity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)), 21);
        }

        SharedPreferencesManager.getInstance(mActivity).saveHasGiveRating();
    }

    public void openAbout() {
        NLog.d(KTag, "openAbout() called");

        AboutDialogFragment aboutDialog = AboutDialogFragment.newInstance(mActivity, mActivity.getString(SdkUtils.msgRatingMessage));
        aboutDialog.showDialog(mActivity.getFragmentManager());

    }

    public void displayUserCenter() {
        displayUserCenter(null);
    }

    /**
     * Login is checked against the token in preferences, not mToken, and a null or empty token
     * only logs an error. aCharId may be null and is passed along as is.
     */
    public void displayUserCenter(String aCharId) {
        NLog.d(KTag, "displayUserCenter(aCharId) called");

        /* Must ensure the member is logged in, whether guest or not */
        String mgToken = SharedPreferencesManager.getInstance(mActivity).loadMgToken();

        if ((mgToken != null) && (!mgToken.isEmpty())) {
            Intent i = new Intent(mActivity, RaltatecUserCenterActivity.class);
            i.putExtra("id.co.raltatec.android.sdk.requestCode", 29);
            i.putExtra("id.co.raltatec.android.sdk.usercenter.characterId", aCharId);
            mActivity.startActivity(i);
        } else {
            NLog.e(KTag, "User not logged in");
        }
    }

    /**
     * Passing gpgsListener lets sign-in results with code 9002 go on to open the achievements
     * screen.
     */
    public void loginGPGS() {
        NLog.d(KTag, "loginGPGS() called");
        GooglePlayGameServicesExecutor executor = GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener);
        executor.signIn();
    }

    /**
     * Ignores aError and aMessage. Only sign-ins reported with request code 9002 open the
     * achievements screen, and sign-outs are ignored.
     */
    private MGooglePlayGameServicesExecutorListener gpgsListener = new MGooglePlayGameServicesExecutorListener() {

        @Override
        public void onSignedIn(TError aError, int aRequestCode, String aMessage) {
            if (aRequestCode == 9002) {
                openGPGSAchievements();
            }
        }

        @Override
        public void onSignedOut(TError aError) {
        }
    };

    public void openGPGSAchievements() {
        NLog.d(KTag, "openGPGSAchievements() called");
        GooglePlayGameServicesExecutor executor = GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener);
            executor.displayAchievements();
    }

    /**
     * Uses the executor without passing a listener, so no callback here follows the unlock.
     */
    public void unlockAchievement(String aAchievementId) {
        NLog.d(KTag, "unlockAchievement(aAchievementId=" + aAchievementId + ") called");
        NLog.d(KTag, "unlock Achievement: " + aAchievementId);
        GooglePlayGameServicesExecutor.getInstance(mActivity).unlockAchievement(aAchievementId);
    }

    public void unlockIncrementalAchievement(String aAchievementId, int aValue) {
        NLog.d(KTag, "unlockIncrementalAchievement(aAchievementId=" + aAchievementId + ", aValue=" + aValue + ") called");
        GooglePlayGameServicesExecutor.getInstance(mActivity).unlockIncrementalAchievement(aAchievementId, aValue);
    }

    /**
     * Opens the first leaderboard in the configured list. Nothing happens when the list is missing
     * or empty.
     */
    public void openGPGSLeaderboards() {
        NLog.d(KTag, "openGPGSLeaderboards() called");

        SLeaderboardList leaderboardList = SdkUtils.getLeaderboards(mActivity, SdkUtils.mgGpgsLeaderboard);

        if (leaderboardList != null && leaderboardList.getLeaderboards() != null && leaderboardList.getLeaderboards().size() > 0) {
            SLeaderboard leaderboard = leaderboardList.getLeaderboards().get(0);

            NLog.d(KTag, " leaderboard: " + leaderboard.getLeaderboardId());
            GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).displayLeaderboards(leaderboard.getLeaderboardId());
        }
    }

    public void openGPGSLeaderboards(String aLeaderboardId) {
        NLog.d(KTag, "openGPGSLeaderboards(aLeaderboardId=" + aLeaderboardId + ") called");
        GooglePlayGameServicesExecutor.getInstance(mActivity, gpgsListener).displayLeaderboards(aLeaderboardId);
    }

    public void setLeaderboard(String aLeaderboardId, int aScore) {
        NLog.d(KTag, "openGPGSLeaderboards(aLeaderboardId=" + aLeaderboardId + ", aScore=" + aScore + ") called");
        GooglePlayGameServicesExecutor.getInstance(mActivity).setLeaderboard(aLeaderboardId, aScore);
    }

    /**
     * The navigation event is logged once the cash-out dialog has been requested, whatever the
     * user then does.
     */
    public void openCashOut(Activity aActivity, CashOutManager.CashOutListener aListener) {
        NLog.d(KTag, "openCashOut(aActivity, aListener) Called");
        final CashOutManager manager = CashOutManager.getInstance(aActivity);
        manager.openCashOutDialog(aActivity, aListener);

        events().onNavigate("Cash Out");
    }

    /**
     * Long.toString never returns null or an empty string, even for -1, so only the stored token
     * decides whether the invite opens.
     */
    public void openAppInvites(Activity aActivity, String aCharId, AppInviteListener aListener) {
        NLog.d(KTag, "openAppInvite(aActivity, aCharId=" + aCharId + ", aAppInviteListener) Called");

        SharedPreferencesManager pref = SharedPreferencesManager.getInstance(aActivity);
        final String mgToken = pref.loadMgToken();
        final String serverId = Long.toString(pref.loadLastServerId());

        NLog.d(KTag, "serverId: " + serverId);

        if ((mgToken != null) && !(mgToken.isEmpty()) &&
                (serverId != null) && !(serverId.isEmpty()) ) {

            AppInviteManager.getInstance(mActivity).doAppinvite(aCharId, aListener);
        } else {
            NLog.e(KTag, "User not logged in");
        }
    }

    /**
     * Besides the token, a non-empty stored promotion code is required. Every failure logs the
     * same not-logged-in message.
     */
    public void checkAppInvites(Activity aActivity, String aCharId) {
        NLog.d(KTag, "checkAppInvites(aActivity, aCharId=" + aCharId + ") called");
        SharedPreferencesManager pref = SharedPreferencesManager.getInstance(aActivity);
        final String mgToken = pref.loadMgToken();
        final String serverId = Long.toString(pref.loadLastServerId());

        NLog.d(KTag, "serverId: " + serverId);

        if ((mgToken != null) && !(mgToken.isEmpty()) &&
                (serverId != null) && !(serverId.isEmpty()) &&
                (!pref.loadAppInvitePromotionCode().isEmpty())) {

            AppInviteManager.getInstance(aActivity).doRegisterAppInviteEvent(aCharId);
        } else {
            NLog.e(KTag, "User not logged in");
        }
    }

    /**
     * The stats are first recorded through Events, where null is ignored, and then passed to
     * aListener, which must accept null. The getInstance call makes aActivity the SDK's current
     * Activity.
     */
    public void getPlayerStats(final Activity aActivity, final PlayerStatsCallback aListener) {
        NLog.d(KTag, "getPlayerStats(aActivity, aPlayerStatsCallback) called");
        GooglePlayGameServicesExecutor.getInstance(aActivity).checkPlayerStats(new GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback() {
            @Override
            public void onResult(MgPlayerStats stats) {
                RaltatecAndroidSdk.getInstance(aActivity).events().onGooglePlayGamesLoggedIn(stats);
                aListener.onResult(stats);
            }
        });
    }

    /**
     * Requires read access to external storage, then names the file from the current time in a
     * 12-hour hour format. It copies the window's root view into a bitmap, writes it as a JPEG at
     * quality 100 in the external storage root, and opens a share chooser. Any Throwable is only
     * logged.
     */
    public void takeScreenshot(Activity aActivity){
        NLog.d(KTag, "takeScreenshot(aActivity) called");
        if( SdkUtils.isPermissionGranted(aActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Date now = new Date();
            String picFilePath = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss").format(now) + ".jpg";

            try {
                // create bitmap screen capture
                String path = Environment.getExternalStorageDirectory().toString() + "/" + picFilePath;
                NLog.d(KTag, "path=" + path);

                View screenshotView = aActivity.getWindow().getDecorView().getRootView();
                screenshotView.setDrawingCacheEnabled(true);
                // The cache is copied into a new Bitmap before caching is turned off, because
                // disabling the drawing cache destroys the cached bitmap.
                Bitmap bitmap = Bitmap.createBitmap(screenshotView.getDrawingCache());
                screenshotView.setDrawingCacheEnabled(false);

                File imageFile = new File(path);

                FileOutputStream outputStream = new FileOutputStream(imageFile);
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
                outputStream.close();
                // The copy is recycled after compressing, since from then on only the file on disk
                // is used for sharing.
                bitmap.recycle();

                shareScreenshot(aActivity, imageFile);

            } catch (Throwable e) {
                NLog.e(KTag, e.getMessage());
            }
        } else {
            NLog.e(KTag, "Write storage permission is needed!");
        }
    }

    public void openScreenshot(Activity aActivity, File aImageFile) {
        NLog.d(KTag, "openScreenshot(aActivity, aImageFile) called");
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(aImageFile);
        intent.setDataAndType(uri, "image/*");
        aActivity.startActivity(intent);
    }

    public void shareScreenshot(Activity aActivity, File aImageFile) {
        NLog.d(KTag, "shareScreenshot(aActivity, aImageFile) called");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/jpeg");
        // The JPEG goes to the chooser as a file URI in EXTRA_STREAM.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(aImageFile));
        aActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    public void notifyReward(final Activity aActivity, String aCharId, String aRewardType) {
        NLog.d(KTag, "notifyReward(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ") called");
        // Same as the four-argument form with an empty parameter string.
        notifyReward(aActivity, aCharId, aRewardType, "");
    }

    public void notifyReward(final Activity aActivity, String aCharId, String aRewardType, String aParams) {
        NLog.d(KTag, "notifyReward(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ", aParams=" + aParams + ") called");
        RewardManager.getInstance(aActivity).doNotifyReward(aCharId, aRewardType, aParams, new RewardManagerListener() {
            @Override
            public void onFinished(TError aError, String aMessage) {

                // A status dialog appears only on success with a non-empty message, so errors and
                // empty messages pass without feedback.
                if( aError == TError.KErrNone && aMessage != null && !aMessage.isEmpty()) {
                    SdkUtils.showStatusDialog(aActivity, aMessage, false);
                }
            }
        });
    }

    public void checkReward(Activity aActivity, String aCharId, String aRewardType, NotifyRewardListener aListener) {
        NLog.d(KTag, "checkReward(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ", aListener) called");
        // The result goes straight to aListener, with nothing added here.
        RewardManager.getInstance(aActivity).doCheckRewardAvailable(aCharId, aRewardType, aListener);
    }

    public void notifyRewardSuccess(Activity aActivity, String aCharId, String aRewardType, String aRewardId) {
        NLog.d(KTag, "notifyRewardSuccess(aActivity, aCharId=" + aCharId + ", aRewardType=" + aRewardType + ", aRewardId=" + aRewardId +") called");
        RewardManager.getInstance(aActivity).doNotifyRewardSuccess(aCharId, aRewardType, aRewardId);
    }

    public void showAdVideo(Activity aActivity, RewardManagerAdVideoListener aAdVideoListener) {
        NLog.d(KTag, "showAdVideo(aActivity, aAdVideoListener) called");
        RewardManager.getInstance(aActivity).showAd(aActivity, aAdVideoListener);
    }

    /**
     * The host must forward every activity result here. All three managers receive each result,
     * and each decides by the request code.
     */
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        NLog.d(KTag, "onActivityResult(aRequestCode, aResultCode, aIntent) called");
        GooglePlayGameServicesExecutor.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);
        CashOutManager.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);
        AppInviteManager.getInstance(mActivity).onActivityResult(aRequestCode, aResultCode, aIntent);
    }

    /**
     * A null listener skips the check entirely, since the answer is delivered only through the
     * listener.
     */
    public void isAuthenticationValid(AuthValidationListener aListener) {
        NLog.d(KTag, "isAuthenticationValid(aListener) called");
        if (aListener != null) {
            AccountManager.getInstance(mActivity, null).isAuthenticationValid(aListener);
        }
    }

    /**
     * Every path returns true, including a null array or nothing missing. It gathers the
     * permissions not yet granted and notes whether any should show a rationale. The first call in
     * the process requests them under code 28. Later calls show an explanation then request again
     * when a rationale applies, and otherwise offer the app details screen.
     */
    public boolean askPermission(Activity aActivity, String[] aPermissions, String aMessage) {
        NLog.d(KTag, "askPermission() Called");

        if (aPermissions != null) {

            boolean markForever = false;
            final ArrayList<String> permissionList = new ArrayList<>();
            for (String permission : aPermissions) {
                if( !SdkUtils.isPermissionGranted(aActivity, permission) ) {
                    permissionList.add(permission);

                    // markForever becomes true when any missing permission should show a
                    // rationale, meaning the user denied it before but may still be asked.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(aActivity, permission)) {
                        NLog.d(KTag, "permission: " + permission + ", rationale = true");
                        markForever = true;
                    } else {
                        NLog.d(KTag, "permission: " + permission + ", rationale = false");
                    }

                }
            }

            if( permissionList.size() > 0) {

                // First request goes straight to the system dialog
                if( hasAskedBefore == false ) {
                    // Set before the request, so the next call after a denial reaches the
                    // explanation or settings branch.
                    hasAskedBefore = true;
                    checkPermissions(aActivity, permissionList, 28);

                    return true;
                }

                // hasAskedBefore is always true here, so only markForever decides this branch.
                if( hasAskedBefore && markForever == true) {

                    StatusDialogFragment statusDialog = StatusDialogFragment.newInstance(aActivity, aMessage, false);
                    statusDialog.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
                                                                          @Override
                                                                          public void onOK() {
                                                                              NLog.d(KTag, "askPermission's OK Called");
                                                                              // Requests the same missing permissions again under
                                                                              // code 28 after the user reads aMessage.
                                                                              checkPermissions(aActivity, permissionList, 28);
                                                                          }

                                                                      }
                    );
                    statusDialog.showDialog(aActivity.getFragmentManager());

                    return true;
                }

                // Permission denied permanently: direct the user to the app details screen
                if (markForever == false) {
                    // Reached when no missing permission asks for a rationale, so requesting again
                    // would not show a system dialog. The OK button leads to settings instead.
                    StatusDialogFragment statusDialog2 = StatusDialogFragment.newInstance(aActivity, aMessage, false, false);
                    statusDialog2.setStatusDialogFragmentClickListener(new StatusDialogFragment.StatusDialogFragmentClickListener() {
                                                                           @Override
                                                                           public void onOK() {
                                                                               // Checks again at tap time and opens app details at
                                                                               // most once, and only if some permission is still
                                                                               // missing.
                                                                               for (String permission : permissionList) {
                                                                                   if (!SdkUtils.isPermissionGranted(aActivity, permission)) {
                                                                                       NLog.d(KTag, "permission: " + permission + " hasn't been granted. Open app info");
                                                                                       SdkUtils.openApplicationDetails(mActivity, 28);

                                                                                       break;
                                                                                   }
                                                                               }
                                                                           }
                                                                       }
                    );
                    statusDialog2.showDialog(aActivity.getFragmentManager());

                    return true;
                }
            }

        }

        return true;
    }

}

/*
 * Holds an ordered group of analytics channels and forwards each call to every one of them in
 * turn. The channels are added once through addChannel. After that, the game calls activate and
 * deactivate around its time in the foreground and sets user and device attributes, which end up
 * in the shared analytics preferences. Most log* helpers build a params Bundle and pass it through
 * the two private log methods, which pick a channel overload by whether there are items and a
 * value. The lifecycle hooks only write debug output.
 */
package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import id.co.raltatec.android.common.NLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fans every analytics call out to the channels EventLoggerFactory built. Each log* method names
 * its event with TEvent and its params with TEventParam keys; the channels map them to their own
 * names.
 */
public class EventLogger {

	private static final String KTag = "EventLogger";

	/**
	 * Application context taken in the constructor, so a logger kept for the whole run holds no
	 * Activity. Only clearUserAttributes uses it; every other method uses the context it is
	 * passed.
	 */
	private final Context mContext;

	/**
	 * Channels by their flag, in the order they were added.
	 */
	private final Map<Integer, BaseChannel> mChannels = new LinkedHashMap<Integer, BaseChannel>();

	private boolean mUseDefaultCategoryName = false;

	/**
	 * Wall-clock milliseconds of the latest activate. 0 means activate was never called, and
	 * deactivate then reports 0 seconds. deactivate does not clear it.
	 */
	private long mActivateTime = 0;

	EventLogger(Context aContext) {
		mContext = aContext.getApplicationContext();
	}

	void addChannel(int aFlag, BaseChannel aChannel) {
		// Putting a flag that is already present replaces its channel but keeps the position it
		// first had in the iteration order.
		mChannels.put(aFlag, aChannel);
	}

	/**
	 * Returns the channel built for the flag, or null.
	 */
	public BaseChannel getChannel(int aFlag) {
		// The lookup uses the exact key given to addChannel, so a mask with several bits set finds
		// nothing and returns null.
		return mChannels.get(aFlag);
	}

	/**
	 * Kept for channels that group events under a category name; none of the channels built here
	 * uses categories.
	 */
	public void setUseDefaultCategoryName(boolean aUse) {
		mUseDefaultCategoryName = aUse;
		NLog.d(KTag, "setUseDefaultCategoryName: " + mUseDefaultCategoryName);
	}

	public void setUserAttributes(Context aContext, Bundle aAttributes) {
		// With the BaseChannel default, every channel writes the same Bundle to the one shared
		// preferences store, so the write repeats once per channel. With no channels, nothing is
		// stored.
		for (BaseChannel channel : mChannels.values()) {
			channel.setUserAttribute(aContext, aAttributes);
		}
	}

	public void clearUserAttributes() {
		// Goes straight to the preferences rather than through the channels. It removes only the
		// UserAttributes keys, so the device details set by setAdditionalAttribute stay.
		SharedPreferenceManager.getInstance(mContext).clearUserAttributes();
	}

	/**
	 * Stores the device details the channels send with their uploads. aVersionCode is not
	 * stored: only the version name is read back.
	 */
	public void setAdditionalAttribute(Context aContext, int aVersionCode, String aVersionName, String aAdvId, String aDeviceId, String aCity, String aCountry) {
		NLog.d(KTag, "setAdditionalAttribute - version: " + aVersionName + "(" + aVersionCode + ")");
		SharedPreferenceManager.getInstance(aContext).setAdditionalAttributes(aVersionName, aAdvId, aDeviceId, aCity, aCountry);
	}

	public void setUserGPGSAttributes(Context aContext, float aChurn, float aHighSpender, float aSpendPercentile, float aSpendProbability, float aTotalSpend28) {
		SharedPreferenceManager.getInstance(aContext).setGPGSAttributes(aChurn, aHighSpender, aSpendPercentile, aSpendProbability, aTotalSpend28);
	}

	/**
	 * Channels get 0 on activation and the seconds since the last activation on deactivation.
	 */
	public void activate(Context aContext) {
		// Calling activate again, with no deactivate in between, restarts the measured span from
		// now.
		mActivateTime = System.currentTimeMillis();
		for (BaseChannel channel : mChannels.values()) {
			channel.activate(aContext, 0);
		}
	}

	public void deactivate(Context aContext) {
		// Example: activate at 10 000 ms and deactivate at 25 500 ms gives 15 500 / 1000.0 = 15.5
		// seconds; dividing by 1000.0 keeps the fraction. Because the start time is kept, a second
		// deactivate without a new activate measures from the same start.
		double seconds = mActivateTime == 0 ? 0 : (System.currentTimeMillis() - mActivateTime) / 1000.0;
		for (BaseChannel channel : mChannels.values()) {
			channel.deactivate(aContext, seconds);
		}
	}

	public void flush() {
		for (BaseChannel channel : mChannels.values()) {
			// Channels flush one after another on the caller's thread. An exception from one
			// channel leaves the channels after it unflushed.
			channel.flush();
		}
	}

	// Activity lifecycle: none of the channels built here follows it, so these only log.

	public void onStart(Context aContext) {
		NLog.d(KTag, "onStart");
	}

	public void onStop(Context aContext) {
		NLog.d(KTag, "onStop");
	}

	public void onDestroy(Context aContext) {
		NLog.d(KTag, "onDestroy");
	}

	public void onResume(Context aContext, String aLabel) {
		NLog.d(KTag, "onResume: " + aLabel);
	}

	public void onPause(Context aContext) {
		NLog.d(KTag, "onPause");
	}

	public void onBackPressed(Context aContext) {
		NLog.d(KTag, "onBackPressed");
	}

	public void onSaveInstanceState(Context aContext, Bundle aOutState) {
		NLog.d(KTag, "onSaveInstanceState");
	}

	public void onRestoreInstanceState(Context aContext, Bundle aSavedInstanceState) {
		NLog.d(KTag, "onRestoreInstanceState");
	}

	public void onNewIntent(Context aContext, Intent aIntent) {
		NLog.d(KTag, "onNewIntent: " + aIntent);
	}

	/**
	 * Logged with the push data as params, plus the id and the intent action.
	 */
	public void onPushNotificationOpen(Context aContext, Bundle aPushData, String aId, String aAction) {
		// The copy leaves the caller's Bundle unchanged. Id and action are put after the push
		// data, so they replace any id or action keys it already had.
		Bundle params = new Bundle(aPushData);
		params.putString(TEventParam.KId.toString(), aId);
		params.putString(TEventParam.KAction.toString(), aAction);
		log(aContext, TEvent.KPushNotificationOpen, params, null);
	}

	public void onPushNotificationReceive(Context aContext, String aId, String aAction) {
		log(aContext, TEvent.KPushNotificationReceive, params(TEventParam.KId, aId, TEventParam.KAction, aAction), null);
	}

	public void onPushNotificationIgnore(Context aContext, String aId, String aAction) {
		log(aContext, TEvent.KPushNotificationIgnore, params(TEventParam.KId, aId, TEventParam.KAction, aAction), null);
	}

	public void logConsumeCredits(Context aContext, double aTotalPrice, String aSource, List<Bundle> aItems) {
		// The total price travels as the event value. A non-null items list selects the overload
		// that also carries the items.
		log(aContext, TEvent.KConsumeCredits, aTotalPrice, params(TEventParam.KSource, aSource), aItems);
	}

	public void logCharacterCreation(Context aContext, String aClass, String aName) {
		log(aContext, TEvent.KCharacterCreation, params(TEventParam.KCharacterClass, aClass, TEventParam.KName, aName), null);
	}

	public void logUpdateStart(Context aContext, String aOldVersion, String aNewVersion, String aType) {
		log(aContext, TEvent.KUpdateStart, params(TEventParam.KOldVersion, aOldVersion, TEventParam.KNewVersion, aNewVersion, TEventParam.KType, aType), null);
	}

	public void logUpdateComplete(Context aContext, String aOldVersion, String aNewVersion, String aType) {
		log(aContext, TEvent.KUpdate, params(TEventParam.KOldVersion, aOldVersion, TEventParam.KNewVersion, aNewVersion, TEventParam.KType, aType), null);
	}

	public void logGameStart(Context aContext) {
		for (BaseChannel channel : mChannels.values()) {
			// Calls the overload without params directly, so channels receive no Bundle at all for
			// this event.
			channel.log(aContext, TEvent.KGameStart.toString());
		}
	}

	public void logCompleteTutorial(Context aContext) {
		for (BaseChannel channel : mChannels.values()) {
			channel.log(aContext, TEvent.KCompleteTutorial.toString());
		}
	}

	public void logAchieveLevel(Context aContext, int aLevel) {
		Bundle params = new Bundle();
		params.putInt(TEventParam.KLevel.toString(), aLevel);
		// The level is put as an int here because params() stores only Strings.
		log(aContext, TEvent.KAchieveLevel, params, null);
	}

	public void logUnlockAchievement(Context aContext, String aId, String aName, String aCategory) {
		log(aContext, TEvent.KUnlockAchievement, params(TEventParam.KId, aId, TEventParam.KDescription, aName, TEventParam.KCategory, aCategory), null);
	}

	public void logPurchase(Context aContext, int aAmount, double aPrice, String aCurrency) {
		// The amount is added as an int num_items beside the String currency, and the price
		// becomes the event value.
		Bundle params = params(TEventParam.KCurrency, aCurrency);
		params.putInt(TEventParam.KNumItems.toString(), aAmount);
		log(aContext, TEvent.KPurchase, aPrice, params, null);
	}

	public void logLogin(Context aContext, String aType) {
		log(aContext, TEvent.KLogin, params(TEventParam.KType, aType), null);
	}

	public void logUserSession(Context aContext, long aSeconds) {
		for (BaseChannel channel : mChannels.values()) {
			// There is no long overload, so aSeconds widens to double and reaches the overload
			// that takes a value.
			channel.log(aContext, TEvent.KUserSession.toString(), aSeconds);
		}
	}

	public void logCompleteRegistration(Context aContext, String aType) {
		log(aContext, TEvent.KCompleteRegistration, params(TEventParam.KRegistrationMethod, aType), null);
	}

	public void logCompleteVerification(Context aContext, String aType) {
		log(aContext, TEvent.KCompleteVerification, params(TEventParam.KType, aType), null);
	}

	public void logMissionStart(Context aContext, String aId, String aMissionType) {
		log(aContext, TEvent.KMissionStart, params(TEventParam.KId, aId, TEventParam.KType, aMissionType), null);
	}

	public void logMissionComplete(Context aContext, String aId, String aMissionType, boolean aSuccess, List<Bundle> aItems) {
		Bundle params = params(TEventParam.KId, aId, TEventParam.KType, aMissionType);
		// Success is stored as a boolean, added after params() because that helper stores only
		// Strings.
		params.putBoolean(TEventParam.KSuccess.toString(), aSuccess);
		log(aContext, TEvent.KMissionComplete, params, aItems);
	}

	public void logCashOut(Context aContext, int aChannelId, String aChannelName, double aAmount, String aCurrency, List<Bundle> aItems) {
		Bundle params = params(TEventParam.KChannelName, aChannelName, TEventParam.KCurrency, aCurrency);
		// The channel id is kept as an int; the amount is the event value.
		params.putInt(TEventParam.KChannelId.toString(), aChannelId);
		log(aContext, TEvent.KCashOut, aAmount, params, aItems);
	}

	public void logNavigate(Context aContext, String aScreen) {
		log(aContext, TEvent.KNavigate, params(TEventParam.KScreen, aScreen), null);
	}

	public void logInvite(Context aContext, String aId, String aMedium) {
		log(aContext, TEvent.KInvite, params(TEventParam.KId, aId, TEventParam.KMedium, aMedium), null);
	}

	public void logInvited(Context aContext, String aId, String aMedium) {
		log(aContext, TEvent.KInvited, params(TEventParam.KId, aId, TEventParam.KMedium, aMedium), null);
	}

	public void logPlayerStats(Context aContext, float aAvgSessionLength, float aChurnProbability, int aDaysSinceLastPlayed, float aHighSpenderProbability,
			int aNumPurchases, int aNumSessions, float aSessionPercentile, float aSpendPercentile, float aSpendProbability, float aTotalSpendNext28Days) {
		// Built by hand because every stat is a float or an int. The stats go out as one event
		// with no value.
		Bundle params = new Bundle();
		params.putFloat(TEventParam.KAverageSessionLength.toString(), aAvgSessionLength);
		params.putFloat(TEventParam.KChurnProbability.toString(), aChurnProbability);
		params.putInt(TEventParam.KDaysSinceLastPlayed.toString(), aDaysSinceLastPlayed);
		params.putFloat(TEventParam.KHighSpenderProbability.toString(), aHighSpenderProbability);
		params.putInt(TEventParam.KNumPurchases.toString(), aNumPurchases);
		params.putInt(TEventParam.KNumSessions.toString(), aNumSessions);
		params.putFloat(TEventParam.KSessionPercentile.toString(), aSessionPercentile);
		params.putFloat(TEventParam.KSpendPercentile.toString(), aSpendPercentile);
		params.putFloat(TEventParam.KSpendProbability.toString(), aSpendProbability);
		params.putFloat(TEventParam.KTotalSpendNext28Days.toString(), aTotalSpendNext28Days);
		log(aContext, TEvent.KPlayerStats, params, null);
	}

	/**
	 * A String Bundle from (param, value) pairs.
	 */
	private static Bundle params(Object... aPairs) {
		// Each value must be a String or null, otherwise the cast throws ClassCastException. Keys
		// are turned into their wire names through toString.
		Bundle bundle = new Bundle();
		// Pairs are read two at a time, and the loop stops when no value follows, so an unpaired
		// trailing key is dropped. Example: (KId, "7", KType) gives a Bundle holding only id =
		// "7".
		for (int i = 0; i + 1 < aPairs.length; i += 2) {
			bundle.putString(aPairs[i].toString(), (String) aPairs[i + 1]);
		}
		return bundle;
	}

	private void log(Context aContext, TEvent aEvent, Bundle aParams, List<Bundle> aItems) {
		for (BaseChannel channel : mChannels.values()) {
			// A null items list selects the overload without items. An empty list still goes
			// through the items overload.
			if (aItems == null) channel.log(aContext, aEvent.toString(), aParams);
			else channel.log(aContext, aEvent.toString(), aParams, aItems);
		}
	}

	private void log(Context aContext, TEvent aEvent, double aValue, Bundle aParams, List<Bundle> aItems) {
		for (BaseChannel channel : mChannels.values()) {
			// Same choice as above, for events that also carry a numeric value.
			if (aItems == null) channel.log(aContext, aEvent.toString(), aValue, aParams);
			else channel.log(aContext, aEvent.toString(), aValue, aParams, aItems);
		}
	}
}

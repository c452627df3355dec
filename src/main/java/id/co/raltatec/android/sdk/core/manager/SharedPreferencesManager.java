/*
 * Keeps the SDK's persistent state in one private SharedPreferences file behind a lazily created
 * singleton. The member is written together by saveMember and read back by loadLastMember, where a
 * stored user id of -1 means nobody is logged in. clearUserData removes only the keys in KUserKeys
 * and leaves the rating, install, reward, play-now and pending-purchase keys. The last server and
 * the pending purchases are stored as Gson JSON, and unreadable JSON is logged and read as no
 * value. Writes use apply(), so later reads see them at once.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.STransaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK's stored state (SharedPreferences "mgsdk_prefs"): the logged-in member, last server and
 * character, rating state, install and reward bookkeeping, play-now guest data and pending
 * Google purchases.
 */
public class SharedPreferencesManager {

	private static final String KTag = "MGSDK.SharedPreferencesManager";
	private static final String KPrefsName = "mgsdk_prefs";

	// Member (cleared by clearUserData)
	private static final String KToken = "mg_token";
	private static final String KUserId = "last_user_id";
	private static final String KUsername = "last_username";
	private static final String KFullname = "last_fullname";
	private static final String KEmail = "last_email";
	private static final String KImageUrl = "last_profile_image_url";
	private static final String KIsVip = "is_vip";
	private static final String KRegisterTime = "register_time";
	private static final String KIsRegister = "is_register";
	private static final String KWalletBalance = "wallet_balance";
	private static final String KLoginSource = "login_source";
	private static final String KTemporaryGuest = "temporary_guest";
	private static final String KLastServer = "last_server";
	private static final String KLastCharId = "last_char_id";
	private static final String KLastCharName = "last_char_name";
	private static final String KLastLevel = "last_level";
	private static final String KLastVipServer = "last_vip_server";
	// Kept across logouts
	private static final String KRating = "rating";
	private static final String KHasGivenRating = "has_given_rating";
	private static final String KLoginRatingCounter = "login_rating_counter";
	private static final String KAskedForPermissions = "already_asking_for_permissions";
	private static final String KAppInvitePromotionCode = "app_invite_promotion_code";
	private static final String KAdvertisingId = "advertising_id";
	private static final String KInstallReferrer = "install_referrer";
	private static final String KSentInstallReferrer = "sent_install_referrer";
	private static final String KRewardTypes = "reward_types";
	private static final String KReceivedRewardMembers = "received_reward_members_";
	private static final String KPlayNowToken = "play_now_token";
	private static final String KLoginFromPlayNow = "login_from_play_now";
	private static final String KPendingTransactions = "pending_transactions";

	/**
	 * These are exactly the keys that clearUserData removes, so a new member field must be added
	 * here or it survives logout. KTemporaryGuest is in the list, so the flag set by
	 * savePlayNowIsTemporaryGuest is cleared too, while KPlayNowToken is not.
	 */
	private static final String[] KUserKeys = { KToken, KUserId, KUsername, KFullname, KEmail, KImageUrl, KIsVip,
			KRegisterTime, KIsRegister, KWalletBalance, KLoginSource, KTemporaryGuest, KLastServer, KLastCharId,
			KLastCharName, KLastLevel, KLastVipServer };

	private static SharedPreferencesManager mInstance;

	private final SharedPreferences mPrefs;
	/**
	 * Shared Gson for the server and pending-transaction JSON.
	 */
	private final Gson mGson = new Gson();

	private SharedPreferencesManager(Context aContext) {
		// The application context is kept rather than the caller's, so the singleton does not hold
		// on to an Activity.
		mPrefs = aContext.getApplicationContext().getSharedPreferences(KPrefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Only the first caller's context builds the instance; contexts passed on later calls are
	 * ignored.
	 */
	public static synchronized SharedPreferencesManager getInstance(Context aContext) {
		if (mInstance == null)
			mInstance = new SharedPreferencesManager(aContext);
		return mInstance;
	}

	/**
	 * Null strings are stored as "". After saveMember, loadLastUsername therefore returns a
	 * string, never the null it uses to mean nobody is logged in.
	 */
	private static String nonNull(String aValue) {
		return aValue == null ? "" : aValue;
	}

	// ---- member ----

	/** Stores every field of the logged-in member. */
	public void saveMember(SMember aMember) {
		// One editor and one apply, so all member keys change together. The last server and
		// character are not touched.
		mPrefs.edit()
				.putLong(KUserId, aMember.getId())
				.putString(KUsername, nonNull(aMember.getUsername()))
				.putString(KFullname, nonNull(aMember.getFullname()))
				.putString(KEmail, nonNull(aMember.getEmail()))
				.putString(KToken, nonNull(aMember.getToken()))
				.putString(KImageUrl, nonNull(aMember.getImageUrl()))
				.putBoolean(KIsVip, aMember.isVip())
				.putLong(KRegisterTime, aMember.getRegisterTime())
				.putBoolean(KIsRegister, aMember.getIsRegister())
				.putInt(KWalletBalance, aMember.getWalletBalance())
				.putString(KLoginSource, nonNull(aMember.getLoginSource()))
				.putBoolean(KTemporaryGuest, aMember.isTemporaryGuest())
				.apply();
	}

	/** The stored member, null when nobody is logged in. */
	public SMember loadLastMember() {
		// Login is judged by the user id alone. A missing id or a stored id of -1 gives null, even
		// if other member keys exist.
		if (loadLastUserId() == -1)
			return null;
		// isRegister and the wallet balance have no loaders of their own, so they are read
		// straight from mPrefs with false and 0 as defaults.
		return new SMember(loadLastUserId(), loadLastUsername(), loadLastFullname(), loadMgToken(), loadIsVip(),
				loadRegisterTime(), mPrefs.getBoolean(KIsRegister, false), loadLastEmail(), loadIsTemporaryGuest(),
				loadLoginSource(), mPrefs.getInt(KWalletBalance, 0), loadLastProfileImageUrl());
	}

	/** Forgets the logged-in member, server and character; rating, install and play-now data stay. */
	public void clearUserData() {
		// The removals are batched in one editor, so the member disappears in a single apply.
		SharedPreferences.Editor editor = mPrefs.edit();
		for (String key : KUserKeys)
			editor.remove(key);
		editor.apply();
	}

	public String loadMgToken() {
		// "" means no token; callers test isEmpty() rather than null.
		return mPrefs.getString(KToken, "");
	}

	/** -1 when nobody is logged in. */
	public long loadLastUserId() {
		return mPrefs.getLong(KUserId, -1);
	}

	/** null when nobody is logged in. */
	public String loadLastUsername() {
		return mPrefs.getString(KUsername, null);
	}

	public String loadLastFullname() {
		return mPrefs.getString(KFullname, "");
	}

	public String loadLastEmail() {
		return mPrefs.getString(KEmail, "");
	}

	public String loadLastProfileImageUrl() {
		return mPrefs.getString(KImageUrl, "");
	}

	public Boolean loadIsVip() {
		return mPrefs.getBoolean(KIsVip, false);
	}

	public Long loadRegisterTime() {
		// -1 when no register time is stored.
		return mPrefs.getLong(KRegisterTime, -1);
	}

	/** "", "line", "playnow", "platform", "facebook", "smartlock", ... */
	public String loadLoginSource() {
		return mPrefs.getString(KLoginSource, "");
	}

	public boolean loadIsTemporaryGuest() {
		return mPrefs.getBoolean(KTemporaryGuest, false);
	}

	// ---- server and character ----

	/** Remembers the selected server; null forgets it. */
	public void saveLastServer(SGameServer aServer) {
		// Removing the key makes loadLastServer return null and loadLastServerId return -1.
		if (aServer == null)
			mPrefs.edit().remove(KLastServer).apply();
		else
			mPrefs.edit().putString(KLastServer, mGson.toJson(aServer)).apply();
	}

	/** null when no server is remembered. */
	public SGameServer loadLastServer() {
		String json = mPrefs.getString(KLastServer, null);
		if (json == null)
			return null;
		try {
			// Gson's syntax errors extend JsonParseException, so a corrupted value is logged and
			// treated as no server instead of being thrown.
			return mGson.fromJson(json, SGameServer.class);
		} catch (JsonParseException e) {
			NLog.e(KTag, "Bad stored server: " + json);
			return null;
		}
	}

	/** Server id of the remembered server, -1 when none. */
	public long loadLastServerId() {
		SGameServer server = loadLastServer();
		return server == null ? -1 : server.getServerId();
	}

	public void saveLastChar(String aCharId, String aCharName, long aLevel, long aVipServer) {
		// The level is narrowed to int to match saveLastLevel and loadLastLevel; a long outside
		// the int range wraps.
		mPrefs.edit()
				.putString(KLastCharId, nonNull(aCharId))
				.putString(KLastCharName, nonNull(aCharName))
				.putInt(KLastLevel, (int) aLevel)
				.putLong(KLastVipServer, aVipServer)
				.apply();
	}

	public String loadLastCharId() {
		return mPrefs.getString(KLastCharId, "");
	}

	public void saveLastLevel(int aLevel) {
		mPrefs.edit().putInt(KLastLevel, aLevel).apply();
	}

	/** -1 when unknown. */
	public int loadLastLevel() {
		return mPrefs.getInt(KLastLevel, -1);
	}

	public Long loadLastVipServer() {
		// -1 when no VIP server is stored.
		return mPrefs.getLong(KLastVipServer, -1);
	}

	// ---- rating and permissions ----

	public void saveRating(float aRating) {
		mPrefs.edit().putFloat(KRating, aRating).apply();
	}

	public void saveHasGiveRating() {
		mPrefs.edit().putBoolean(KHasGivenRating, true).apply();
	}

	public boolean hasGivenRating() {
		return mPrefs.getBoolean(KHasGivenRating, false);
	}

	public void saveLoginRatingCounter(int aCounter) {
		mPrefs.edit().putInt(KLoginRatingCounter, aCounter).apply();
	}

	public int loadLoginRatingCounter() {
		// 0 before any login has been counted.
		return mPrefs.getInt(KLoginRatingCounter, 0);
	}

	public void saveAlreadyAskingForPermissions(boolean aAsked) {
		mPrefs.edit().putBoolean(KAskedForPermissions, aAsked).apply();
	}

	// ---- invites, install, advertising ----

	public void saveAppInvitePromotionCode(String aCode) {
		mPrefs.edit().putString(KAppInvitePromotionCode, nonNull(aCode)).apply();
	}

	public String loadAppInvitePromotionCode() {
		return mPrefs.getString(KAppInvitePromotionCode, "");
	}

	public void saveAdvertisingId(String aAdvertisingId) {
		mPrefs.edit().putString(KAdvertisingId, aAdvertisingId).apply();
	}

	/** May be null or "". */
	public String loadAdvertisingId() {
		return mPrefs.getString(KAdvertisingId, null);
	}

	/** The raw (URL-encoded) install referrer query; nothing in this build writes it, so it is null. */
	public String loadInstallReferrer() {
		return mPrefs.getString(KInstallReferrer, null);
	}

	public void saveSentInstallReferrer(boolean aSent) {
		mPrefs.edit().putBoolean(KSentInstallReferrer, aSent).apply();
	}

	public boolean hasSentInstallReferrer() {
		return mPrefs.getBoolean(KSentInstallReferrer, false);
	}

	// ---- rewards ----

	public void saveRewardTypes(String aRewardTypes) {
		mPrefs.edit().putString(KRewardTypes, aRewardTypes).apply();
	}

	/** null when init has not given any. */
	public String loadRewardTypes() {
		return mPrefs.getString(KRewardTypes, null);
	}

	public void saveReceivedRewardMembers(String aRewardType, String aMembers) {
		// Keys are the prefix plus the reward type, so type X is stored under
		// received_reward_members_X, one entry per type.
		mPrefs.edit().putString(KReceivedRewardMembers + aRewardType, aMembers).apply();
	}

	public String loadReceivedRewardMembers(String aRewardType) {
		// "" for a type that was never saved.
		return mPrefs.getString(KReceivedRewardMembers + aRewardType, "");
	}

	// ---- play now (guest) ----

	public void saveIsLoginFromPlayNow(boolean aFromPlayNow) {
		mPrefs.edit().putBoolean(KLoginFromPlayNow, aFromPlayNow).apply();
	}

	public boolean loadIsLoginFromPlayNow() {
		return mPrefs.getBoolean(KLoginFromPlayNow, false);
	}

	public void savePlayNowToken(String aToken) {
		mPrefs.edit().putString(KPlayNowToken, aToken).apply();
	}

	public String loadPlayNowToken() {
		return mPrefs.getString(KPlayNowToken, "");
	}

	/** Sets the temporary-guest flag read by loadIsTemporaryGuest(). */
	public void savePlayNowIsTemporaryGuest(boolean aTemporaryGuest) {
		// Writes the same key as saveMember's temporary-guest flag, so the later of the two writes
		// wins, and clearUserData clears it.
		mPrefs.edit().putBoolean(KTemporaryGuest, aTemporaryGuest).apply();
	}

	// ---- pending Google purchases ----

	public List<STransaction> loadPendingTransactions() {
		// Each call decodes a new list from the JSON, so callers may change the returned list.
		// Changes are stored only through savePendingTransactions.
		String json = mPrefs.getString(KPendingTransactions, null);
		if (json != null) {
			try {
				List<STransaction> list = mGson.fromJson(json, new TypeToken<List<STransaction>>() {}.getType());
				// A stored JSON null decodes to null, which falls through to an empty list, as a
				// missing or unreadable value does.
				if (list != null)
					return list;
			} catch (JsonParseException e) {
				NLog.e(KTag, "Bad stored transactions: " + json);
			}
		}
		return new ArrayList<STransaction>();
	}

	private void savePendingTransactions(List<STransaction> aList) {
		mPrefs.edit().putString(KPendingTransactions, mGson.toJson(aList)).apply();
	}

	/** Stores aTransaction, replacing a pending one for the same SKU. */
	public void savePendingTransaction(STransaction aTransaction) {
		// Example: with pending [A sku1, B sku2], saving C sku1 removes A and appends C, giving
		// [B, C].
		List<STransaction> list = loadPendingTransactions();
		removeSku(list, aTransaction.getSku());
		list.add(aTransaction);
		savePendingTransactions(list);
	}

	public void removePendingTransactionFromSku(String aSku) {
		List<STransaction> list = loadPendingTransactions();
		// Writes only when something was removed, so an unknown SKU causes no write.
		if (removeSku(list, aSku))
			savePendingTransactions(list);
	}

	/** The pending transaction for aSku, or null. */
	public STransaction getTransactionFromSku(String aSku) {
		for (STransaction t : loadPendingTransactions()) {
			// Returns the first match; a transaction with a null SKU never matches.
			if (t.getSku() != null && t.getSku().equals(aSku))
				return t;
		}
		return null;
	}

	/**
	 * Removes every entry with an equal SKU, not just the first. A null aSku matches nothing
	 * because equals(null) is false.
	 */
	private static boolean removeSku(List<STransaction> aList, String aSku) {
		boolean removed = false;
		for (Iterator<STransaction> it = aList.iterator(); it.hasNext(); ) {
			STransaction t = it.next();
			if (t.getSku() != null && t.getSku().equals(aSku)) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}
}

package id.co.raltatec.android.analytics;

/**
 * The analytics parameter vocabulary. toString() is the Bundle key EventLogger puts in the event
 * params (and the key of the item Bundles: id, name, qty).
 */
public enum TEventParam {
	KCurrency("currency"),
	KRegistrationMethod("registration_method"),
	KType("type"),
	KId("id"),
	KName("name"),
	KQuantity("qty"),
	KDescription("description"),
	KCategory("category"),
	KSearchString("search_string"),
	KSuccess("success"),
	KMaxRating("max_rating"),
	KPaymentInfoAvailable("payment_info_available"),
	KNumItems("num_items"),
	KPrice("price"),
	KLevel("level"),
	KValue("value"),
	KSource("source"),
	KCharacterClass("character_class"),
	KOldVersion("old_version"),
	KNewVersion("new_version"),
	KScreen("screen"),
	KMedium("medium"),
	KChannelId("channel_id"),
	KChannelName("channel_name"),
	KAction("action"),
	KAverageSessionLength("avg_session_length"),
	KChurnProbability("churn_probability"),
	KDaysSinceLastPlayed("days_since_last_played"),
	KHighSpenderProbability("high_spender_probability"),
	KNumPurchases("num_purchases"),
	KNumSessions("num_sessions"),
	KSessionPercentile("session_percentile"),
	KSpendPercentile("spend_percentile"),
	KSpendProbability("spend_probability"),
	KTotalSpendNext28Days("total_spend_next_28_days");

	private final String mName;

	TEventParam(String aName) {
		mName = aName;
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Returns null for a key that is not in the vocabulary.
	 */
	public static TEventParam fromString(String aName) {
		for (TEventParam param : values()) {
			if (param.mName.equals(aName)) return param;
		}
		return null;
	}
}

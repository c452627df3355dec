package id.co.raltatec.android.analytics;

/**
 * The analytics event vocabulary. toString() is the event name handed to the channels, and
 * fromString() turns such a name back into its constant.
 */
public enum TEvent {
	KCompleteRegistration("complete_registration"),
	KAddPaymentInfo("add_payment_info"),
	KAddToCart("add_to_cart"),
	KAddToWishList("add_to_wishlist"),
	KInitPaymentCheckout("initiate_checkout"),
	KPurchase("purchase"),
	KView("view"),
	KSearch("search"),
	KShare("share"),
	KRate("rate"),
	KCompleteTutorial("complete_tutorial"),
	KAchieveLevel("achieve_level"),
	KUnlockAchievement("unlock_achievement"),
	KConsumeCredits("consume_credits"),
	KLogin("login"),
	KReengage("reengage"),
	KUpdate("update"),
	KUpdateStart("update_start"),
	KBook("book"),
	KActivateApp("activate_app"),
	KDeactivateApp("deactivate_app"),
	KPlayerStats("player_stats"),
	KCharacterCreation("character_creation"),
	KGameStart("game_start"),
	KUserSession("user_session"),
	KCompleteVerification("complete_verification"),
	KMissionStart("mission_start"),
	KMissionComplete("mission_complete"),
	KCashOut("cash_out"),
	KNavigate("navigate"),
	KInvite("invite"),
	KInvited("invited"),
	KPushNotificationOpen("push_open"),
	KPushNotificationReceive("push_receive"),
	KPushNotificationIgnore("push_ignore");

	private final String mName;

	TEvent(String aName) {
		mName = aName;
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Returns null for a name that is not in the vocabulary.
	 */
	public static TEvent fromString(String aName) {
		for (TEvent event : values()) {
			if (event.mName.equals(aName)) return event;
		}
		return null;
	}
}

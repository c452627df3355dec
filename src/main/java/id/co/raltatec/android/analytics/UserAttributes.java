package id.co.raltatec.android.analytics;

/**
 * Keys of the user attributes, used as Bundle keys and as preference keys. Ids, times, level and
 * servers are longs, name, email, character id and login source are Strings, the VIP flag is a
 * boolean and the GPGS_* values are floats.
 */
public enum UserAttributes {
	USER_ID,
	USER_NAME,
	USER_EMAIL,
	USER_IS_VIP,
	GAME_VIP_SERVER,
	USER_REGISTER_TIME,
	LOGIN_FROM,
	GAME_CHAR_ID,
	GAME_SERVER_ID,
	PRODUCT_ID,
	LEVEL,
	GPGS_CHURN_PROBABILITY,
	GPGS_HIGH_SPENDER_PROBABILITY,
	GPGS_SPEND_PERCENTILE,
	GPGS_SPEND_PROBABILITY,
	GPGS_TOTAL_SPEND_NEXT_28_DAYS
}

/*
 * Wraps the settings list under the "game_settings" JSON key for Gson.
 */
package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The game settings stored as JSON by SharedSettingsManager. */
public class SListGameSetting {

	@SerializedName("game_settings")
	private List<SGameSetting> mGameSettings;

	/**
	 * Stores the list reference itself, so later changes to that list show here.
	 */
	public SListGameSetting(List<SGameSetting> aGameSettings) {
		mGameSettings = aGameSettings;
	}

	public List<SGameSetting> getGameSettings() {
		return mGameSettings;
	}
}

package id.co.raltatec.android.sdk.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The accounts shared between the platform's games (stored as JSON by SharedSettingsManager). */
public class SListAccount {

	@SerializedName("accounts")
	private List<SAccount> mAccounts;

	public SListAccount(List<SAccount> aAccounts) {
		mAccounts = aAccounts;
	}

	public List<SAccount> getAccounts() {
		return mAccounts;
	}
}

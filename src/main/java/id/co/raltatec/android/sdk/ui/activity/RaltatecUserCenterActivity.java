package id.co.raltatec.android.sdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.ui.fragment.UserCenterFragment;

/**
 * Hosts the user center panel (UserCenterFragment) in the start drawer of a DrawerLayout and opens
 * it at once; closing the drawer ends the activity. The user center's actions start their screens
 * from this activity, so their results come back here and go on to the fragment.
 */
public class RaltatecUserCenterActivity extends BaseFragmentActivity {
	private static final String KTag = "MGSDK.UserCenterActivity";

	private UserCenterFragment mUserCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NLog.d(KTag, "onCreate - called");
		super.onCreate(savedInstanceState);
		setContentView(ViewUtil.getLayoutId(this, "activity_user_center"));

		int containerId = ViewUtil.getId("flUserCenterDrawer");
		mUserCenter = (UserCenterFragment) getSupportFragmentManager().findFragmentById(containerId);
		if (mUserCenter == null) {
			mUserCenter = new UserCenterFragment();
			getSupportFragmentManager().beginTransaction().add(containerId, mUserCenter).commit();
			getSupportFragmentManager().executePendingTransactions();
		}

		String charId = getIntent().getStringExtra("id.co.raltatec.android.sdk.usercenter.characterId");
		mUserCenter.setUp(containerId, (DrawerLayout) findViewById(ViewUtil.getId("dlUserCenter")), charId);
		mUserCenter.openDrawer();
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		NLog.d(KTag, String.format("onActivityResult - Request code: %d  Result code: %d", aRequestCode, aResultCode));
		super.onActivityResult(aRequestCode, aResultCode, aData);
		// The SDK started these requests from this activity, not from the fragment, so the
		// fragment manager does not route them; the panel gets them here.
		if (mUserCenter != null && mUserCenter.isAdded()) {
			mUserCenter.onActivityResult(aRequestCode, aResultCode, aData);
		}
	}
}

// Stand-in for com.github.kayvannj.permission_utils.PermissionUtil (permission-utils library, not served by any
// registry); a small working replacement: asks through ActivityCompat.requestPermissions and calls back from
// the activity's onRequestPermissionsResult.
package com.github.kayvannj.permission_utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionUtil {

	public static PermissionObject with(Activity aActivity) {
		return new PermissionObject(aActivity);
	}

	public static class PermissionObject {
		private final Activity mActivity;

		PermissionObject(Activity aActivity) {
			mActivity = aActivity;
		}

		public PermissionRequestObject request(String... aPermissions) {
			return new PermissionRequestObject(mActivity, aPermissions);
		}
	}

	public static class PermissionRequestObject {
		private final Activity mActivity;
		private final String[] mPermissions;
		private Func mGrantFunc;
		private Func mDenyFunc;
		private int mRequestCode;

		PermissionRequestObject(Activity aActivity, String[] aPermissions) {
			mActivity = aActivity;
			mPermissions = aPermissions;
		}

		public PermissionRequestObject onAllGranted(Func aGrantFunc) {
			mGrantFunc = aGrantFunc;
			return this;
		}

		public PermissionRequestObject onAnyDenied(Func aDenyFunc) {
			mDenyFunc = aDenyFunc;
			return this;
		}

		public PermissionRequestObject ask(int aRequestCode) {
			mRequestCode = aRequestCode;
			ActivityCompat.requestPermissions(mActivity, mPermissions, aRequestCode);
			return this;
		}

		/** Runs onAllGranted when every result is a grant, else onAnyDenied. Other request codes are ignored. */
		public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {
			if (aRequestCode != mRequestCode) {
				return;
			}
			boolean allGranted = aGrantResults.length > 0;
			for (int result : aGrantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
				}
			}
			Func func = allGranted ? mGrantFunc : mDenyFunc;
			if (func != null) {
				func.call();
			}
		}
	}
}

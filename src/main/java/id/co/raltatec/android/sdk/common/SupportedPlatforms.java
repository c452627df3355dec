package id.co.raltatec.android.sdk.common;

/**
 * The platforms the SDK can serve. ManifestData's PLATFORM setting picks one by index.
 */
public final class SupportedPlatforms {

	/** Name of the Java system property that points the platform API at another address. */
	public static final String KApiAddressProperty = "raltatec.api.address";

	public static final class Platform {
		private final String mKey;
		private final String mName;
		private final String mDefaultApiAddress;
		private final String mAccountPrefix;
		private final String mDomainName;
		private final String mSupportEmailAddress;
		private final String mCopyright;

		Platform(String aKey, String aName, String aDefaultApiAddress, String aAccountPrefix, String aDomainName,
				 String aSupportEmailAddress, String aCopyright) {
			mKey = aKey;
			mName = aName;
			mDefaultApiAddress = aDefaultApiAddress;
			mAccountPrefix = aAccountPrefix;
			mDomainName = aDomainName;
			mSupportEmailAddress = aSupportEmailAddress;
			mCopyright = aCopyright;
		}

		/** Site key: the "site" request value and the suffix of the drawable ic_icon_&lt;key&gt;. */
		public String getKey() {
			return mKey;
		}

		public String getName() {
			return mName;
		}

		/** API base URL: the raltatec.api.address system property, else the platform's own address. */
		public String getApiAddress() {
			return System.getProperty(KApiAddressProperty, mDefaultApiAddress);
		}

		/** Prefix of generated guest usernames. */
		public String getAccountPrefix() {
			return mAccountPrefix;
		}

		/** Cookie domain of the platform's web pages. */
		public String getDomainName() {
			return mDomainName;
		}

		public String getSupportEmailAddress() {
			return mSupportEmailAddress;
		}

		public String getCopyright() {
			return mCopyright;
		}

		@Override
		public String toString() {
			return mKey;
		}
	}

	public static final Platform KRaltatec = new Platform("raltatec", "Raltatec", "https://api.vendor.example/v1", "RT",
			"vendor.example", "support@vendor.example", "\u00a9 Raltatec. All rights reserved.");

	private static final Platform[] KPlatforms = { KRaltatec };

	private SupportedPlatforms() {
	}

	/** The platform at aIndex; an unknown index gives the first platform. */
	public static Platform getPlatform(int aIndex) {
		return aIndex >= 0 && aIndex < KPlatforms.length ? KPlatforms[aIndex] : KPlatforms[0];
	}
}

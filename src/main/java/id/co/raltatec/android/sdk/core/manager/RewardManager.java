/*
 * Checks, claims and confirms rewards against a reward-type string cached by
 * SharedPreferencesManager. doCheckRewardAvailable asks the server for a character's reward,
 * doNotifyReward claims it, and doNotifyRewardSuccess reports a finished claim. Each one posts
 * through the shared request factory with the stored token and last server id. Membership is a
 * substring test on the cached string. A consumed type is cut out with String.replace, and the
 * character id is appended in parentheses to that type's received-members record. The first two
 * methods need the type to be cached; otherwise they answer KErrNotFound without posting anything.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.NotifyRewardListener;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.CheckRewardResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.core.net.response.NotifyRewardResponse;

public class RewardManager {

	private static final String KTag = "MGSDK.RewardManager";
	
	private static RewardManager mInstance = null;
	private Context mContext;
	private SharedPreferencesManager mPrefsManager;
	private Activity mAdVideoActivity;
	
	/**
	 * Preferences are bound to the application context on first use, but mContext takes whatever
	 * is passed on each call. That value is used for the request factory and for string resources.
	 */
	public static RewardManager getInstance(Context aContext) {
		if (mInstance == null)
			mInstance = new RewardManager(aContext.getApplicationContext());
		
		mInstance.mContext = aContext;
		return mInstance;
	}
	
	private RewardManager(Context aContext) {
		mPrefsManager = SharedPreferencesManager.getInstance(aContext);
	}
	
	/**
	 * Claims a reward when the cached types contain aRewardType. For example, with cached
	 * "dailyweekly" and type "daily", a success saves "weekly", and the members record for "daily"
	 * goes from "(c1)" to "(c1)(c2)". Because the check is a substring test, a type "day" would
	 * also pass against "daily".
	 */
	public void doNotifyReward(final String aCharId, final String aRewardType, final String aParams, RewardManagerListener listener)
	{
		NLog.d(KTag, "doNotifyReward() called.");
		
		// Both values are read before the request, so the callback writes back values built from
		// this snapshot and overwrites any change made in the meantime.
		final String lRewardTypes = mPrefsManager.loadRewardTypes();
		final String lReceivedRewardMembers = mPrefsManager.loadReceivedRewardMembers(aRewardType);
		if(lRewardTypes != null 
				&& !lRewardTypes.isEmpty() 
				&& lRewardTypes.contains(aRewardType))
		{
			String lToken = mPrefsManager.loadMgToken();
			long lServerId = mPrefsManager.loadLastServerId();
			MgSdkOkHttp3RequestFactory.getInstance(mContext).postNotifyRewardRequestPckg(
					lServerId, aCharId, lToken, aRewardType, aParams, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
	
						@Override
						public void OnOkComplete(int aStatusCode, byte[] aResponse) {
							NLog.d(KTag, "doNotifyReward() complete ");
							String lErr = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
			        		
			        		// Here the validation message itself is handed to the listener, unlike
			        		// in doCheckRewardAvailable.
			        		if (lErr != null)
			        			listener.onFinished(TError.KErrGeneral, lErr);
			        		else
							{
			        			NotifyRewardResponse nrResponse = MgSdkResponseParser.ToResponse(aResponse, 
			        					NotifyRewardResponse.class);
			        			
			        			if (nrResponse == null)
			        			{
			        				NLog.d(KTag, "nrResponse == null");
			        				listener.onFinished(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
			        			}
			        			else
			        			{
			        				NLog.d(KTag, "doNotifyReward::OnComplete - error: " +  nrResponse.getError());
			        				NLog.d(KTag, "doNotifyReward::OnComplete - message: " +  nrResponse.getMessage());
			        				
			        				int lErrCode = nrResponse.getError();
			        				
			        				// Any non-zero server error becomes KErrGeneral with the
			        				// generic server-access message.
			        				if (lErrCode != TError.KErrNone.Number())
			        				{
			        					listener.onFinished(TError.KErrGeneral, mContext.getString(SdkUtils.msgFailAccessServer));
			        				}
			        				else
			        				{
			        					// replace removes every occurrence of the type string,
			        					// including one that is part of a longer type name.
			        					String rewardTemp = lRewardTypes.replace(aRewardType, "");
			        					mPrefsManager.saveRewardTypes(rewardTemp);
			        					String receivedRewardMembers = lReceivedRewardMembers+"("+aCharId+")";
			        					mPrefsManager.saveReceivedRewardMembers(aRewardType, receivedRewardMembers);
			        					listener.onFinished(TError.KErrNone, nrResponse.getRewardMessage());
			        				}
			        			}
							}
						}
			});
		}
		else
		{
			NLog.d(KTag, "rewardTypes: " + lRewardTypes);
			listener.onFinished(TError.KErrNotFound, "Reward type not found");
		}
	}
	
	/**
	 * Asks whether aRewardType is still available for aCharId. It reports KErrNone with the reward
	 * only when the server has no error and returns a non-null reward. Every other result reports
	 * null with KErrGeneral, or with KErrNotFound when the type is not cached.
	 */
	public void doCheckRewardAvailable(final String aCharId, final String aRewardType, final NotifyRewardListener aListener)
	{
		NLog.d(KTag, "doCheckRewardAvailable() called.");
		final String lRewardTypes = mPrefsManager.loadRewardTypes();
		if(lRewardTypes != null 
				&& !lRewardTypes.isEmpty() 
				&& lRewardTypes.contains(aRewardType))
		{
			String lToken = mPrefsManager.loadMgToken();
			long lServerId = mPrefsManager.loadLastServerId();
			MgSdkOkHttp3RequestFactory.getInstance(mContext).postCheckRewardAvailableRequestPckg(
					lServerId, aCharId, lToken, aRewardType, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse) {
						NLog.d(KTag, "doCheckRewardAvailable() complete ");
						String lErr = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
		        		
		        		if (lErr != null)
		        			aListener.onFinished(TError.KErrGeneral, null);
		        		else
						{
		        			CheckRewardResponse crResponse = MgSdkResponseParser.ToResponse(aResponse, 
		        					CheckRewardResponse.class);
		        			
		        			if (crResponse == null)
		        			{
		        				NLog.d(KTag, "nrResponse == null");
		        				aListener.onFinished(TError.KErrGeneral, null);
		        			}
		        			else
		        			{
		        				NLog.d(KTag, "doNotifyReward::OnComplete - error: " +  crResponse.getError());
		        				NLog.d(KTag, "doNotifyReward::OnComplete - message: " +  crResponse.getMessage());
		        				
		        				int lErrCode = crResponse.getError();
		        				
		        				// Every server error is reported as KErrGeneral; only KErrNotFound
		        				// also drops the type from the cache.
		        				if (lErrCode != TError.KErrNone.Number())
		        				{
		        					// Reward type no longer available: drop it locally
		        					if(lErrCode == TError.KErrNotFound.Number())
		        					{
			        					String rewardTemp = lRewardTypes.replace(aRewardType, "");
			        					mPrefsManager.saveRewardTypes(rewardTemp);
		        					}
		        					aListener.onFinished(TError.KErrGeneral, null);
		        				}
		        				else
		        				{
		        					// A success with no reward object counts as a failure.
		        					if(crResponse.getReward() == null)
		        						aListener.onFinished(TError.KErrGeneral, null);
		        					else
		        						aListener.onFinished(TError.KErrNone, crResponse.getReward());
		        				}
		        			}
						}
					}
			});
		}
		else
		{
			NLog.d(KTag, "rewardTypes: " + lRewardTypes);
			aListener.onFinished(TError.KErrNotFound, null);
		}
	}
	
	/**
	 * Confirms a claim with no local availability check and no listener, so failures are only
	 * logged or silently dropped. On success the type is removed from the cache and aCharId is
	 * added to the members record, as in doNotifyReward.
	 */
	public void doNotifyRewardSuccess(final String aCharId, final String aRewardType, final String aRewardId)
	{
		NLog.d(KTag, "doNotifyRewardSuccess() called.");
		String lToken = mPrefsManager.loadMgToken();
		long lServerId = mPrefsManager.loadLastServerId();
		final String lReceivedRewardMembers = mPrefsManager.loadReceivedRewardMembers(aRewardType);
		final String lRewardTypes = mPrefsManager.loadRewardTypes();
		
		MgSdkOkHttp3RequestFactory.getInstance(mContext).postNotifyRewardSuccessRequestPckg(lServerId, aCharId, lToken, aRewardType, aRewardId
				, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse) {
						NLog.d(KTag, "doNotifyRewardSuccess() complete ");
						String lErr = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
						if (lErr == null)
		        		{
		        			MgBaseResponse nrResponse = MgSdkResponseParser.ToResponse(aResponse, 
		        					MgBaseResponse.class);
		        			
		        			if (nrResponse == null)
		        			{
		        				NLog.d(KTag, "nrResponse == null");
		        			}
		        			else
		        			{
		        				NLog.d(KTag, "doNotifyReward::OnComplete - error: " +  nrResponse.getError());
		        				NLog.d(KTag, "doNotifyReward::OnComplete - message: " +  nrResponse.getMessage());
		        				
		        				int lErrCode = nrResponse.getError();
		        				
		        				if (lErrCode == TError.KErrNone.Number())
		        				{
		        					// No types are cached before init has given any.
		        					if (lRewardTypes != null)
		        						mPrefsManager.saveRewardTypes(lRewardTypes.replace(aRewardType, ""));
		        					String receivedRewardMembers = lReceivedRewardMembers+"("+aCharId+")";
		        					mPrefsManager.saveReceivedRewardMembers(aRewardType, receivedRewardMembers);
		        				}
		        			}
		           }
				}
		});
	}
	
	
	public void initializeAdMobInstance()
	{
	}
	
	private void loadRewardedVideoAd() {
		
		String lAdMobId = ManifestData.getAdMobId(mContext);
		
		if (lAdMobId != null && lAdMobId.length() > 0)
		{
		}
	}

	public void showAd(Activity aActivity, RewardManagerAdVideoListener aAdVideoListener)
	{
	}
	
	public void onResume()
	{
	}
	
	public void onPause()
	{
	}
	
	public void onDestroy()
	{
	}
}

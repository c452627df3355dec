/*
 * Runs the SDK start-up exchange with the server and reports the result to an
 * InitializationManagerListener. Each public method first reads the device's advertising ID on a
 * background AsyncTask, then saves it and passes it to event tracking on the main thread. It then
 * posts a request through the shared OkHttp request factory. doSendInstallData sends install
 * details (referrer campaign and source, device and OS fields) until a success is recorded in
 * SharedPreferencesManager, then chains into getInitializationData. getInitializationData caches
 * the server's reward types. The listener gets KErrNone with "" only on full success, and
 * KErrGeneral with null otherwise.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.InitResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import okhttp3.Call;

public class InitializationManager {
	
	private static final String KTag = "MGSDK.InitializationManager";
	
	private SharedPreferencesManager mPrefsManager;
	
	private Context mContext;
	private static InitializationManager mInstance;
	/**
	 * Holds the Call of each request this manager posts; a new entry is appended each time a
	 * request is started.
	 */
	private ArrayList<Call> mCallList;

	/**
	 * The instance is built once, but every call replaces mContext with the given context. The
	 * async callbacks read mContext when they run, and they cast it to Activity, so the context
	 * passed most recently before a task finishes must be an Activity.
	 */
	public static InitializationManager getInstance(Context aContext)
	{
		if (mInstance == null)
			mInstance  = new InitializationManager(aContext);
		
		mInstance.mContext = aContext;
		
		return mInstance;
	}
	
	private InitializationManager(Context aContext)
	{
		mPrefsManager = SharedPreferencesManager.getInstance(aContext);
		mCallList = new ArrayList<Call>();
		
		// AdMob setup runs only on first construction, and only when the manifest holds a
		// non-empty AdMob id.
		String lAdMobId = ManifestData.getAdMobId(aContext);
		if (lAdMobId != null && lAdMobId.length() > 0)
		{
			NLog.d(KTag, "Found admob id: " + lAdMobId + ", initializing admob...");
			RewardManager.getInstance(aContext).initializeAdMobInstance();
		}
	}
	
	/**
	 * Looks up the advertising ID, then posts the initialization request. On success it marks
	 * install data as sent, caches the reward types string and calls onInitComplete(KErrNone, "").
	 * A failed validation, an unreadable body or a non-zero error field each give
	 * onInitComplete(KErrGeneral, null).
	 */
	public void getInitializationData(final InitializationManagerListener aListener)
	{
		NLog.d(KTag, "getInitializationData() called");
		
		AsyncTask<Void, Void, String> get_adid_task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				NLog.d(KTag, "doInBackground()");
				AdvertisingIdClient.Info adInfo = null;
				try 
				{
					// If Play services is missing or repairable, or the lookup hits an
					// IOException, the trace is printed and adInfo stays null.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String lAdId = null;
				
				try 
				{
					// A null adInfo makes getId throw NullPointerException, which is caught here.
					// The task then returns null, and that null is saved and forwarded as the
					// advertising ID.
					lAdId = adInfo.getId();
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				
				return lAdId;
			}

			@Override
			protected void onPostExecute(String result) {
				NLog.d(KTag, "onPostExecute()");
				mPrefsManager.saveAdvertisingId(result);
				RaltatecAndroidSdk.getInstance((Activity)mContext).events().setLoggerDeviceTracking(result);
				
				mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext).postMgInitializationRequestPckg(new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse) 
					{
		        		// validateResponse yields null for an acceptable status and body; any
		        		// message it returns is mapped to KErrGeneral and is not passed on.
		        		String lErr = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
		        		
		        		if (lErr != null)
		        			aListener.onInitComplete(TError.KErrGeneral, null);
		        		else
		        		{
		        			//Handle server message
		        			InitResponse initResponse = MgSdkResponseParser.ToResponse(aResponse, InitResponse.class);
		        			
		        			if (initResponse == null)
		        			{
		        				NLog.d(KTag, "initResponse == null");
		        				aListener.onInitComplete(TError.KErrGeneral, null);
		        			}
		        			else
		        			{
		        				NLog.d(KTag, "sendInstallDataRequest::OnComplete - error: " +  initResponse.getError());
		        				NLog.d(KTag, "sendInstallDataRequest::OnComplete - message: " +  initResponse.getMessage());
		        				NLog.d(KTag, "sendInstallDataRequest::OnComplete - additional_error_code: " +  initResponse.getErrorCode());
		        				
		        				int lErrCode = initResponse.getError();
		        				
		        				// Only the main error field decides the outcome; the additional
		        				// error code is just logged.
		        				if (lErrCode != TError.KErrNone.Number())
		        					aListener.onInitComplete(TError.KErrGeneral, null);
		        				else
		        				{
		        					// Setting the sent flag makes later doSendInstallData calls
		        					// skip the install request. The cached reward types are what
		        					// RewardManager checks claims against.
		        					mPrefsManager.saveSentInstallReferrer(true);
		        					mPrefsManager.saveRewardTypes(initResponse.getRewardTypes());
		        					aListener.onInitComplete(TError.KErrNone, "");
		        				}
		        			}
		        		}
					}
				}));
			}
		};
		
		get_adid_task.execute();
	}

	/**
	 * Entry point for start-up. It sends install data only while the sent flag is false, and in
	 * every case it ends by running getInitializationData with the same listener.
	 */
	public void doSendInstallData(final InitializationManagerListener aListener)
	{
		NLog.d(KTag, "doSendInstallData() called");
		
		if (mPrefsManager.hasSentInstallReferrer())
		{
			NLog.d(KTag, "hasSentInstallReferrer() is true");
			getInitializationData(aListener);
		}
		else
		{
			AsyncTask<Void, Void, String> get_adid_task = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					NLog.d(KTag, "doInBackground()");
					AdvertisingIdClient.Info adInfo = null;
					try 
					{
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					String lAdId = null;
					
					try 
					{
						lAdId = adInfo.getId();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					
					return lAdId;
				}

				@Override
				protected void onPostExecute(String result) {
					NLog.d(KTag, "onPostExecute()");
					mPrefsManager.saveAdvertisingId(result);
					RaltatecAndroidSdk.getInstance((Activity)mContext).events().setLoggerDeviceTracking(result);
					
					String lDeviceManufacturer = Build.MANUFACTURER;
		        	String lDeviceModel = Build.MODEL;
		        	String lDeviceBrand = Build.BRAND;
		        	String lDeviceProduct = Build.PRODUCT;
		        	// Version name is the name of the VERSION_CODES field whose value is SDK_INT
	    	        Field[] lListVersionCodes = Build.VERSION_CODES.class.getFields();
		            
	    	        String lOsVersionName = null;
	    	        // Keeps the name of the last static field whose int value equals SDK_INT; if
	    	        // no field matches, the name stays null. A field that throws
	    	        // IllegalAccessException is printed and skipped.
	    	        for (Field lVersionCode : lListVersionCodes) {
	    	        	try {
	    	        		if (Modifier.isStatic(lVersionCode.getModifiers()) && lVersionCode.getInt(null) == Build.VERSION.SDK_INT)
	    	        			lOsVersionName = lVersionCode.getName();
	    	        	} catch (IllegalAccessException e) {
	    	        		e.printStackTrace();
	    	        	}
	    	        }
	    	        int lOsVersionCode = Build.VERSION.SDK_INT;
	    	        
	    	        // An empty or missing referrer is only logged; the query lookups below still
	    	        // run on it.
	    	        String encodedReferrer = mPrefsManager.loadInstallReferrer();
	    	        if(encodedReferrer == null || encodedReferrer.isEmpty())
	    	        {
	    	        	NLog.d(KTag,"decodedReferrer is null");
	    	        }
	    	        
					String utmCampaign = SdkUtils.getQueryParameter(encodedReferrer, "utm_campaign");
					String utmSource = SdkUtils.getQueryParameter(encodedReferrer, "utm_source");
					String utmMedium = SdkUtils.getQueryParameter(encodedReferrer, "utm_medium");
					String utmContent = SdkUtils.getQueryParameter(encodedReferrer, "utm_content");
					String utmTerm = SdkUtils.getQueryParameter(encodedReferrer, "utm_term");
					
					// When the referrer gives no source, the market named in the manifest is used
					// instead.
					if (utmSource == null || utmSource.isEmpty())
						utmSource = ManifestData.getMarket(mContext);
												
					NLog.i(KTag, "utmSource: " + utmSource + ", utmCampaign: " + utmCampaign + ", utmMedium: " + utmMedium+ ", utmContent: " + utmContent+ ", utmTerm: " + utmTerm);
					
					NLog.d(KTag, "device_manufacturer: " + lDeviceManufacturer + ", device_model: " + lDeviceModel + ", device_brand: " + lDeviceBrand + ", device_product: " + lDeviceProduct + ", os_version_name: " + lOsVersionName + ", os_version_code: " + lOsVersionCode + ", ga_id: " + result);
					
					// Of the referrer fields, only campaign and source go into the request;
					// medium, content and term appear only in the log above.
					mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext).postMgInstallDataRequestPckg(utmCampaign, utmSource, lDeviceModel, lDeviceManufacturer, lDeviceBrand,
			        		lDeviceProduct, lOsVersionCode , lOsVersionName, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

						@Override
						public void OnOkComplete(int aStatusCode, byte[] aResponse) 
						{
			        		String lErr = SdkUtils.validateResponse(mContext, aStatusCode, aResponse);
			        		
			        		if (lErr != null)
			        			aListener.onInitComplete(TError.KErrGeneral, null);
			        		else
			        		{
			        			//Handle server message
			        			MgBaseResponse installResponse = MgSdkResponseParser.ToResponse(aResponse, MgBaseResponse.class);
			        			
			        			if (installResponse == null)
			        			{
			        				NLog.d(KTag, "installResponse == null");
			        				aListener.onInitComplete(TError.KErrGeneral, null);
			        			}
			        			else
			        			{
			        				NLog.d(KTag, "sendInstallDataRequest::OnComplete - error: " +  installResponse.getError());
			        				NLog.d(KTag, "sendInstallDataRequest::OnComplete - message: " +  installResponse.getMessage());
			        				NLog.d(KTag, "sendInstallDataRequest::OnComplete - additional_error_code: " +  installResponse.getErrorCode());
			        				
			        				int lErrCode = installResponse.getError();
			        				
			        				if (lErrCode != TError.KErrNone.Number())
			        					aListener.onInitComplete(TError.KErrGeneral, null);
			        				else
			        				{
			        					// The sent flag is stored before chaining, so if the
			        					// following init request fails, a retry goes straight to
			        					// getInitializationData. The listener is called once, by
			        					// that init request. An install failure reports
			        					// KErrGeneral and does not chain.
			        					mPrefsManager.saveSentInstallReferrer(true);
			        					getInitializationData(aListener);
			        				}
			        			}
			        		}
						}
			        }));
				}
				
			};
			
			get_adid_task.execute();
		}
	}
	
}

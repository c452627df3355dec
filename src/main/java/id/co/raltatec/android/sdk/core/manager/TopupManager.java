/*
 * Runs an in-app top-up against the SDK backend and Google Play billing: it lists payment channels
 * (with cached icons) and rates, gets a transaction id from the backend, runs a Play purchase,
 * checks it, reports it to the backend and then consumes it. Every step is asynchronous, and
 * results reach the caller only through the TopupManagerListener passed to each public method, as
 * onFailed or a success callback. The singleton shares its Activity, preference managers, the
 * current payment executor and a retry counter across calls. A transaction stored in preferences
 * for a SKU makes executeInitTopup reuse its id instead of asking the backend for a new one.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.payment.google.GoogleWalletPaymentExecutor;
import id.co.raltatec.android.payment.google.GoogleWalletSignatureVerification;
import id.co.raltatec.android.payment.google.IGoogleWalletPaymentListener;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.SupportedPlatforms;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.model.STransaction;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.RateListResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedChannelListResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupExpressResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupInitResponse;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class TopupManager
{
	private static final String KTag = "MGSDK.TopupManager";
	private static final char[] mCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789#$%^&*()_-=+,.:;|{}[]".toCharArray();
	/**
	 * Created lazily by getInstance and kept for the process, so the Activity given on the first
	 * call stays in use; later calls can only replace the listener.
	 */
	private static TopupManager mInstance;
	
	private TopupManagerListener mListener;
	private Activity    mActivity;
	private SecureRandom mRandom = new SecureRandom();
	private SharedPreferencesManager mPrefsManager;
	private SharedSettingsManager mSharedSettingsMgr;
    /**
     * Assigned by executeGooglePayment and later used by the express-topup callback to consume the
     * purchase, so it must be set before executeTopupBillingExpress runs.
     */
    private GoogleWalletPaymentExecutor	mGoogleWallet;
	/**
	 * Counts resends of the express request; reset to 0 before each first send, and compared with
	 * mMaxTopupAttempts in executeRetryExpress, so one report gets one send plus at most 3
	 * resends.
	 */
	private int mTopupAttempt = 0;
	private int mMaxTopupAttempts = 3;

	public static TopupManager getInstance(Activity aActivity, TopupManagerListener aListener)
	{
		// A null listener keeps whatever listener the instance already holds.
		if(mInstance == null)
			mInstance = new TopupManager(aActivity);
		
		if(aListener != null)
			mInstance.mListener = aListener;
		
		return mInstance;
	}
	
	private TopupManager(Activity aActivity)
	{
		mActivity = aActivity;
		mPrefsManager = SharedPreferencesManager.getInstance(aActivity);
		mSharedSettingsMgr = SharedSettingsManager.getInstance(aActivity);
	}
	
	
	/**
	 * Get supported payment options.
	 */
	public void getSupportedPaymentChannelGroup(String aSku, int aLevel, String aOtherParam, 
		String aDescription, final TopupManagerListener aListener)
	{
		NLog.d(KTag, "getSupportedPaymentChannelGroup");
		
		// The backend criteria always carry the level; the description is added only when it is
		// non-empty.
		Map<String, String> criterias = new HashMap<String, String>();
		criterias.put("level", String.valueOf(aLevel));
		if (aDescription!=null && !aDescription.isEmpty()) {
			criterias.put("description", aDescription);
		}
		String market = ManifestData.getMarket(mActivity);
		long serverId = mPrefsManager.loadLastServerId();
		SupportedPlatforms.Platform platform = ManifestData.getPlatform(mActivity);
		String token = mPrefsManager.loadMgToken();
		
		
		MgSdkOkHttp3RequestFactory
		.getInstance(mActivity)
		.postSupportedChannelsPckg(platform, serverId, token, aSku, aOtherParam, market, criterias,
		new MgSdkOkHttp3RequestFactory.MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				NLog.d(KTag, "getSupportedPaymentChannelGroup - onComplete");
				
				final SupportedChannelListResponse resp;
				// A non-null result from validateResponse is treated as the error text and
				// reported as is.
				final String validateStatus = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
				if(validateStatus != null)
				{
					NLog.e(KTag, validateStatus);
					aListener.onFailed(TError.KErrGeneral, validateStatus);
					return;
				}
				
				NLog.d(KTag, "getSupportedPaymentChannelGroup - Response content: " + new String(aResponse));
				resp = MgSdkResponseParser.ToResponse(aResponse, SupportedChannelListResponse.class);
				if(resp == null)
				{
					NLog.e(KTag, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
					aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
					return;
				}
				
				// A missing or empty channel list counts as failure, so the success callback
				// always receives at least one channel.
				if(resp.getChannels() == null || resp.getChannels().size() <= 0)
				{
					NLog.e(KTag, mActivity.getString(SdkUtils.msgNoTopupOptions));
					aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgNoTopupOptions));
					return;
				}
				
				NLog.d(KTag, "getSupportedPaymentChannelGroup - Sort collections...");
				// Sorts by priority in descending order because rhs is compared with lhs:
				// priorities 1, 5, 3 end up as 5, 3, 1.
				Collections.sort(resp.getChannels(), new  Comparator<SSupportedChannel>()
				{
					public int compare(SSupportedChannel lhs, SSupportedChannel rhs)
					{
						Integer right = rhs.getPriority();
						return right.compareTo(lhs.getPriority());
					}
				});
				
				NLog.d(KTag, "getSupportedPaymentChannelGroup - Looping each channel to find image...");
				// Counts channels that are ready without a download: those with no icon URL and
				// those whose icon file is already in internal storage. Channels still downloading
				// are counted later by their own callbacks.
				int channelsReady = 0;
				for(final SSupportedChannel channel : resp.getChannels())
				{
					if (channel.getIconUrl() != null && channel.getIconUrl().length() > 0)
					{
						String iconName = SdkUtils.getFileNameFromUrl(channel.getIconUrl());
						// The icon is cached under the last part of its URL, so a channel whose
						// file exists skips the network request.
						if(SdkUtils.isFileExist(mActivity, iconName))
						{
							channel.setIconBitmap(SdkUtils.getImageBitmapFromFile(mActivity, iconName));
							channel.setReady(true);
						}
						else
						{
							NLog.d(KTag, "Fetching image: " + channel.getIconUrl());
							
							MgSdkOkHttp3RequestFactory
							.getInstance(mActivity)
							.getImageRequestPckg(channel.getIconUrl(), new MgSdkOkHttp3RequestFactory.MOkHttpListener()
							{									
								@Override
								public void OnOkComplete(int aStatusCode, byte[] aResponse)
								{
									NLog.d(KTag, "Fetching image " + channel.getIconUrl() + " complete...");
	
									// A download that finishes marks its channel ready, whatever
									// the bytes decode to.
									Bitmap image = BitmapFactory.decodeByteArray(aResponse, 0, aResponse.length);
									SdkUtils.saveImageToInternal(mActivity, image, SdkUtils.getFileNameFromUrl(channel.getIconUrl()));
									channel.setReady(true);
	
									//check if last
									int count = 0;
									NLog.d(KTag, "Counts ready channel...");
									// Downloads finish in any order, so each one recounts all
									// channels; only the callback that finds every channel ready
									// fires the success callback.
									for(SSupportedChannel channel : resp.getChannels())
									{
										if(channel.isReady())
											count++;
									}
									
									// Example: three channels, one with a cached icon and two
									// downloading. The loop counts 1 of 3 and fires nothing; the
									// first download brings the count to 2, the second to 3, and
									// that one reports success.
									if(count == resp.getChannels().size())
									{
										NLog.d(KTag, "All image is ready");
										aListener.onGetSupportedPaymentChannelSuccess(resp.getChannels());
									}
								}
							});
							
						}
					}
					else
						channel.setReady(true);
					
					if(channel.isReady())
						channelsReady++;
				}
				
				// Fires here only when no download left a channel unready, so the list with its
				// icons is reported once either here or from a download callback.
				if(channelsReady == resp.getChannels().size())
				{
					NLog.d(KTag, "All image is ready");
					aListener.onGetSupportedPaymentChannelSuccess(resp.getChannels());
				}
			}
		});
	}
	
	/**
	 * Get rate/price per payment gateway.
	 * @param aPaymentChannelId
	 * @param aSku
	 * @param aOtherParam
	 * @param aListener
	 */
	public void getBillingRates(short aPaymentChannelId, String aSku, String aOtherParam, final TopupManagerListener aListener)
	{
		NLog.d(KTag, "getBillingRates");

		// Rates follow the same checks as the channel list: a validation message, an unparsable
		// body or an empty list each end in onFailed.
		String token = mPrefsManager.loadMgToken();

		MgSdkOkHttp3RequestFactory
		.getInstance(mActivity)
		.getBillingRates(aPaymentChannelId, token, aSku, aOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				NLog.d(KTag, "getBillingRates - onComplete");
				
				final RateListResponse resp;
				final String validateStatus = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
				if(validateStatus != null)
				{
					NLog.e(KTag, validateStatus);
					aListener.onFailed(TError.KErrGeneral, validateStatus);
					return;
				}
				
				NLog.d(KTag, "getBillingRates - Response content: " + new String(aResponse));
				resp = MgSdkResponseParser.ToResponse(aResponse, RateListResponse.class);
				if(resp == null)
				{
					NLog.e(KTag, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
					aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
					return;
				}
				
				if(resp.getRates() == null || resp.getRates().size() <= 0)
				{
					NLog.e(KTag, mActivity.getString(SdkUtils.msgNoTopupOptions));
					aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgNoTopupOptions));
				}
				else
				{
					NLog.d(KTag, "getBillingRates - rates.size: " + resp.getRates().size());
					aListener.onGetBillingRatesSuccess(resp.getRates());
				}
			}
		});
	}
	
	/**
	 * A transaction stored for the item's SKU means an earlier purchase was not consumed, so its
	 * transaction id is reused and no init request is sent; otherwise the backend issues a new id
	 * first. Both paths continue in executeGooglePayment.
	 */
	public void executeInitTopup(final STopUpDenomination aItem, final short aPaymentChannelId, final String aOtherParam, final TopupManagerListener aListener)
	{
		NLog.d(KTag, "executeTopup");
		NLog.d(KTag, "Check if there is a saved transaction in local storage");
		
		final STransaction lastTransaction = mPrefsManager.getTransactionFromSku(aItem.getSku());
		
		if (lastTransaction != null)
		{
			NLog.d(KTag, "Processing Google Wallet pending transaction: " + lastTransaction.getTxnId());
			String oldTxnId = lastTransaction.getTxnId(); 
			executeGooglePayment(aItem, oldTxnId, aPaymentChannelId, aOtherParam, aListener);
		}
		else
		{
			NLog.d(KTag, "No pending transaction, proceed to init");
			
			final long serverId = mPrefsManager.loadLastServerId();
			String token = mPrefsManager.loadMgToken();
			
			MgSdkOkHttp3RequestFactory
			.getInstance(mActivity).postTopupInitiationRequestPckg(serverId, aPaymentChannelId, token, (int)aItem.getId(), aItem.getSku(), aOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener()
			{
				@Override
				public void OnOkComplete(int aStatusCode, byte[] aResponse)
				{
					NLog.d(KTag, "Topup init - onComplete");

					final String validateStatus = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
					if(validateStatus != null)
						aListener.onFailed(TError.KErrGeneral, validateStatus);
					else
					{
						NLog.d(KTag, "Topup init - Response content: " + new String(aResponse));
						TopupInitResponse resp = MgSdkResponseParser.ToResponse(aResponse, TopupInitResponse.class);
						// A parse failure, error -405 and an empty transaction id each stop the
						// flow with their own message; only a non-empty id starts the purchase.
						if(resp == null)
							aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
						else if(resp.getError() == -405)
							aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgMethodNotSupported));
						else
						{
							//Execute billing process
							String txnId = resp.getTxnId();

							if(txnId == null || txnId.length() == 0)
								aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransNotFound));
							else
								executeGooglePayment(aItem, txnId, aPaymentChannelId, aOtherParam, aListener);
						}
					}
				}
			});
		}
	}

    /**
     * Builds a payment executor for the SKU with a new random developer payload and starts it; all
     * further progress comes through onPaymentState, whose boolean result is what this callback
     * hands back to the executor.
     */
    private void executeGooglePayment(final STopUpDenomination aItem, final String aTxnId, final short aPaymentChannelId, final String aOtherParam, final TopupManagerListener aListener)
	{
		NLog.d(KTag, "executeGooglePayment() transactionId: " + aTxnId);

		final String googleLicenseKey = ManifestData.getGplusLicenseKey(mActivity);
        // Only a null key is checked; it stops the flow before any purchase, with the
        // no-permission message.
        if(googleLicenseKey == null)
		{
			aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgAppNoOpPerm));
			return;
		}
		
		// A fresh payload per purchase, captured by the callback and compared with the purchase's
		// payload in the purchase-complete state.
		final String mGoogleDevPayload = genGoogleDevPayload();
		NLog.d(KTag, String.format("Executing Google Wallet payment - SKU: %s  Dev Payload: %s  License: %s", aItem.getSku(), mGoogleDevPayload, googleLicenseKey));
		
		//-----------------------------------------------------------------------------------------
		// Init google payment
		//-----------------------------------------------------------------------------------------
		
		mGoogleWallet = GoogleWalletPaymentExecutor.getInstance(mActivity, googleLicenseKey, aItem.getSku(), mGoogleDevPayload, new IGoogleWalletPaymentListener()
		{
			@Override
			public boolean onPaymentState(GoogleWalletPaymentExecutor aGwExecutor, byte aGwState, TError aError, final Purchase aPurchase)
			{
				boolean stateCompleted = false;
				
				// The states logged as setup, query inventory and purchase available only log and
				// return true; the consume state clears the stored transaction and reports
				// success; the purchase-complete state does all the checks; any other state
				// returns false.
				switch (aGwState)
				{
					case 0:
						NLog.d(KTag, "EGwStateSetup - err: " + aError.toString());
						stateCompleted = true; 
					break;
					case 1:
						NLog.d(KTag, "EGwStateQueryInventory - err: " + aError.toString());
						stateCompleted = true; 
					break;
					case 4:
						NLog.d(KTag, "EGwStatePurchaseAvailable - err: " + aError.toString());
						stateCompleted = true; 
					break;
					case 3:
						NLog.d(KTag, "EGwStateConsume - err: " + aError.toString());
						// Success is reported only from here, after the backend accepted the
						// report and the purchase was consumed.
						mPrefsManager.removePendingTransactionFromSku(aPurchase.getSku());
						aListener.onExecuteTopupSuccess(aItem);
						stateCompleted = true; 
					break;						
					case 2:
						NLog.d(KTag, "EGwStatePurchaseComplete - err: " + aError.toString());
						// KErrGeneral reports failure and returns false; KErrNone and
						// KErrAlreadyExists go on to the checks; any other error just returns
						// true.
						if (aError == TError.KErrGeneral)
						{
							NLog.e(KTag, "Google Wallet transaction error");
							aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgNoTopupOptions));
						}
						else if(aError == TError.KErrNone || aError == TError.KErrAlreadyExists)
						{
							String selectedSku = aItem.getSku();
							String sku = aPurchase.getSku();								
							String orderId = aPurchase.getOrderId();
							final String devPayload = aPurchase.getDeveloperPayload();
							String purchaseToken = aPurchase.getToken();
							NLog.d(KTag, String.format("SKU: %s  order id: %s  payload: %s  purchaseToken: %s", sku, orderId, devPayload, purchaseToken));
							// The purchased SKU must equal the one requested, otherwise the
							// purchase is rejected as invalid.
							if (selectedSku.compareTo(sku) != 0)
							{
								NLog.e(KTag, String.format("Mismatched SKU - Expected: %s  Found: %s", aItem.getSku(), sku));
								aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransInvalid));
							}
							else if (aError == TError.KErrAlreadyExists || 0 == mGoogleDevPayload.compareTo(devPayload))
							{
								String json = aPurchase.getOriginalJson();
								String signature = aPurchase.getSignature();
								// Checks the signed purchase JSON against the license key read
								// from the manifest.
								boolean verified = GoogleWalletSignatureVerification.verify(googleLicenseKey, json, signature);
								if (!verified)
								{
									NLog.e(KTag, "Google Wallet transaction response signature mismatch");
									aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransVerifyFail));
								}
								else
								{
									// A stored transaction whose order id is non-empty and differs
									// from this purchase belongs to another order, so it is
									// dropped and a new init request supplies the transaction id;
									// in every other case aTxnId is reported.
									STransaction lastTransaction = mPrefsManager.getTransactionFromSku(aItem.getSku());
									
									if(lastTransaction != null)
									{
										NLog.d(KTag, "MPG is exists, check reference");
										String lastGoogleOrderId = lastTransaction.getGoogleOrderId();
										
										if(!lastGoogleOrderId.isEmpty() && !lastGoogleOrderId.equals(aPurchase.getOrderId()))
										{
											NLog.d(KTag, "Google Wallet order id is different, create new init and delete old transaction");
											mPrefsManager.removePendingTransactionFromSku(lastTransaction.getSku());
											
											long serverId = mPrefsManager.loadLastServerId();
											String token = mPrefsManager.loadMgToken();
											
											MgSdkOkHttp3RequestFactory
											.getInstance(mActivity).postTopupInitiationRequestPckg(serverId, aPaymentChannelId, token, (int)aItem.getId(), aItem.getSku(), aOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener()
											{
												@Override
												public void OnOkComplete(int aStatusCode, byte[] aResponse)
												{
													NLog.d(KTag, "Topup init different txnId - onComplete");

													final String validateStatus = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
													if(validateStatus != null)
														aListener.onFailed(TError.KErrGeneral, validateStatus);
													else
													{
														NLog.d(KTag, "Topup init different txnId - Response content: " + new String(aResponse));
														final TopupInitResponse topUp = MgSdkResponseParser.ToResponse(aResponse, TopupInitResponse.class);
														if(topUp == null)
															aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
														else if(topUp.getError() == -405)
															aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgMethodNotSupported));
														else
														{
															//Execute billing process
															String txnId = topUp.getTxnId();

															if(txnId == null || txnId.length() == 0)
																aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransNotFound));
															else
															{
																// The counter is reset so each report starts with
																// the full number of resends.
																mTopupAttempt = 0;
																executeTopupBillingExpress(aPurchase, txnId, aOtherParam, aListener);
															}
														}
													}
												}
											});
											
											// This break leaves the switch, so the express call
											// below and stateCompleted = true are skipped and the
											// callback returns false while the new init request is
											// still pending.
											break;
										}
									}
									
									mTopupAttempt = 0;
									executeTopupBillingExpress(aPurchase, aTxnId, aOtherParam, aListener);
								}								
								stateCompleted = true;
							}
							else
							{
								NLog.e(KTag, String.format("Mismatched dev payload - Expected: %s  Found: %s", mGoogleDevPayload, devPayload));
								aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransInvalid));
							}
						}
						else
						{
							stateCompleted = true;
						}
					break;
					default:
						break;
				}
				
				return stateCompleted;
			}
		});

        mGoogleWallet.execute();
	}

	/**
	 * Stores the transaction before sending, so if the purchase is never consumed the next
	 * executeInitTopup for this SKU reuses aTxnId. The backend gets a pipe-joined reference, e.g.
	 * "sku1|order1|payload1|token1|pkg" for SKU, order id, payload, purchase token and package
	 * name.
	 */
	private void executeTopupBillingExpress(final Purchase aPurchase, final String aTxnId, final String aOtherParam, final TopupManagerListener aListener)
	{
		NLog.d(KTag, String.format("executeTopupBillingExpress - attempt %d of %d...", mTopupAttempt, mMaxTopupAttempts));
		
		String sku = aPurchase.getSku();
		String googleTxnId = aPurchase.getOrderId();
		int pointAmount = 0;
		String packageName = mActivity.getApplicationContext().getPackageName();
		
		// Point amount is always saved as 0 here.
		STransaction transaction = new STransaction(aTxnId, googleTxnId, sku, pointAmount, aOtherParam);
		mPrefsManager.savePendingTransaction(transaction);

		String reference = String.format("%s|%s|%s|%s|%s", aPurchase.getSku(), aPurchase.getOrderId(), aPurchase.getDeveloperPayload(),
			aPurchase.getToken(), packageName);
		
		String token = mPrefsManager.loadMgToken();
			
		MgSdkOkHttp3RequestFactory
		.getInstance(mActivity)
		.postExpressTopupRequestPckg(aTxnId, reference, token,
		new MgSdkOkHttp3RequestFactory.MOkHttpListener()
		{
			@Override
			public void OnOkComplete(int aStatusCode, byte[] aResponse)
			{
				NLog.d(KTag, "Google Play topup transaction response...");
				final TopupExpressResponse resp;
				final String validateStatus = SdkUtils.validateResponse(mActivity, aStatusCode, aResponse);
				
				if(validateStatus != null)
				{
					// A failed validation resends while attempts remain; onFailed is called only
					// when executeRetryExpress declines.
					if(executeRetryExpress(aPurchase, aTxnId, aOtherParam, aListener)){}
						//do nothing
					else
						aListener.onFailed(TError.KErrGeneral, validateStatus);
				}
				else
				{
					if(aResponse != null)
					{
						resp = MgSdkResponseParser.ToResponse(aResponse, TopupExpressResponse.class);

						// KErrNone consumes through consumePurchase, while -2202 and 999999 use
						// consumePendingPurchase; success is then reported from the consume state,
						// not here.
						if (resp.getError() == TError.KErrNone.Number()) // success
						{
							NLog.d(KTag, "OnComplete - Consuming Success Transaction");
							mGoogleWallet.consumePurchase(aPurchase);
						}
						else if(resp.getError() == -2202)
						{
							NLog.d(KTag, "OnComplete - Consuming Pending Success Transaction");
							mGoogleWallet.consumePendingPurchase(aPurchase);
						}
						else if(resp.getError() == 999999)// test transaction success code
						{
							NLog.d(KTag, "OnComplete - Consuming Test Transaction Succeed");
							mGoogleWallet.consumePendingPurchase(aPurchase);
						}
						else if(resp.getError() == -405)// Operation not supported
						{
							NLog.d(KTag, "OnComplete - Operation not supported");
							aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgMethodNotSupported));
						}			
						else // failed
						{
							NLog.d(KTag, String.format("OnComplete - error: %s, message: %s", resp.getError(), resp.getMessage()));
							String responseTxnId = null;
							// The transaction id from the result, when present, is appended to the
							// message shown to the user.
							if(resp.getResult() != null)
								if(resp.getResult().getTxnId() != null)
									responseTxnId = resp.getResult().getTxnId();
							aListener.onFailed(TError.KErrGeneral, getErrorMessage(resp.getErrorCode(), responseTxnId));
						}
					}
					else // null
					{
						// An empty body after passing validation is also resent while attempts
						// remain, else reported as invalid.
						if(executeRetryExpress(aPurchase, aTxnId, aOtherParam, aListener)){}
							//do nothing
						else
							aListener.onFailed(TError.KErrGeneral, mActivity.getString(SdkUtils.msgTransInvalid));
					}
				}
			}
		});
	}
	
	/**
	 * Returns true when a resend was issued. The request goes out before the counter is
	 * incremented; with mMaxTopupAttempts 3 the counter runs 0, 1, 2 through three resends, and at
	 * 3 the method returns false, giving four requests in all.
	 */
	private boolean executeRetryExpress(Purchase aPurchase, String aTxnId, String aOtherParam, final TopupManagerListener aListener)
	{
		boolean willRetry = false;
		
		if(mTopupAttempt < mMaxTopupAttempts)
		{
			NLog.d(KTag, "Google purchase topup failed, retrying...");
			executeTopupBillingExpress(aPurchase, aTxnId, aOtherParam, aListener);
			mTopupAttempt++;
			willRetry = true;
		}
		else
			NLog.d(KTag, "Google purchase topup failed, max attempts reached, will not retry.");
		
		return willRetry;
	}
	
	/**
	 * Generate random Google developer payload.
	 */
    private String genGoogleDevPayload()
    {
        // 130 random bits written in base 32 give at most 26 characters from 0-9 and a-v; leading
        // zeros are dropped, so a payload can be shorter.
        String buffer = new BigInteger(130, mRandom).toString(32);
        return buffer;
    }
	
    /**
     * Get friendly error message for transaction error.
     * @param aErrorCode additional error code from the response (not used)
     * @param aTxId transaction id appended to the message when present
     */
    private String getErrorMessage(int aErrorCode, String aTxId)
    {
    	// Every failure code gets the same default text; only the optional suffix varies, e.g. the
    	// message followed by a new line and "ID: T1" when aTxId is "T1".
    	int stringId = SdkUtils.msgTransactionFailedDefault;
    	
    	String str = null;
    	
    	if(aTxId == null || aTxId.isEmpty())
    		str = mActivity.getString(stringId);
    	else
    		str = mActivity.getString(stringId) + "\nID: " + aTxId;
    	
    	return str;
    }
    
}

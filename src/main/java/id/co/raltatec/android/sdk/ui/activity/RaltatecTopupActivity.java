/*
 * Runs an in-app top-up flow that ends in a Google Play purchase confirmed by the platform server.
 * On start it checks the stored token and last server, then either sends temporary guest users to
 * a credentials update screen or asks the server for supported payment channels, downloading any
 * missing channel icons. Every HTTP reply goes through OnComplete with a task index, including
 * icon fetches numbered from 10 up, and is routed to channel setup, rate handling, top-up
 * initiation or purchase confirmation. For the "default" channel it loads billing rates, picks a
 * denomination (chosen by the user, or matched to a preset sku), initiates a server transaction
 * and runs the purchase through the wallet executor. mGwListener checks the purchase, saves it as
 * pending, posts an express top-up with limited retries, and consumes the purchase once the server
 * accepts it, while shared fields carry state between these asynchronous steps.
 */
package id.co.raltatec.android.sdk.ui.activity;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.payment.IPaymentResult;
import id.co.raltatec.android.payment.google.GoogleWalletPaymentExecutor;
import id.co.raltatec.android.payment.google.GoogleWalletSignatureVerification;
import id.co.raltatec.android.payment.google.IGoogleWalletPaymentListener;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.common.ViewUtil;
import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;
import id.co.raltatec.android.sdk.core.model.SGameServer;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.model.SSupportedChannel;
import id.co.raltatec.android.sdk.core.model.STopUpDenomination;
import id.co.raltatec.android.sdk.core.model.STransaction;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.RateListResponse;
import id.co.raltatec.android.sdk.core.net.response.SupportedChannelListResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupExpressResponse;
import id.co.raltatec.android.sdk.core.net.response.TopupInitResponse;
import id.co.raltatec.android.sdk.ui.adapter.TopupDenominationAdapter;
import id.co.raltatec.android.sdk.ui.dialogfragment.BaseDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.PaymentChannelsDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.TopupDenominationDialogFragment;
import id.co.raltatec.android.sdk.ui.dialogfragment.TopupDialogFragment;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Serves as the payment result receiver and as the item click listener for the denomination grid,
 * so onItemClick receives taps on rates shown by openDenominationDialog.
 */
@SuppressLint("UseSparseArrays")
public class RaltatecTopupActivity extends BaseFragmentActivity
	implements IPaymentResult, AdapterView.OnItemClickListener {
	private static final String KTag = "MGSDK.TopupActivity";
	/**
	 * Each OkHttp call this activity starts is added here so onDestroy can cancel every one still
	 * pending; the list is never cleared while the activity lives.
	 */
	private ArrayList<Call> mCallList;
	/**
	 * The last dialog this activity showed. dismissOpenedDialog removes it, and
	 * isDialogAlreadyOpened checks it so the same dialog type is not stacked twice.
	 */
	private DialogFragment mOpenedDialog;
	/**
	 * Created only when no sku was preset; handleGetRateItems fills rates and then notifies this
	 * adapter so the grid redraws.
	 */
	private TopupDenominationAdapter ratesAdapterList;
	/**
	 * Backing list for the denomination grid, shared with the adapter; it is cleared on back,
	 * before each denomination dialog, and when that dialog is dismissed, so rates never pile up
	 * across reloads.
	 */
	private List<STopUpDenomination> rates = new ArrayList<STopUpDenomination>();

	/**
	 * Filled by checkAndResume from the last selected server and sent with the channel and top-up
	 * initiation requests.
	 */
	private long mServerId;
	private String mDescription = null;
	private int mCharLevel;
	/**
	 * Starts as "" but onCreate overwrites it with the intent extra, which can be null; the cancel
	 * path in openTopupDialog turns null back into "".
	 */
	private String mOtherParam = "";
	/**
	 * Set to 15 when a "default" channel is chosen; onItemClick and mapPaymentProcedureHttpTask
	 * only act on that value, so with any other value no purchase is started.
	 */
	private short mPaymentProcedure;
	/**
	 * Intent extra that changes dismissal routing. When it is 1, dismissing the top-up dialog
	 * finishes the activity, and dismissing the denomination dialog goes back to the channel list
	 * only if there are several channels.
	 */
	private int mShowedPaymentChannels = 0;
	/**
	 * When non-empty, the denomination grid is skipped and the rate with this exact sku is
	 * searched for in the rates reply.
	 */
	private String mSku;

	// CONSTANTS
	private static final int KHttpTaskInitGoogleTopup = 0,
			KHttpTaskInitDifferReferenceGoogleTopup = 1,
			KHttpTaskGetItems = 2,
			KHttpTaskConfirmGplayTransaction = 3,
			KHttpTaskFetchingSupportedChannels = 4,
			KHttpTaskFetchingChannelImageStartingIndex = 10;
	
	// GOOGLE WALLET RELATED
	private GoogleWalletPaymentExecutor mGoogleWallet;
	/**
	 * Read from the manifest in processGoogleWalletPayment. It is used there to build the executor
	 * and in mGwListener to verify the purchase signature.
	 */
	private String mGoogleLicenseKey;
	/**
	 * Regenerated for each payment. The purchase must return the same value, unless the purchase
	 * comes back with KErrAlreadyExists.
	 */
	private String mGoogleDevPayload;
	private STopUpDenomination mSelectedTopup;
	private SecureRandom mRandom = new SecureRandom();
	/**
	 * Server transaction id, taken from an initiation reply or from a stored pending transaction.
	 * It is sent with the express request and appended to failure messages by getErrorMessage.
	 */
	private String mToWalletTxnId;
	/**
	 * Last field of the pipe-separated reference sent with the express top-up.
	 */
	private String mPackageName = null;
	/**
	 * Retry cap for the express request. The first attempt runs with mTopupAttempts at 0, and
	 * doRetryExpress retries while the counter is below 3 and increments it after each retry, so
	 * at most 4 express requests go out per purchase (counter values 0, 1, 2 allow retries; 3
	 * stops).
	 */
	private final int mMaxTopupAttempts = 3;
	private int mTopupAttempts = 0;
	/**
	 * A verified purchase waiting for server confirmation and then consumption.
	 * topupUserOnGooglePurchase and doRetryExpress do nothing without it.
	 */
	private Purchase mPendingGooglePurchase = null;
	/**
	 * Set while an express retry or a consume step is running so back presses are ignored. Any
	 * HTTP reply in OnComplete, and the consume state in mGwListener, set it back to false.
	 */
	private boolean mBackDisallowed = false;
	/**
	 * When true, a back press only resets this flag and keeps the activity open; when false, back
	 * finishes the activity.
	 */
	private boolean mBackStatus;
	/**
	 * Channels from the last channel reply, sorted by descending priority. Each entry that needs
	 * an icon download is also given the task index its icon reply will carry.
	 */
	private List<SSupportedChannel> mSupportedChannelList = new ArrayList<SSupportedChannel>();

	/**
	 * Reads the launch extras, validates the session, and then either starts the credentials
	 * update (request code 9) or requests the payment channel list. Nothing else starts when
	 * checkAndResume fails, because it has already shown a status dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NLog.d(KTag,"onCreate - called");
		super.onCreate(savedInstanceState);
		// A blank layout: all of the visible UI is shown in dialog fragments on top of this
		// activity.
		setContentView(ViewUtil.getLayoutId(this, "activity_blank"));
		mPackageName = getApplicationContext().getPackageName();
		// Created before any request is queued, since every later request call appends to it.
		mCallList = new ArrayList<Call>();

		Intent i = getIntent();
		if (i != null) {
			mShowedPaymentChannels = i.getIntExtra("id.co.raltatec.android.sdk.paymentchannels", 0);
			mOtherParam = i.getStringExtra("id.co.raltatec.android.sdk.topup.otherParam");
			mSku = i.getStringExtra("id.co.raltatec.android.sdk.topup.sku");
			mCharLevel = i.getIntExtra("id.co.raltatec.android.sdk.topup.characterLevel", 0);
			mDescription = i.getStringExtra("id.co.raltatec.android.sdk.topup.description");
		}
		
		boolean isOk = checkAndResume();

		
		if ( isOk ) { 
			// A temporary guest must update credentials first; the result comes back in
			// onActivityResult under request code 9, which then repeats the channel request below.
			boolean bIsGuestUser = SharedPreferencesManager.getInstance(this).loadIsTemporaryGuest();
			if(bIsGuestUser) {
				Intent intent = new Intent(this, RaltatecWelcomeActivity.class);
				intent.putExtra("id.co.raltatec.android.sdk.registration.updateCredentialsMode", true);
				intent.putExtra("id.co.raltatec.android.sdk.requestCode", 9);
				startActivityForResult(intent, 9);
			} else {
				dismissOpenedDialog();
				showConnectingToPlatformDialog(false);

				// An executor without a sku is created here so that onActivityResult has an
				// instance to forward billing results to. processGoogleWalletPayment later
				// replaces it with one bound to the chosen sku and payload.
				mGoogleWallet = GoogleWalletPaymentExecutor.getInstance(this, mGoogleLicenseKey, null, mGoogleDevPayload, mGwListener);
	
				// Filtering criteria for the channel request: the level is always sent and the
				// description only when non-empty. For example, level 12 with an empty description
				// gives just {level=12}.
				Map<String, String> criterias = new HashMap<String, String>();
				criterias.put("level", String.valueOf(mCharLevel));
				if(mDescription!=null && !mDescription.isEmpty()){
					criterias.put("description", mDescription);
				}
			
				String market  = ManifestData.getMarket(this);
            
				// The reply is handed to OnComplete as KHttpTaskFetchingSupportedChannels (4),
				// which sorts the channels and starts the icon downloads.
				mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).postSupportedChannelsPckg(getPlatform(), mServerId, getMgToken(), mSku, mOtherParam,  market, criterias,
					new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
						@Override
						public void OnOkComplete(int aStatusCode, byte[] aResponse) {
							OnComplete(KHttpTaskFetchingSupportedChannels, aStatusCode, aResponse);						
						}
					}));
			}
		}
	}
	
	/**
	 * Returns true only when a non-empty token is stored and a last server exists, and stores that
	 * server's id in mServerId. In each failing case it shows a status dialog itself, so callers
	 * only need to stop.
	 */
	private boolean checkAndResume() {
		boolean ret = false;
		
		String token = mPrefsManager.loadMgToken();
		if (token.length() == 0) {
			NLog.d(KTag, "Authentication token is null, disallow topup.");
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgInvalidToken), true);
		} else {
			SGameServer gs = mPrefsManager.loadLastServer();
			if (gs != null) {
				mServerId =  gs.getServerId();
				ret = true;
			} else {
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgServerNotSelected), true);
			}
		}
		
		return ret;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reports the resume to the SDK event hooks, tagged with this activity's log tag.
    	RaltatecAndroidSdk.getInstance(this).events().onResume(this, KTag);
    }
    
    @Override
    public void onBackPressed() {
		NLog.d(KTag, "Back button pressed.");
		// Back is ignored while an express retry or a consume step is running, so the user cannot
		// leave the activity mid-confirmation.
		if (mBackDisallowed) {
			NLog.d(KTag, "Back action is disallowed, ignoring action.");
		} else {
			rates.clear();
			if(mBackStatus){
				mBackStatus = false;
			}else{
				finish();
			}			
		}
    }

	/**
	 * Single entry point for every HTTP reply. The first argument is the task index: 3 goes to
	 * purchase confirmation, 4 to channel setup, values from 10 up to 10 plus the channel count to
	 * icon replies, and anything else (0, 1, 2) to rate loading or top-up initiation.
	 */
	public void OnComplete(int aIndex, int aStatusCode, byte[] aResponse) {
		NLog.d(KTag,"OnComplete - " + aIndex); // called when done getting response from http
		// Any reply ends a waiting period, so back is allowed again here; doRetryExpress and the
		// consume branches may block it again.
		mBackDisallowed = false;
		if (aIndex == KHttpTaskConfirmGplayTransaction) {
			handleGoogleWalletTransactionResult(aStatusCode, aResponse);
		} else if (aIndex == KHttpTaskFetchingSupportedChannels) {
			// validateResponse returns null for a usable reply and a user-facing message
			// otherwise.
			String message = SdkUtils.validateResponse(this, aStatusCode, aResponse);
			if (message != null) {
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, message, true);
			} else {
				NLog.d(KTag, "JHttpTask Index: " + aIndex + ", Response content: " + new String(aResponse));
				final SupportedChannelListResponse resp = MgSdkResponseParser.ToResponse(aResponse, SupportedChannelListResponse.class);
				if (resp == null) {
					hideLoadingDialog();
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgFailedToConnectPleaseTryAgain), true);
				} else if (resp.getChannels()!=null&&resp.getChannels().size()>0) {
				
						// Highest priority first.
						Collections.sort(resp.getChannels(), new Comparator<SSupportedChannel>() {
							@Override
							public int compare(SSupportedChannel lhs, SSupportedChannel rhs) {
								// Comparing rhs to lhs reverses the natural order, so priorities
								// 1, 5, 3 end up as 5, 3, 1.
								Integer rhsPriority = rhs.getPriority();
								return rhsPriority.compareTo(lhs.getPriority());
							}
						});
					
					mSupportedChannelList.clear();
					mSupportedChannelList.addAll(resp.getChannels());
					// Icon fetches get indexes from 10 upward, so they never collide with task
					// indexes 0 to 4 in OnComplete.
					int index = KHttpTaskFetchingChannelImageStartingIndex;
							
					for (SSupportedChannel channel : mSupportedChannelList) {
						// A channel without an icon URL, or whose icon file is already on disk, is
						// ready at once and needs no request.
						if (channel.getIconUrl() == null || channel.getIconUrl().length() <= 0) {
							channel.setReady(true);							
						} else {	
							final String filename = SdkUtils.getFileNameFromUrl(channel.getIconUrl());
							if (SdkUtils.isFileExist(this, filename)){
								
								channel.setReady(true);
							
							} else {
								NLog.d(KTag, "Fetching index " + index + " for image: " + channel.getIconUrl());
								// A final copy of the current index is made for the listener,
								// because index keeps changing in the loop.
								final int indexTemp = index;
								mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).getImageRequestPckg(channel.getIconUrl(), 
										new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
									@Override
									public void OnOkComplete(int aStatusCode, byte[] aResponse) {
										OnComplete(indexTemp, aStatusCode, aResponse);
									}
								}));
								index++;
								// The channel remembers its request index so the icon reply can be
								// matched back to it in OnComplete.
								channel.setIndex(indexTemp);
							}
						}						
					}
					
					// If no icon download was started, the dialog opens now. Otherwise it opens
					// when the last icon reply makes every channel ready.
					if (index == KHttpTaskFetchingChannelImageStartingIndex) {
						hideLoadingDialog();
						openPaymentChannelsDialog();
					}
					
				} else {
					hideLoadingDialog();
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgNoTopupOptions), true);
				}
			}
		} else if (aIndex >= KHttpTaskFetchingChannelImageStartingIndex && 
				aIndex < KHttpTaskFetchingChannelImageStartingIndex + mSupportedChannelList.size()){
			NLog.d(KTag, "Image fetching index: " + aIndex);
			
			// The ready count is rebuilt over all channels after each icon reply, so the dialog
			// opens exactly when the final outstanding icon arrives, whatever order the replies
			// come in.
			int channelsReady = 0;
            
			for (SSupportedChannel channel : mSupportedChannelList) {
				if (aIndex == channel.getIndex()) {
					NLog.d(KTag, "asd: "+aResponse);
					NLog.d(KTag, "asd: "+aResponse.length);
					// The downloaded bytes are decoded and saved under the file name taken from
					// the URL, which is the same name the cache check above looks for.
					Bitmap bmImg = BitmapFactory.decodeByteArray(aResponse, 0,aResponse.length);
					SdkUtils.saveImageToInternal(this, bmImg, SdkUtils.getFileNameFromUrl(channel.getIconUrl()));
					channel.setReady(true);
				}
				
				if (channel.isReady())
					channelsReady++;
			}
			
			NLog.d(KTag,"NumOf Ready channels: " + channelsReady);
			if (channelsReady == mSupportedChannelList.size()) {
				NLog.d(KTag,"all image is ready");
				hideLoadingDialog();
				openPaymentChannelsDialog();
			}
		} else {
			// The remaining tasks are rate loading (2) and the two top-up initiation tasks (0 and
			// 1).
			hideLoadingDialog();
			// Validate response
			String message = SdkUtils.validateResponse(this, aStatusCode, aResponse);
			if (message != null) {
				SdkUtils.showStatusDialog(this, message, false);
			} else {
				NLog.d(KTag, "JHttpTask Index: " + aIndex + ", Response content: " + new String());
				if(aIndex == KHttpTaskGetItems){
					handleGetRateItems(aStatusCode, aResponse);
				}else{
					TopupInitResponse topUp = MgSdkResponseParser.ToResponse(aResponse, TopupInitResponse.class);
					if (topUp == null) {
						SdkUtils.showStatusDialog(this, getString(SdkUtils.msgFailedToConnectPleaseTryAgain), true);
					} else if (topUp.getError()==-405) {
						SdkUtils.showStatusDialog(this, getString(SdkUtils.msgMethodNotSupported), true);
					} else {
						String txn = topUp.getTxnId();
						// A reply without a transaction id cannot be paid against, so it ends as
						// "transaction not found".
						if(!(txn==null || txn.length()==0)){
							// A plain initiation starts a new Play purchase. A different-reference
							// initiation reuses the purchase already held in
							// mPendingGooglePurchase and sends the express request again with the
							// new id and a reset attempt counter.
							if (aIndex == KHttpTaskInitGoogleTopup) {
								mToWalletTxnId = txn;
								processGoogleWalletPayment(false);
							} else if (aIndex == KHttpTaskInitDifferReferenceGoogleTopup) {
								NLog.d(KTag, "KHttpTaskInitDifferReferenceGoogleTopup triggered");
								mToWalletTxnId = txn;
								mTopupAttempts = 0;
								topupUserOnGooglePurchase();
							}
						}else{
							hideLoadingDialog();	
							SdkUtils.showStatusDialog(this, getString(SdkUtils.msgTransNotFound), true);
						}

					}
				}
			}
		}
	}

	@Override
	public void onTransactionComplete(TError aError, final String aMessage) {
		NLog.d(KTag, "onTransactionComplete - aError: " + aError.toString());
		NLog.d(KTag, "onTransactionComplete - aMessage: " + aMessage);
		hideLoadingDialog();
		if (aError == TError.KErrNone) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.lblTxnSuccessStr), true);
		} else if (aError == TError.KErrAbort) {
			int duration = 2000;
			SdkUtils.showBelowToast(getApplicationContext(), getString(SdkUtils.msgTransCancelled, duration));
		} else {
			SdkUtils.showStatusDialog(this, aMessage, false);
		}
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		NLog.d(KTag, String.format("onActivityResult - Request code: %d  Result code: %d", aRequestCode, aResultCode));
		boolean gwEvent = false;
		if (mGoogleWallet != null)
			gwEvent = mGoogleWallet.handleActivityResult(aRequestCode, aResultCode, aData);
		
		if (gwEvent) {
			if (aResultCode == RESULT_OK) {
				NLog.d(KTag, "Google payment is successful.");
			} else {
				NLog.d(KTag, "Google payment failed. Result code: " + aResultCode);
				// After a failed or cancelled purchase, users who picked from the grid go back to
				// it, while a preset sku ends the activity.
				if(mSku==null || mSku.isEmpty()){
					openDenominationDialog();
				}else{
					finish();
				}
			}
		} else {
			super.onActivityResult(aRequestCode, aResultCode, aData);
			// 9: welcome activity (credentials update) request
			if (aRequestCode == 9) {
				if (aResultCode == RESULT_OK) {
					// Reloads the token and server id after the credentials update, then repeats
					// the channel request from onCreate.
					checkAndResume();
					Map<String, String> criterias = new HashMap<String, String>();
					criterias.put("level", String.valueOf(mCharLevel));
					if(mDescription!=null && !mDescription.isEmpty()){
						criterias.put("description", mDescription);
					}
					String market  = ManifestData.getMarket(this);
					showConnectingToPlatformDialog(false);
					mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).postSupportedChannelsPckg(getPlatform(), mServerId, getMgToken(), mSku, mOtherParam, market, criterias,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int aStatusCode, byte[] aResponse) {
								OnComplete(KHttpTaskFetchingSupportedChannels, aStatusCode, aResponse);						
							}
					}));
				}else {
					this.setResult(RESULT_CANCELED);
					this.finish();
				}
			} else if (aRequestCode == 11) {
				// 11: webview topup page request
				openPaymentChannelsDialog();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
		// Items in the grid are rate entries; a null one cannot be bought.
		STopUpDenomination topUp = (STopUpDenomination) aParent.getItemAtPosition(aPosition);
		if (topUp == null) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgCantExecTrans), false);
		} else {
			
			// 15: Google Play topup procedure
			if(mPaymentProcedure == 15){
				// The pending transaction check runs before any new initiation, so an unfinished
				// earlier purchase of the same sku is resumed instead.
				checkGoogleWalletTxnExists(topUp);
			}			
		}
	}
	
	/**
	 * Posts a top-up initiation for the chosen rate only when the current procedure maps to a
	 * payment task; any other procedure sends nothing. The reply index comes from that mapping,
	 * which is 0 for procedure 15.
	 */
	private void initTopup(STopUpDenomination aTopup) {
		NLog.d(KTag, "Executing purchase to wallet for value: " + aTopup.getValue() + " - sku: " + aTopup.getSku());
		mSelectedTopup = aTopup;
		final int httpTask = mapPaymentProcedureHttpTask(mPaymentProcedure);
		
		if ( isPaymentTask( httpTask ) ) {
			mCallList.add( MgSdkOkHttp3RequestFactory.getInstance(this).postTopupInitiationRequestPckg(mServerId, mPaymentProcedure, getMgToken(),
					(int) aTopup.getId(), aTopup.getSku(), mOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
						@Override
						public void OnOkComplete(int aStatusCode, byte[] aResponse) {
							OnComplete( httpTask, aStatusCode, aResponse);
						}
					}) );
		}
	}
	
	/**
	 * Sends the same initiation request as initTopup, but its reply is routed as task 1, so
	 * OnComplete reuses mPendingGooglePurchase instead of starting a new Play purchase.
	 */
	private void initGWDifferReferenceTopup(STopUpDenomination aTopup) {
		NLog.d(KTag, "Executing purchase to wallet for value: " + aTopup.getValue() + " - sku: " + aTopup.getSku());
		mSelectedTopup = aTopup;
		
		mCallList.add( MgSdkOkHttp3RequestFactory.getInstance(this).postTopupInitiationRequestPckg(mServerId, mPaymentProcedure, getMgToken(),
				(int) aTopup.getId(), aTopup.getSku(), mOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse) {
						OnComplete(KHttpTaskInitDifferReferenceGoogleTopup, aStatusCode, aResponse);
					}
				}) );
	}

	/**
	 * Procedure 15 maps to task 0; every other value gives -1, which isPaymentTask rejects.
	 */
	private int mapPaymentProcedureHttpTask(short paymentProcedure) {
		if(paymentProcedure == 15) {
			return KHttpTaskInitGoogleTopup;
		} else {
			return -1;
		}
	}

	/**
	 * Returns true for task 0 only; all the other listed tasks and unknown values fall through to
	 * false.
	 */
	private Boolean isPaymentTask(int task) {
		switch(task) {
		case KHttpTaskInitGoogleTopup:
			return true;
		case KHttpTaskInitDifferReferenceGoogleTopup:
		case KHttpTaskGetItems:
		case KHttpTaskConfirmGplayTransaction:
		case KHttpTaskFetchingSupportedChannels:
		default:
			return false;
		}
	}
	
	/**
	 * If a pending transaction is stored for this sku, its transaction id is reused and the
	 * purchase runs as an old one without a new server initiation. Otherwise the open dialog is
	 * closed and a fresh initiation is requested.
	 */
	private void checkGoogleWalletTxnExists(STopUpDenomination aSelectedTopup) {
		NLog.d(KTag, "checkGoogleWalletTxnExists()");
		mSelectedTopup = aSelectedTopup;
		STransaction lastTransaction = mPrefsManager.getTransactionFromSku(mSelectedTopup.getSku());
		if (lastTransaction != null) {
			NLog.d(KTag, "Processing Google Wallet Pending Transaction");
			mToWalletTxnId = lastTransaction.getTxnId();
			processGoogleWalletPayment(true);
		} else {
			dismissOpenedDialog();
			NLog.d(KTag, "go to initTopup()");
			initTopup(mSelectedTopup);
		}
	}
	
	private void dismissOpenedDialog() {
		// commitAllowingStateLoss lets the removal go through even after the activity state was
		// saved. The field keeps its old reference.
		if (mOpenedDialog != null)
			getFragmentManager().beginTransaction().remove(mOpenedDialog).commitAllowingStateLoss();
	}
	
	/**
	 * Builds a new wallet executor for the selected sku with a fresh developer payload and starts
	 * the Play purchase. Results come back through onActivityResult and mGwListener.
	 */
	private void processGoogleWalletPayment(boolean aOldTxn) {
		NLog.d(KTag, "processGoogleWalletPayment() aOldTxn: " + aOldTxn);
		mGoogleLicenseKey = ManifestData.getGplusLicenseKey(this);
		// Without a license key from the manifest, no purchase can be started or verified, so the
		// flow stops with a permission message.
		if (mGoogleLicenseKey == null) {
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgAppNoOpPerm), false);
		} else {
			mGoogleDevPayload = genGoogleDevPayload();
			NLog.d(KTag, String.format("Executing Google Wallet payment - SKU: %s  Dev Payload: %s  License: %s",
									mSelectedTopup.getSku(), mGoogleDevPayload, mGoogleLicenseKey));
			mGoogleWallet = GoogleWalletPaymentExecutor.getInstance(this, mGoogleLicenseKey, mSelectedTopup.getSku(), mGoogleDevPayload, mGwListener);
			mGoogleWallet.execute();
			
			final String waitMsg;
			if (aOldTxn) waitMsg = getString(SdkUtils.msgProcessingPendingTxn );
			else    waitMsg = getString(SdkUtils.lblWaitThirdPartyStr);
			
			NLog.d(KTag, "Does not show loading");
		}
	}

	private String genGoogleDevPayload() {
		// 130 random bits written in base 32 take at most 26 characters, since each digit holds 5
		// bits.
		return new BigInteger(130, mRandom).toString(32);
	}

	/**
	 * Checked by topupUserOnGooglePurchase; when true, a status dialog is shown instead of sending
	 * the express request.
	 */
	private boolean madeItFail = false;
	/**
	 * Saves the purchase as a pending transaction first, so a top-up that never completes can be
	 * found again by sku, and then asks the server to credit it. It does nothing when no purchase
	 * is pending.
	 */
	private void topupUserOnGooglePurchase() {
		if (mPendingGooglePurchase != null) {
			NLog.d(KTag, String.format("topupUserOnGooglePurchase - attempt %d of %d...", mTopupAttempts, mMaxTopupAttempts));
			
			// Stored with the server transaction id, the Play order id, the sku, a zero amount and
			// the extra parameter; mGwListener later compares the stored order id with a new
			// purchase of the same sku.
			final STransaction transaction = new STransaction(mToWalletTxnId, mPendingGooglePurchase.getOrderId(), mPendingGooglePurchase.getSku(), 0, mOtherParam);
			mPrefsManager.savePendingTransaction(transaction);
			
			// The reference packs the sku, order id, payload, purchase token and package name,
			// separated by pipes: sku|order|payload|token|package.
			final String reference = String.format("%s|%s|%s|%s|%s", mPendingGooglePurchase.getSku(),
							mPendingGooglePurchase.getOrderId(), mPendingGooglePurchase.getDeveloperPayload(),
							mPendingGooglePurchase.getToken(), mPackageName);
			if (madeItFail) {
				// simulated error for development testing
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, "Test Error", true);
			} else {
				mCallList.add( MgSdkOkHttp3RequestFactory.getInstance(this).postExpressTopupRequestPckg(mToWalletTxnId, reference, getMgToken(), new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse) {
						OnComplete(KHttpTaskConfirmGplayTransaction, aStatusCode, aResponse);
						} 
					} ));
			}
		}
	}

	/**
	 * Requests the rate list for the current procedure and preset sku; the reply comes back as
	 * task 2, which goes to handleGetRateItems. The loading dialog is shown after the request is
	 * queued.
	 */
	public void getBillingRates(String aOtherParam) {
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(this).getBillingRates(mPaymentProcedure, getMgToken(), mSku, aOtherParam, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					@Override
					public void OnOkComplete(int aStatusCode, byte[] aResponse) {
						OnComplete(KHttpTaskGetItems, aStatusCode, aResponse);
					} 
				}) );
		showConnectingToPlatformDialog(false);
	}
	
	@Override
	public void onDestroy() {
		NLog.d(KTag, "onDestroy()");
		// Every queued call is cancelled so no reply reaches this activity after it is destroyed,
		// and the wallet executor is released.
		super.onDestroy();
		
		for (Call call : mCallList) {
			call.cancel();
		}

		if (mGoogleWallet != null) mGoogleWallet.dispose();
	}
	
	/**
	 * Menampilkan dialog yang akan menampilkan berbagai jenis pembayaran yang dapat dipakai oleh pemain
	 */
	private void openPaymentChannelsDialog() {
		NLog.d(KTag, "openPaymentChannelsDialog()");
		// Opening again while the picker is already showing is a no-op.
		if (isDialogAlreadyOpened(mOpenedDialog, "PaymentChannelsDialogFragment")) {
			return;
		}
		
		if (mSupportedChannelList != null && mSupportedChannelList.size() > 0) {
			// With a single channel, the picker is skipped. A "default" channel goes to Google
			// Play (from rates for a preset sku, otherwise from the grid); a "web" channel opens a
			// web page with request code 11 and finishes the activity when it is dismissed. Any
			// other type does nothing.
			if (mSupportedChannelList.size() == 1) {
				NLog.d(KTag, "Only one web channel is supported. Immediately open the view.");
				final SSupportedChannel chan = mSupportedChannelList.get(0);
				RaltatecAndroidSdk.getInstance(this).events().onNavigate(chan.getLabel());
				if (chan.getType().equals("default")) {
					NLog.d(KTag, "Only default channel is supported. Open Google Wallet");
					mPaymentProcedure = 15;
					if(mSku!=null&&!mSku.isEmpty()){
						getBillingRates(mOtherParam);
					}else{
						openDenominationDialog();
					}
				} else if (chan.getType().equals("web")) {
					NLog.d(KTag, "Launching other topup page - url: " + chan.getUrl());
					launchWebviewActivity(chan.getUrl(), 11, new BaseDialogFragment.MGDialogFragmentListener() {
						@Override
						public void onDismiss() {
							RaltatecTopupActivity.this.finish();
						}
					});
				}
			} else {
				
				// With several channels a picker is shown. Choosing a web channel returns to the
				// picker when its page is dismissed, while a default channel continues the Play
				// flow.
				final PaymentChannelsDialogFragment popupDialog = PaymentChannelsDialogFragment.newInstance(this, mShowedPaymentChannels, mSku, mDescription);
				popupDialog.setPaymentChannelsDialogFragmentListener(new PaymentChannelsDialogFragment.PaymentChannelsDialogFragmentListener() {
					@Override
					public void onChannelSelected(SSupportedChannel channel) {		
						NLog.d(KTag, "onChannelSelected: " + channel.getLabel());
						RaltatecAndroidSdk.getInstance(RaltatecTopupActivity.this).events().onNavigate(channel.getLabel());
						// The picker closes only when no sku was preset; with a preset sku it
						// stays while the rates load and the purchase starts.
						if(mSku==null||mSku.isEmpty()){
							popupDialog.dismiss();
						}
						if (channel.getType().equals("default")) {
							mPaymentProcedure = 15;
							if(mSku!=null&&!mSku.isEmpty()){
								getBillingRates(mOtherParam);
							}else{
								openDenominationDialog();
							}
						} else if (channel.getType().equals("web")) {
							NLog.d(KTag, "Launching other topup page - url: " + channel.getUrl());
							launchWebviewActivity(channel.getUrl(), 11, new BaseDialogFragment.MGDialogFragmentListener() {
								@Override
								public void onDismiss() {
									openPaymentChannelsDialog();
								}
							});
						}						
					}
				});
				// The list is handed over before showing, and the new picker replaces whatever
				// dialog was open.
				popupDialog.setSupportedChannelList(mSupportedChannelList);
				dismissOpenedDialog();
				popupDialog.showDialog(getFragmentManager());

				mOpenedDialog = popupDialog;
			}
		}
	}
	
	private void openTopupDialog(final TopupDialogFragment.TopupDialogEnum aTopupEnum, final STopUpDenomination aItem) {
		openTopupDialog(aTopupEnum, aItem, false, null);
	}
	
	/**
	 * Shows the top-up result dialog for an item. Buy now starts a new initiation for the same
	 * item, and cancel returns the selected top-up's details to the caller with RESULT_OK.
	 */
	private void openTopupDialog(final TopupDialogFragment.TopupDialogEnum aTopupEnum, final STopUpDenomination aItem, boolean aTopupFromMGWallet, SMember aMember) {
		
		if (isDialogAlreadyOpened(mOpenedDialog, "TopupDialogFragment")){
			return; 
		}
				
		final TopupDialogFragment popupDialog = TopupDialogFragment.newInstance(this, aTopupEnum, aItem, aMember);
		popupDialog.setClickHandler( new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				dismissOpenedDialog();
				if (aView == popupDialog.getBtnBuyNow()) {
					initTopup(aItem);
				} else if (aView == popupDialog.getBtnCancel()) {
					// set the result code and data
					Intent intent = new Intent();
					// The returned extras come from mSelectedTopup, which was set when the
					// purchase started, not from aItem.
					intent.putExtra("id.co.raltatec.android.sdk.topup.sku", mSelectedTopup.getSku());
					intent.putExtra("id.co.raltatec.android.sdk.topup.otherParam", mOtherParam == null ? "" : mOtherParam);
					intent.putExtra("id.co.raltatec.android.sdk.topup.pointAmount", mSelectedTopup.getValue());
					intent.putExtra("id.co.raltatec.android.sdk.topup.inGameValue", mSelectedTopup.getInGameValue());
					RaltatecTopupActivity.this.setResult(RESULT_OK, intent);
					finish();
				}				
			}
		});
		// Dismissal goes back one step: it finishes the activity when launched with channel mode
		// 1, reopens the grid when no sku was preset, and otherwise reopens the channel picker.
		popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
			@Override
			public void onDismiss() {
				if (mShowedPaymentChannels == 1) {
					finish();
				} else if(mSku==null||mSku.isEmpty()){
					openDenominationDialog();
				} else {
					openPaymentChannelsDialog();
				}
			}
		});
		dismissOpenedDialog();
		popupDialog.showDialog(getFragmentManager());
		mOpenedDialog = popupDialog;
	}

	/**
	 * Clears the old rates, shows the grid only when no sku was preset, and always requests fresh
	 * rates. With a preset sku, handleGetRateItems then looks for that sku instead of filling the
	 * grid.
	 */
	private void openDenominationDialog() {
		NLog.d(KTag, "Open Topup Denomination Dialog");
		if (isDialogAlreadyOpened(mOpenedDialog, "TopupDenominationDialogFragment"))
			return;
		rates.clear();
		final TopupDenominationDialogFragment popupDialog = TopupDenominationDialogFragment.newInstance(RaltatecTopupActivity.this);
		popupDialog.setListener(new BaseDialogFragment.MGDialogFragmentListener() {
			@Override
			public void onDismiss() {
				// In channel mode 1, dismissing returns to the picker only when there is more than
				// one channel to choose from; otherwise it finishes.
				if (mShowedPaymentChannels == 1) {
					if(mSupportedChannelList.size()>1){
						openPaymentChannelsDialog();
					}else{
						finish();
					}
				} else {
					rates.clear();
					openPaymentChannelsDialog();
				}
			}
		});
		if(mSku==null||mSku.isEmpty()){
			ratesAdapterList = new TopupDenominationAdapter(this, rates);
			popupDialog.setGvDenominationAdapter(ratesAdapterList);
			popupDialog.setGvDenominationItemClickListener(this);
			dismissOpenedDialog();
			popupDialog.showDialog(getFragmentManager());
			mOpenedDialog = popupDialog;
		}
		getBillingRates(mOtherParam);
	}
	
	/**
	 * Sends the express request again if attempts remain and a purchase is pending, blocking back
	 * until the reply arrives. It returns false when the cap is reached, so the caller shows the
	 * failure instead.
	 */
	private boolean doRetryExpress() {
		boolean retry = false;
		if (mTopupAttempts < mMaxTopupAttempts && mPendingGooglePurchase != null) {
			NLog.d(KTag, "Google purchase topup failed, retrying...");
			mBackDisallowed = true;
			topupUserOnGooglePurchase();
			retry = true;
			++mTopupAttempts;
		} else {
			NLog.d(KTag, "Google purchase topup failed, max attempts reached, will not retry.");
		}
		
		return retry;
	}
	
	/**
	 * Handles the server's answer to the express top-up. Failed transport, an empty body or an
	 * unreadable reply use the retry budget; known error codes trigger consumption or a final
	 * message.
	 */
	private void handleGoogleWalletTransactionResult(int aStatusCode, byte[] aResponse) {
		NLog.d(KTag, "Google Play topup transaction response...");
		String message = SdkUtils.validateResponse(this, aStatusCode, aResponse);
		if (message != null) {
			// A validation failure is retried first; the message is shown only after retries run
			// out.
			if (!doRetryExpress())
				SdkUtils.showStatusDialog(this, message, true);
		} else if (aResponse != null) {
			final TopupExpressResponse resp = MgSdkResponseParser.ToResponse(aResponse, TopupExpressResponse.class);
			// An unreadable answer is retried like a failed connection. Error 0 consumes the
			// purchase directly; -2202 and 999999 go through consumePendingPurchase instead.
			if (resp == null) {
				if (!doRetryExpress())
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgFailedToConnectPleaseTryAgain), true);
			} else if (resp.getError() == TError.KErrNone.Number()) {
				NLog.d(KTag,"OnComplete - Consuming Success Transaction");
				mBackDisallowed = true;
				// Consumption finishes in mGwListener under state 3, which removes the pending
				// transaction and shows the success dialog, so back stays blocked until then.
				mGoogleWallet.consumePurchase(mPendingGooglePurchase);
			} else if(resp.getError() == -2202) {
				NLog.d(KTag,"OnComplete - Consuming Pending Success Transaction");
				mBackDisallowed = true;
				mGoogleWallet.consumePendingPurchase(mPendingGooglePurchase);
			} else if(resp.getError() == 999999) {
				NLog.d(KTag,"OnComplete - Consuming Test Transaction Succeed");
				mBackDisallowed = true;
				mGoogleWallet.consumePendingPurchase(mPendingGooglePurchase);
			} else if (resp.getError()==-405) {
				NLog.d(KTag, "OnComplete - Operation not supported");
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgMethodNotSupported), true);
			} else {
				NLog.d(KTag,String.format("OnComplete - error: %s, message: %s", resp.getError() , resp.getMessage()));
				// A transaction id returned with the error replaces the current one, so the
				// failure message shows the id the server reported.
				if (resp.getResult() != null && resp.getResult().getTxnId() != null)
					mToWalletTxnId = resp.getResult().getTxnId();
				
				hideLoadingDialog();
				SdkUtils.showStatusDialog(this, getErrorMessage(resp.getErrorCode()), true);
			}
		} else if (!doRetryExpress()) {
			mPendingGooglePurchase = null;
			hideLoadingDialog();
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgTransInvalid), true);
		}
	}
	
	private void handleGetRateItems(int aStatusCode, byte[] aResponse) {
		// Without a preset sku the rates fill the grid. With a preset sku the first rate whose sku
		// matches goes to the pending transaction check, and if none matches the user sees "no
		// top-up options".
		final RateListResponse resp = MgSdkResponseParser.ToResponse(aResponse, RateListResponse.class);
		if (resp != null) {
			if (resp.getRates() != null){
				if(mSku==null||mSku.isEmpty()){
					NLog.d(KTag, "No Item Choosed before, fill in rates");
					rates.addAll(resp.getRates());	
					ratesAdapterList.notifyDataSetChanged();
				}else{
					for(STopUpDenomination rate : resp.getRates()){
						// Only the first matching rate is used; the return stops the search and
						// skips the not-found message below.
						if(rate.getSku().equals(mSku)){
							final int httpTask = mapPaymentProcedureHttpTask(mPaymentProcedure);
							if ( isPaymentTask( httpTask ) ) {
								if (httpTask == KHttpTaskInitGoogleTopup) {
									checkGoogleWalletTxnExists(rate);
								}
							}
							
							return;
						}
						
					}
					NLog.d(KTag, "Item Not Found");
					dismissOpenedDialog();
					SdkUtils.showStatusDialog(this, getString(SdkUtils.msgNoTopupOptions), true);
					return;
				}
				
			}else{					
				SdkUtils.showStatusDialog(this, getString(SdkUtils.msgNoTopupOptions), true);
			}
		} else{
			SdkUtils.showStatusDialog(this, getString(SdkUtils.msgFailedToConnectPleaseTryAgain), true);			
		}
	}
	
	/**
	 * Receives the wallet executor's state callbacks and returns whether each was handled. False
	 * is returned for a mismatched sku or payload, for a new order that needs a fresh initiation,
	 * and for a general purchase error.
	 */
	private IGoogleWalletPaymentListener mGwListener = new IGoogleWalletPaymentListener() {
		
		@Override
		public boolean onPaymentState(GoogleWalletPaymentExecutor aGwExecutor, byte aGwState, TError aError, Purchase aPurchase){
			boolean callbackStatus = false;
			switch(aGwState){
			// Setup, inventory query and purchase-available states are only logged and reported as
			// handled.
			case 0: // EGwStateSetup
				NLog.d(KTag, "EGwStateSetup - err: " + aError.toString());
				callbackStatus = true;
				break;
			case 1: // EGwStateQueryInventory
				NLog.d(KTag, "EGwStateQueryInventory - err: " + aError.toString());
				callbackStatus = true;
				break;
			case 4: // EGwStatePurchaseAvailable
				NLog.d(KTag, "EGwStatePurchaseAvailable - err: " + aError.toString());
				callbackStatus = true;
				break;
			case 3: // EGwStateConsume
				NLog.d(KTag, "EGwStateConsume - err: " + aError.toString());
				// The pending transaction is removed in both outcomes, and both show the purchase
				// success dialog. The consume step is over, so back is allowed again.
				mBackDisallowed = false;
				// The stored pending transaction for this sku is removed whether or not
				// consumption reported KErrAlreadyExists, and both outcomes show the same success
				// dialog.
				mPrefsManager.removePendingTransactionFromSku(aPurchase.getSku());
				hideLoadingDialog();
				if (aError == TError.KErrAlreadyExists) {
					dismissOpenedDialog();
					openTopupDialog(TopupDialogFragment.TopupDialogEnum.PurchaseSuccess, mSelectedTopup);
					callbackStatus = true;
				} else {
					dismissOpenedDialog();
					openTopupDialog(TopupDialogFragment.TopupDialogEnum.PurchaseSuccess, mSelectedTopup);
					callbackStatus = true;
				}
				break;
			case 2: // EGwStatePurchaseComplete
				NLog.d(KTag, "EGwStatePurchaseComplete - err: " + aError.toString());
				// Only a successful purchase, or one the store reports as already owned, is
				// checked and sent to the server.
				if (aError == TError.KErrNone || aError == TError.KErrAlreadyExists) {
					String skuCheck = mSelectedTopup.getSku();
					String sku = aPurchase.getSku();
					String orderId = aPurchase.getOrderId();
					String devPayload = aPurchase.getDeveloperPayload();
					String purchaseToken = aPurchase.getToken();
					NLog.d(KTag,String.format("SKU: %s  order id: %s  payload: %s  purchaseToken: %s",
								sku, orderId, devPayload, purchaseToken));
					
					// The purchased sku must equal the selected one, and except for already-owned
					// purchases the payload must equal the one generated for this payment; any
					// mismatch stops the flow with an invalid transaction message.
					if (skuCheck.compareTo(sku) != 0) {
						NLog.e(KTag, String.format("Mismatched SKU - Expected: %s  Found: %s", mSelectedTopup.getSku(), sku));
						SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgTransInvalid), true);
						return false;
					} else if (aError != TError.KErrAlreadyExists &&
							mGoogleDevPayload.compareTo(devPayload) != 0) {
						NLog.e(KTag,String.format("Mismatched dev payload - Expected: %s  Found: %s", mGoogleDevPayload, devPayload));
						SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgTransInvalid), true);
						return false;
					} else {
						String originalJSon = aPurchase.getOriginalJson();
						String signature = aPurchase.getSignature();
													
						boolean isValid = false;
						
						// The purchase JSON and signature are checked against the app license key
						// before anything is sent to the server.
						isValid = GoogleWalletSignatureVerification.verify(mGoogleLicenseKey, originalJSon, signature);

						if (!isValid) {
							NLog.e(KTag, "Google Wallet transaction response signature mismatch");
							SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgTransVerifyFail), true);
						} else {
							// A stored transaction for the same sku is compared with the new
							// purchase by order id to decide whether its server transaction can be
							// reused.
							STransaction transaction = mPrefsManager.getTransactionFromSku(mSelectedTopup.getSku());
							
							if(transaction!=null){
								NLog.d(KTag, "MPG is exists, check reference");
								String googleOrderId = transaction.getGoogleOrderId();
								// A non-empty stored order id that differs from the new purchase
								// means the stored transaction belongs to another purchase. It is
								// removed and a new initiation is made, whose reply resumes the
								// express step through task 1.
								if(!googleOrderId.isEmpty()&&!googleOrderId.equals(aPurchase.getOrderId())){
									NLog.d(KTag, "Google Wallet order id is different, create new init and delete old transaction");
									mPrefsManager.removePendingTransactionFromSku(transaction.getSku());
									mPendingGooglePurchase = aPurchase;
									initGWDifferReferenceTopup(mSelectedTopup);
									return false;//callback not consumed
								}	
							}
							
							// The normal path: keep the purchase, reset the retry counter, and
							// send the first express request.
							mPendingGooglePurchase = aPurchase;
							mTopupAttempts = 0;
							topupUserOnGooglePurchase();
						}
					}	
					callbackStatus = true;
				} else if (aError == TError.KErrGeneral) {
					callbackStatus = false;
					NLog.e(KTag, "Google Wallet transaction error");
					SdkUtils.showStatusDialog(RaltatecTopupActivity.this, getString(SdkUtils.msgNoTopupOptions), true);					
				} else {
					callbackStatus = true;
				}
				break;
               }
			return callbackStatus;
		}
	};

	/**
	 * Returns the default failure text, with the current transaction id appended on a new line as
	 * "ID: " followed by the id when one is known.
	 */
	private String getErrorMessage(int aErrorCode) {
		int strInt = SdkUtils.msgTransactionFailedDefault;

		if (mToWalletTxnId != null && !mToWalletTxnId.isEmpty()) {
			return getString(strInt) + "\nID: " + mToWalletTxnId;
		} else {
			return getString(strInt);
		}
	}
}

/*
 * Runs one in-app purchase of a target SKU through IabHelper and reports each stage to an
 * IGoogleWalletPaymentListener as a state byte plus a TError code. getInstance stores the
 * activity, key, SKU, payload and listener and binds the billing service; execute then creates the
 * helper and starts setup. Each asynchronous IabHelper callback wraps its result in a BoolRunnable
 * subclass that calls onPaymentState. The listener's boolean return decides whether the chain
 * continues through setup (state 0), inventory query (1), owned-item check (4), purchase (2) and
 * consume (3).
 */
package id.co.raltatec.android.payment.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.util.ArrayList;

public class GoogleWalletPaymentExecutor {

	private static final String KTag = "GoogleWalletPaymentExecutor";
	/**
	 * Request code used for launchPurchaseFlow; the activity's result for it reaches the helper
	 * through handleActivityResult.
	 */
	public static final int ACTIVITY_REQUEST_CODE = 10001;
	
	/**
	 * Shared instance. Every getInstance call reuses it and overwrites all its settings via init.
	 */
	private static GoogleWalletPaymentExecutor mInstance = null;

	private Activity mActivity;
	private String mBase64PublicKey;
	private String mTargetSku;
	private String mDevPayload;
	private IabHelper mHelper;
	/**
	 * Set and cleared by mServiceConn as the billing service connects and disconnects.
	 * queryPurchaseItems and dispose check it for null.
	 */
	IInAppBillingService mService;
	protected IGoogleWalletPaymentListener mListener;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(final ComponentName name, 
				final IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	// query the inventories by calling IabHelper.queryInventoryAsync
	private IabHelper.OnIabSetupFinishedListener mOnSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {

		@Override
		public void onIabSetupFinished(final IabResult aResult) {
			NLog.d(KTag, String.format("onIabSetupFinished - %d : %s", aResult.getResponse(), aResult.getMessage()));
			new SetupRunnable(aResult.isSuccess()).run();
		}

	};

	// query the inventories of purchased items.
	protected IabHelper.QueryInventoryFinishedListener mQueryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		public void onQueryInventoryFinished(final IabResult aResult,
				final Inventory aInventory) {
			NLog.d(KTag, String.format("onQueryInventoryFinished - %d : %s", aResult.getResponse(), aResult.getMessage()));
			new QueryInventoryRunnable(aResult.isSuccess(), aInventory).run();
		}
	};

	protected IabHelper.OnIabPurchaseFinishedListener mOnPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(final IabResult aResult,
				final Purchase aPurchase) {

			NLog.d(KTag, String.format("onIabPurchaseFinished - %d : %s", aResult.getResponse(), aResult.getMessage()));
			// A successful purchase is reported as state 2 with KErrNone, and nothing is consumed
			// here. A response of -1005 returns without any callback, and every other failure
			// reports state 2 with KErrGeneral.
			if (aResult.isSuccess()) {
				// pre consume item
				NLog.d(KTag, String.format("Pre Consuming purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", 
						aPurchase.getSku(), aPurchase.getOrderId(), aPurchase.getPurchaseTime(), aPurchase.getPurchaseState()));
				mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte) 2, TError.KErrNone, aPurchase);
			} else if (aResult.getResponse() == -1005) {
				return;
			} else {
				mListener.onPaymentState(GoogleWalletPaymentExecutor.this, (byte) 2, TError.KErrGeneral, aPurchase);
			}
		}
	};

	/**
	 * Reports an already-owned purchase of the target SKU as state 2. The flag picks
	 * KErrAlreadyExists when true and KErrCompletion when false; its one caller here passes true.
	 */
	public class PreConsumeRunnable extends BoolRunnable {

		private final Purchase mPurchase;

		public PreConsumeRunnable(final boolean aBool,
				final Purchase aPurchase) {
			super(aBool);
			mPurchase = aPurchase;
		}

		@Override
		public void onRun(final boolean aBool) {
			NLog.d(KTag, String.format("PreConsumeRunnable - 1"));
			mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
					(byte) 2, 
					aBool ? TError.KErrAlreadyExists : TError.KErrCompletion,
					mPurchase);
		}

	}

	// consume the last purchased item
	protected IabHelper.OnConsumeFinishedListener mOnConsumeFinished = new IabHelper.OnConsumeFinishedListener() {

		public void onConsumeFinished(final Purchase purchase,
				final IabResult result) {			
			NLog.d(KTag, String.format("onConsumeFinished - %d : %s", result.getResponse(), result.getMessage()));
			new ConsumeFinishedRunnable(result.isSuccess(), purchase).run();
		}
	};

	// consume the old (pending) purchased item
	protected IabHelper.OnConsumeFinishedListener mOnPendingConsumeFinished = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(final Purchase purchase, 
				final IabResult result) {
			NLog.d(KTag, String.format("mOnPendingConsumeFinished - %d : %s", result.getResponse(), result.getMessage()));
			new PendingConsumeFinishedRunnable(result.isSuccess(), purchase).run();
		}
	};

	/**
	 * Reports the end of consuming a pending purchase as state 3: KErrAlreadyExists on success and
	 * KErrCompletion on failure. ConsumeFinishedRunnable uses KErrNone for success instead.
	 */
	public class PendingConsumeFinishedRunnable extends BoolRunnable {

		private final Purchase mPurchase;

		public PendingConsumeFinishedRunnable(final boolean aBool,
				final Purchase aPurchase) {
			super(aBool);
			mPurchase = aPurchase;
		}

		@Override
		public void onRun(final boolean aBool) {
			mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
					(byte) 3, 
					aBool ? TError.KErrAlreadyExists : TError.KErrCompletion,
					mPurchase);
		}

	}

	public class QueryInventoryRunnable extends BoolRunnable {

		private final Inventory mInventory;

		public QueryInventoryRunnable(final boolean aBool,
				final Inventory aInventory) {
			super(aBool);
			mInventory = aInventory;	
		}

		@Override
		public void onRun(final boolean aBool) {
			// State 1 reports the inventory query outcome. The chain stops here if the query
			// failed or the listener returns false.
			final boolean bProceed = mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
					(byte) 1, 
					aBool ? TError.KErrNone : TError.KErrNotReady,
					null);

			if (!aBool || !bProceed) {
				return;
			}

			// With no inventory the SKU counts as not owned. State 4 is reported with KErrNotFound
			// and no purchase, and the purchase flow starts only if the listener returns true.
			if (mInventory == null) {
				NLog.d(KTag, "Inventory is null, no pending items to be consumed.");
				if (mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
						(byte) 4, 
						TError.KErrNotFound,
						null)) {
					
					mHelper.launchPurchaseFlow(
							mActivity, 
							mTargetSku, 
							ACTIVITY_REQUEST_CODE, 
							mOnPurchaseFinished, 
							mDevPayload);
				}
				return;
			}

			final Purchase p = mInventory.getPurchase(mTargetSku);

			// State 4 tells the listener whether the target SKU is already owned: KErrNotFound
			// with null, or KErrAlreadyExists with that purchase. If the listener returns true, an
			// unowned SKU goes to the purchase flow and an owned one is reported again through
			// PreConsumeRunnable.
			if (mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
					(byte) 4, 
					(p == null ? TError.KErrNotFound : TError.KErrAlreadyExists ),
					p)) {

				if (p == null) {
					// no item pending to be consumed, start purchase flow
					mHelper.launchPurchaseFlow(
							mActivity, 
							mTargetSku, 
							ACTIVITY_REQUEST_CODE, 
							mOnPurchaseFinished, 
							mDevPayload);
				} else {
					NLog.d(KTag, String.format("Pre Consuming purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", 
							p.getSku(), p.getOrderId(), p.getPurchaseTime(), p.getPurchaseState()));
					new PreConsumeRunnable(true, p).run();
				}
			}
		}
	}

	public class SetupRunnable extends BoolRunnable {

		public SetupRunnable(final boolean aBool) {
			super(aBool);
		}

		public void onRun(final boolean aBool) {
			// State 0 reports setup: KErrNone on success and KErrNotReady on failure. The
			// inventory query starts only when setup succeeded and the listener returns true.
			final boolean bProceed = mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
					(byte) 0, 
					aBool ? TError.KErrNone: TError.KErrNotReady,
					null);
			if (aBool && bProceed) {
				mHelper.queryInventoryAsync(mQueryInventoryListener);
			}
		}
	}

	public class ConsumeFinishedRunnable extends BoolRunnable {

		private final Purchase mPurchase;

		public ConsumeFinishedRunnable(final boolean aBool,
				final Purchase aPurchase) {
			super(aBool);
			mPurchase = aPurchase;
		}

		@Override
		public void onRun(final boolean aBool) {
			// Reports consumption of the just-bought item as state 3, with KErrNone on success or
			// KErrCompletion on failure.
			NLog.d(KTag, String.format("ConsumeFinishedRunnable - 1"));
			mListener.onPaymentState(GoogleWalletPaymentExecutor.this, 
					(byte) 3, 
					aBool ? TError.KErrNone : TError.KErrCompletion,
					mPurchase);
		}

	}

	private void init(final Activity aActivity, 
			final String aBase64PublicKey, 
			final String aTargetSku, 
			final String devPayload,
			final IGoogleWalletPaymentListener aListener) {
		
		// Clears any helper from an earlier run. execute must therefore be called again before
		// handleActivityResult, consumePurchase or consumePendingPurchase use mHelper.
		mHelper = null;
		mActivity = aActivity;
		mBase64PublicKey = aBase64PublicKey;
		mTargetSku = aTargetSku;
		mDevPayload = devPayload;
		mListener = aListener;

		// Binds the billing service in package com.android.vending, and each init binds again with
		// the same connection. mService, set once the connection completes, is used only by
		// queryPurchaseItems and dispose; the purchase chain goes through the IabHelper made in
		// execute.
		final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		aActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public final Activity getActivity() {
		return mActivity;
	}
	
	public static GoogleWalletPaymentExecutor getInstance(
			final Activity aActivity, 
			final String aBase64PublicKey,
			final String aTargetSku,
			final String devPayload,
			final IGoogleWalletPaymentListener aListener) {
		if (mInstance == null) {
			mInstance = new GoogleWalletPaymentExecutor();
		}
		mInstance.init(aActivity, aBase64PublicKey, aTargetSku, devPayload, aListener);
		return mInstance;
	}

	public static GoogleWalletPaymentExecutor getInstance(
			final Activity aActivity, 
			final String aBase64PublicKey, 
			final String aTargetSku,
			final String devPayload) {
		if (mInstance == null) {
			mInstance = new GoogleWalletPaymentExecutor();
		}
		// Passes a null listener, so setListener must be called before execute, because every
		// callback calls mListener without a null check.
		mInstance.init(aActivity, aBase64PublicKey, aTargetSku, devPayload, null);
		return mInstance;
	}

	public void setListener(final IGoogleWalletPaymentListener aListener) {
		mListener = aListener;
	}

	public void dispose() {
		NLog.d(KTag, "GoogleWalletPaymentExecutor::dispose()");
		if (mHelper != null) {
			mHelper.dispose();
		}
		// mService is non-null only while connected, so unbinding is skipped if the binding never
		// completed or was lost.
		if (mService != null) {
			mActivity.unbindService(mServiceConn);
		}
	}

	public void execute() {
		NLog.d(KTag, "GoogleWalletPaymentExecutor::execute()");
		// A new helper is made on each call. Debug logging is turned on, and setup completes
		// asynchronously through mOnSetupFinishedListener.
		mHelper = new IabHelper(mActivity, mBase64PublicKey);
		mHelper.enableDebugLogging(true);
		mHelper.startSetup(mOnSetupFinishedListener);
	}
	
	public void queryPurchaseItems(final String aContinuationToken) {
		NLog.d(KTag, "queryPurchaseItems() Called. aContinuationToken: " + aContinuationToken);
		if (mService != null) {
			try {
				// Asks billing API version 3 for owned in-app purchases of this package, starting
				// at aContinuationToken (null for the first page). Results are only logged, not
				// returned.
				Bundle ownedItems = mService.getPurchases(3, mActivity.getPackageName(), "inapp", aContinuationToken);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> ownedSkus =
							ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String>  purchaseDataList =
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String>  signatureList =
							ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					String continuationToken =
							ownedItems.getString("INAPP_CONTINUATION_TOKEN");

					// The three lists are read index by index, so they are taken to be parallel
					// and of equal length.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						String sku = ownedSkus.get(i);
						NLog.i(KTag, "purchaseData: " + purchaseData + ", signature: " + signature + ", sku: " + sku);
					}

					// if there is a continuation token, query again to retrieve more items
					if (continuationToken != null && !continuationToken.isEmpty()) {
						// Recurses once per further page until the service returns no token. A
						// RemoteException is printed and ends the walk.
						queryPurchaseItems(continuationToken);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			NLog.e(KTag, "mService is still null!");
		}
	}

	public boolean handleActivityResult(
			final int aRequestCode,
			final int aResultCode,
			final Intent aData) {
		// Returns what IabHelper reports for the result; mHelper is non-null only after execute.
		return mHelper.handleActivityResult(aRequestCode, aResultCode, aData);
	}

	public void consumePurchase(final Purchase aPurchase) {
		NLog.d(KTag, String.format("Consuming purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", 
				aPurchase.getSku(), aPurchase.getOrderId(), aPurchase.getPurchaseTime(), aPurchase.getPurchaseState()));
		// Completion arrives in mOnConsumeFinished, which reports state 3.
		mHelper.consumeAsync(aPurchase, mOnConsumeFinished);
	}

	public void consumePendingPurchase(final Purchase aPurchase) {
		NLog.d(KTag, String.format("Consuming pending purchased item - SKU: %s Order Id: %s Timestamp: %d State: %d", 
				aPurchase.getSku(), aPurchase.getOrderId(), aPurchase.getPurchaseTime(), aPurchase.getPurchaseState()));
		// Completion arrives in mOnPendingConsumeFinished, whose state 3 report uses
		// KErrAlreadyExists for success.
		mHelper.consumeAsync(aPurchase, mOnPendingConsumeFinished);
	}

}

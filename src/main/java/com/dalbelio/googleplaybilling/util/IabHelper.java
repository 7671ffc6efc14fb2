/*
 * Binds the Play Store's billing service, then runs purchase, inventory and consume operations
 * against it and reports each outcome through a listener. startSetup must end with a successful
 * billing check before any other operation, because checkSetupDone throws until then. At most one
 * asynchronous operation runs at a time: its name sits in mAsyncOperation, which flagStartAsync
 * claims and flagEndAsync releases under the instance lock. Inventory and consume work runs on a
 * new thread and returns through finishAsync to the main looper. A purchase flow instead ends when
 * the host activity forwards its result to handleActivityResult. Every purchase passes
 * verifyPurchase before it becomes a Purchase.
 */
package com.dalbelio.googleplaybilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3). One asynchronous operation runs at
 * a time; its result reaches the listener on the main thread. Every purchase that the store
 * reports is checked against the app's public key, and one that fails is not reported.
 */
public class IabHelper {
	/**
	 * Codes that the store returns, where 0 is success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/**
	 * Negative codes that the helper sets itself when it detects a failure, such as a remote
	 * exception, a malformed reply or a bad signature.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Keys of the Bundles and Intent extras exchanged with the billing service; they must match
	 * the service's names exactly.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String DETAILS_LIST = "DETAILS_LIST";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String ITEM_ID_LIST = "ITEM_ID_LIST";

	private static final String TAG = "IabHelper";
	/**
	 * Passed in every service call; setup checks support for this same version.
	 */
	private static final int API_VERSION = 3;

	/**
	 * The application context from the constructor; disposeNow sets it to null, so nothing may use
	 * it after disposal.
	 */
	private Context mContext;
	private final String mPackageName;
	private final String mSignatureBase64;
	/**
	 * finishAsync posts listener calls through this handler, so they run on the main thread even
	 * though the work ran on a worker thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Null until onServiceConnected, and null again after a disconnect or disposal.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only after isBillingSupported returned 0; disposeNow resets it.
	 */
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * Set by disposeWhenFinished while an operation runs; flagEndAsync reads it and disposes once
	 * that operation ends.
	 */
	private boolean mDisposeAfterAsync = false;
	/**
	 * Name of the running asynchronous operation, or null when none runs; read and written under
	 * the instance lock.
	 */
	private String mAsyncOperation = null;

	/**
	 * Request code and listener of the pending purchase flow. A null listener means no flow is
	 * pending, and handleActivityResult then ignores every result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Thrown when an operation starts while another runs, or when dispose is called during one.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPackageName = mContext.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service; the listener hears whether in-app billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}

		// Android calls these callbacks on the main thread. If disposal came before the connection
		// arrived, onServiceConnected returns without calling the listener.
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) {
					return;
				}
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Any response other than 0 leaves mSetupDone false, so every later operation
					// throws IllegalStateException from checkSetupDone.
					int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
					mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}
		};

		// Without setPackage the intent would be implicit, which bindService rejects on newer
		// Android versions.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// With no matching service, the listener is called synchronously with code 3 and nothing
		// is bound, so mServiceConn stays null and disposeNow skips unbinding.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		} else {
			mServiceConn = connection;
			mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Unbinds the service. Throws while an asynchronous operation runs; disposeWhenFinished waits
	 * for it instead.
	 */
	public synchronized void dispose() throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
		}
		disposeNow();
	}

	public synchronized void disposeWhenFinished() {
		if (mAsyncOperation == null) {
			disposeNow();
		} else {
			mDisposeAfterAsync = true;
		}
	}

	/**
	 * Callers hold the instance lock. Unbinding happens before mContext is cleared because it
	 * needs the context. mDisposed then makes checkNotDisposed throw and stops finishAsync from
	 * delivering results already posted.
	 */
	private void disposeNow() {
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the store for the purchase screen of sku. The outcome comes back through
	 * handleActivityResult with requestCode, or at once when the store refuses (e.g. 7: already owned).
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus,
			int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		// The setup check runs before the flag is claimed, so a failed check leaves no operation
		// flagged.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, itemType, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// The flag is released before the listener runs, so the listener may start another
				// operation.
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// Stored before the activity starts because the outcome arrives later through
			// handleActivityResult. The async flag stays claimed until then.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the purchase screen's result to the purchase listener.
	 *
	 * @return false when requestCode is not the purchase flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one that arrives while no flow is pending, is
		// left to other handlers. Clearing the listener first makes a second result with the same
		// code return false.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as 0. When data is null the code is -1002, so with
		// RESULT_OK the second branch reports "Problem purchasing item." with -1002.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Only when both codes are OK are the purchase data and signature read, and only a
		// verified purchase leaves purchase non-null.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			try {
				if (verifyPurchase(purchaseData, dataSignature)) {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				}
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		} else if (resultCode == Activity.RESULT_OK) {
			result = new IabResult(response, "Problem purchasing item.");
		} else {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		}
		// Runs synchronously on the thread that called handleActivityResult, normally the main
		// thread through onActivityResult.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Queries, on a worker thread, the purchases owned and, when querySkuDetails is set, the details
	 * of those and of moreItemSkus. Only in-app items are sold, so moreSubsSkus is not queried.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		// The work runs on a new thread because service calls block. The flag stays claimed until
		// finishAsync.
		new Thread(new Runnable() {
			public void run() {
				IabResult ok = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory found = null;
				try {
					found = queryInventory(querySkuDetails, moreItemSkus);
				} catch (IabException ex) {
					// The exception's result replaces the success result, and the inventory stays
					// null.
					ok = ex.getResult();
				}
				final IabResult result = ok;
				final Inventory inv = found;
				// With a null listener the flag is still released, but nothing is posted.
				finishAsync(listener == null ? null : new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Owned purchases are queried first so their skus join the details query. A non-OK response
	 * throws IabException with that code; a RemoteException becomes -1001 and a JSONException
	 * becomes -1002.
	 */
	private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus) throws IabException {
		try {
			Inventory inv = new Inventory();
			int response = queryPurchases(inv);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails) {
				response = querySkuDetails(inv, moreItemSkus);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying prices of items).");
				}
			}
			return inv;
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/**
	 * Pages through getPurchases. Each reply that carries a non-empty continuation token leads to
	 * another call with that token. The loop ends at the first page without a token, or at the
	 * first non-OK code.
	 */
	private int queryPurchases(Inventory inv) throws JSONException, RemoteException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// A reply without either list counts as malformed, -1002.
			if (purchaseDataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				// A purchase that fails verification is logged and skipped rather than failing the
				// query. Purchases are keyed by sku, so a later page with the same sku replaces
				// the earlier one.
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
				} else {
					logError("Purchase signature verification failed, not added: " + purchaseDataList.get(i));
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned skus come first, then any extra sku not already listed. For example, owned [a] and
		// extras [a, b] give [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// With nothing to ask about, the service is not called and the inventory gets no details.
		if (skuList.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(ITEM_ID_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
		ArrayList<String> detailsList = skuDetails.getStringArrayList(DETAILS_LIST);
		// RESPONSE_CODE is read only when the list is missing. A non-zero code is returned as it
		// is; an OK reply without a list becomes -1002.
		if (detailsList == null) {
			int response = skuDetails.getInt(RESPONSE_CODE);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Wraps the purchase in a one-entry list and passes the first entry of each result list to the
	 * listener. With a null listener the consume still runs.
	 */
	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		final List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsync(purchases, new OnConsumeMultiFinishedListener() {
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				if (listener != null) {
					listener.onConsumeFinished(purchases.get(0), results.get(0));
				}
			}
		});
	}

	/**
	 * Consumes the purchases in order. A failure does not stop the rest, and results[i] belongs to
	 * purchases[i].
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
			throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					try {
						consume(purchase);
						results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
					} catch (IabException ex) {
						logError(ex.getMessage());
						results.add(ex.getResult());
					}
				}
				finishAsync(listener == null ? null : new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private void consume(Purchase purchase) throws IabException {
		// A missing or empty token fails with -1007 without calling the service.
		String token = purchase.getToken();
		if (TextUtils.isEmpty(token)) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mPackageName, token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku(), e);
		}
	}

	/**
	 * SHA1withRSA over the purchase JSON, with the app's public key; false for a key or signature
	 * that cannot be read.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// Empty data or an empty signature returns false before any key work.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded from base64 X.509 form on every call. Bad base64 makes
			// Base64.decode throw IllegalArgumentException, which the catch below turns into
			// false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON as received, so the raw
			// string must not be reformatted.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logError("Signature verification failed: " + e);
			return false;
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Synchronized with flagEndAsync and dispose so the check and the set of mAsyncOperation act
	 * as one step across the main and worker threads.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Runs on whichever thread ends the operation, a worker thread for inventory and consume. A
	 * deferred dispose therefore runs there too, inside the lock.
	 */
	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
		if (mDisposeAfterAsync) {
			disposeNow();
		}
	}

	/** Ends the running operation and hands its result, if anyone listens, to the main thread. */
	private void finishAsync(final Runnable deliver) {
		// The flag is released before the post, so the listener may start a new operation.
		// mDisposed is checked when the post runs, so a deferred dispose just triggered by
		// flagEndAsync drops this result.
		flagEndAsync();
		if (deliver != null) {
			mMainHandler.post(new Runnable() {
				public void run() {
					if (!mDisposed) {
						deliver.run();
					}
				}
			});
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	private void logError(String msg) {
		Log.e(TAG, "In-app billing error: " + msg);
	}
}

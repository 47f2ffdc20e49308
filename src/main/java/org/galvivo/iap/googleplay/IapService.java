/*
 * Wraps a bound in-app billing service in a small state machine that moves from not started,
 * through starting, to ready, and finally to disposed. start() binds the service, checks inapp and
 * subs support, and reports the outcome through a callback. The query, consume and purchase
 * methods then run the not-disposed, ready and supported checks before each remote call. Results
 * come back as IapResult objects whose extras carry the string lists read from the service
 * bundles. A purchase claims a static active-service slot and launches IapActivity with a request
 * code; handleActivityResult later matches that code, verifies the signature, frees the slot and
 * calls the stored callback.
 */
package org.galvivo.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;

public class IapService {
	public static final String TAG = "HiveIapService";
	/**
	 * Billing API version passed to both support checks and to every remote query, consume and
	 * purchase call.
	 */
	public static final int API_VERSION = 3;
	/**
	 * Item type strings handed to the service; the no-argument requestPurchasedItems() queries
	 * these two types in this order.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	
	//---------------------------------------------------+
	// Bundle's JSON keys
	//---------------------------------------------------+
	public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Keys read from or written into Bundles exchanged with the service; DETAILS_LIST and the
	 * three purchase list keys are also reused as keys in IapResult extras.
	 */
	public static final String KEY_DETAILS_LIST = "DETAILS_LIST";
	public static final String KEY_BUY_INTENT = "BUY_INTENT";
	public static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String KEY_INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String KEY_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String KEY_INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String KEY_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Request-side key: both detail queries put the SKU list under it before calling
	 * getSkuDetails.
	 */
	public static final String KEY_ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String KEY_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	public static final int STATE_NOT_STARTED = 0; // initial state
	public static final int STATE_STARTING = 1; // service connection exists but onServiceConnected was not called;
	public static final int STATE_READY = 2; // the service is ready for use
	public static final int STATE_DISPOSED = 3; // completed the work - cannot be reused

	// Private service fields
	private int state = STATE_NOT_STARTED;
	/**
	 * Remote interface set in onServiceConnected and cleared on disconnect or dispose; every
	 * remote call in this class goes through this field.
	 */
	private IInAppBillingService billingService;
	private ServiceConnection serviceConnection;
	/**
	 * Set only after the service answers 0 for inapp support; while it is false, the query,
	 * consume and purchase paths refuse with code 3.
	 */
	private boolean supported = false;
	/**
	 * Set when the subs support check also returns 0; purchaseProduct reads it only for the subs
	 * item type, where a false gives -1005.
	 */
	private boolean subscriptionsSupported = false;
	/**
	 * SKUs passed to start(); splitSkus routes each SKU to the subs or inapp query by membership
	 * here, and isSubscription tests the same set.
	 */
	private HashSet<String> subscriptionSkus;

	/**
	 * Request code of the pending purchase, taken from Foundation.getNextRequestCode();
	 * handleActivityResult ignores any result whose code differs.
	 */
	private int purchaseRequestCode = 0;
	/**
	 * Callback of the pending purchase; handleActivityResult calls it on whichever branch the
	 * matching result takes.
	 */
	private IapActionCallback purchaseCallback;
	
	/**
	 * Reads RESPONSE_CODE from a service bundle. A null bundle gives -1004 and a missing key gives
	 * 0. An Integer is returned as is, and a Long is narrowed by cast, so a value outside the int
	 * range wraps. Any other type keeps the starting -1004 after logging.
	 */
	private int extractResponseCode(Bundle bundle) {
		int result = -1004;
		if (bundle == null) {
			result = -1004;
		} else {
			Object responseCode = bundle.get(KEY_RESPONSE_CODE);
			if (responseCode == null) {
				Log.w(TAG, "Bundle with null response code, assuming OK (known issue)");
				// if result code empty then assume OK, known issue
				result = 0;
			} else if (responseCode instanceof Integer) {
				result = ((Integer) responseCode).intValue();
			} else if (responseCode instanceof Long) {
				result = (int) ((Long) responseCode).longValue();
			} else {
				Log.e(TAG, "Unexpected type for bundle response code: " + responseCode.getClass().getName());
			}
		}
		return result;
	}

	/**
	 * <p>Takes a result Intent, which returned from the Purchase Intent, and
	 * extracts the response code.</p>
	 *
	 * @param intent Result Intent
	 * @return One of the defined constants
	 */
	private int extractResponseCode(Intent intent) {
		// Same decoding as the Bundle overload, applied to the result Intent's extras, but without
		// a null-bundle branch: intent.getExtras() is read directly. handleActivityResult calls it
		// only with a non-null data Intent.
		int result = -1004;
		Object responseCode = intent.getExtras().get(KEY_RESPONSE_CODE);
		if (responseCode == null) {
			Log.w(TAG, "Intent with no response code, assuming OK (known issue)");
			// if response code empty then assume OK, known issue
			result = 0;
		} else if (responseCode instanceof Integer) {
			result = ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			result = (int) ((Long) responseCode).longValue();
		} else {
			Log.e(TAG, "Unexpected type for bundle response code: " + responseCode.getClass().getName());
		}
		return result;
	}

	/**
	 * Returns false before start() has filled subscriptionSkus; otherwise it reports whether sku
	 * was listed as a subscription in start().
	 */
	public boolean isSubscription(final String sku) {
		return (subscriptionSkus != null && subscriptionSkus.contains(sku));
	}
	
	@Nullable
	public ArrayList<String> getSubscriptionIds() {
		// Copies the set into a new list, so callers can change the result without touching the
		// stored SKUs; the order follows HashSet iteration.
		return new ArrayList<String>(subscriptionSkus);
	}
	
	/**
	 * Splits the given SKUs list into two list: regular items and subscriptions
	 * @param skus A list of SKUs to split, can be null
	 * @param regularItems A list that will be filled in with only regular IAP items (without subscription SKUs)
	 * @param subscriptions A list that will be filled in with only subscription SKUs
	 */
	private void splitSkus(@Nullable final ArrayList<String> skus, @NonNull final ArrayList<String> regularItems, @NonNull final ArrayList<String> subscriptions) {
		// Null or empty input leaves both output lists untouched.
		if (skus == null || skus.size() == 0)
			return;
		
		// With no known subscription SKUs, every SKU is treated as an inapp item.
		if (subscriptionSkus == null || subscriptionSkus.size() == 0) {
			regularItems.addAll(skus);
		} else {
			// For example, with subscriptionSkus {"gold"} and skus ["coin","gold"], regularItems
			// gets ["coin"] and subscriptions gets ["gold"], each in input order.
			for (String sku : skus) {
				if (subscriptionSkus.contains(sku)) {
					subscriptions.add(sku);
				} else {
					regularItems.add(sku);
				}
			}
		}
	}
	
	/**
	 * Static slot shared by all instances that marks which service has a purchase in flight.
	 * purchaseProduct claims it; each failure path in purchaseProduct and each branch of
	 * handleActivityResult clears it.
	 */
	private static IapService activeService;
	
	public static IapService getActiveService() {
		// Returns the instance holding the purchase slot, or null when no purchase is in flight.
		return activeService;
	}
	
	private boolean acquireActiveService() {
		// Fails while any instance holds the slot, including this one, so a second purchase is
		// refused with -1100 until the first one finishes.
		if (activeService != null)
			return false;
		
		activeService = this;
		return true;
	}
	
	private boolean releaseActiveService() {
		// Only the holder can clear the slot; a call from another instance returns false and
		// changes nothing.
		if (activeService != this)
			return false;
		
		activeService = null;
		return true;
	}

	/**
	 * Binds to the billing service and reports the outcome through callback, either at once or
	 * later from onServiceConnected. A disposed object gets -1003, a ready object gets 0 at once,
	 * and any other started state gets -1002. As a result, only a not-started object goes on to
	 * bind.
	 */
	public void start(String[] subscriptionSkus, @Nullable final IapActionCallback callback) {
		// If we've already set up and are waiting to be disposed, we cannot set up again.
		if (!checkNotDisposed()) {
			if (callback != null) callback.onResult(new IapResult(-1003));
			return;
		}
		
		// Already set up?
		if (state == STATE_READY) {
			if (callback != null) callback.onResult(new IapResult(0, "service already initialized"));
			return;
		}
		
		// Only STATE_STARTING can reach here, that is, a second call before the connection
		// callback has arrived.
		if (state != STATE_NOT_STARTED) {
			Log.e(TAG, "start() method call is invalid for the object's current state");
			if (callback != null) callback.onResult(new IapResult(-1002));
			return;
		}

		final Context context = Foundation.getApplicationContext();
		// Connection to IAP service
		serviceConnection = new ServiceConnection() {
			// Called when the service is disconnected. This will only happen if the service process crashes.
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Billing service disconnected.");
				// Only the binder reference is cleared; state and the supported flags keep their
				// values.
				billingService = null;
			}

			// Called when the service is bound
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				if (state == STATE_DISPOSED) {
					return;
				} // to ensure disposed object will not become started again
				
				Log.d(TAG, "Billing service connected.");
				// Wraps the raw binder in the AIDL proxy used by every later remote call.
				billingService = IInAppBillingService.Stub.asInterface(service);
				String packageName = context.getPackageName();
				IapResult result;
				try {
					Log.d(TAG, "Checking for in-app billing v%d support.", API_VERSION);
					int supportResponse;
					// check for in-app billing support
					if (((supportResponse = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP)) != 0)) {
						String message = String.format(Locale.ENGLISH, "Error checking for billing v%d support.", API_VERSION);
						Log.e(TAG, message);
						result = new IapResult(supportResponse, message);
					} else {
						// Set only when "inapp" billing is supported.
						supported = true;
						Log.d(TAG, "In-app billing v%d supported for %s", API_VERSION, packageName);

						// check for subscriptions support
						if ((supportResponse = billingService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)) == 0) {
							Log.d(TAG, "Subscriptions AVAILABLE.");
							subscriptionsSupported = true;
						} else {
							Log.w(TAG, "Subscriptions is NOT AVAILABLE. Response code: " + supportResponse);
						}

						Log.d(TAG, "Setup successful");
						result = new IapResult(0, "Setup successful.");
					}
				} catch (RemoteException e) {
					String message = String.format(Locale.ENGLISH, "RemoteException while setting up in-app billing: %s", e.getLocalizedMessage());
					Log.e(TAG, message);
					e.printStackTrace();
					// -1001 is the code this class uses for a RemoteException on every remote
					// call.
					result = new IapResult(-1001, message);
				}

				// The guard keeps a dispose() that ran during the remote checks from being undone.
				// The state becomes READY even when the support checks failed, so later calls are
				// then refused by checkSupported rather than checkReady.
				if (state == STATE_STARTING) {
					state = STATE_READY;
				}
				
				// Make a notification to the User of the current state
				if (callback != null) callback.onResult(result);
			}
		};

		Log.d(TAG, "Starting in-app billing setup.");
		// The state must be set before binding, because onServiceConnected only moves STARTING to
		// READY.
		state = STATE_STARTING;
		supported = false;
		subscriptionsSupported = false;
		
		// Set static subscription SKUs first
		this.subscriptionSkus = new HashSet<>();
		for (String sku : subscriptionSkus) {
			this.subscriptionSkus.add(sku);
		}
		
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binds only if some service answers the bind intent in that package; otherwise setup ends
		// at once without a connection.
		if (!context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// no service available to handle that Intent
			Log.e(TAG, "Billing service unavailable on the device.");
			// READY with supported still false means later calls fail the support check and return
			// 3, the same code reported here.
			state = STATE_READY;
			if (callback != null) callback.onResult(new IapResult(3, "Billing service unavailable on the device."));
		}
	}

	/**
	 * Runs its work only once; a second call returns at once. It marks the object disposed before
	 * unbinding, so a late onServiceConnected sees DISPOSED and does nothing, and start() is
	 * refused with -1003 from then on.
	 */
	public void dispose() {
		if (state == STATE_DISPOSED)
			return;
		
		state = STATE_DISPOSED;
		
		Log.d(TAG, "Disposing.");
		// Release resources which we borrowed from Android's OS
		if (serviceConnection != null) {
			Log.d(TAG, "Unbinding from service.");
			Context context = Foundation.getApplicationContext();
			// Unbinding is skipped if the application context is null, but the fields below are
			// cleared either way.
			if (context != null) {
				context.unbindService(serviceConnection);
			}
		}

		// Clear internal variables
		billingService = null;
		serviceConnection = null;
		supported = false;
		subscriptionsSupported = false;
	}

	public boolean isDisposed() {
		return state == STATE_DISPOSED;
	}

	public boolean isReady() {
		return state == STATE_READY;
	}

	public boolean isSupported() {
		return supported;
	}

	public boolean isSubscriptionsSupported() {
		return subscriptionsSupported;
	}

	/**
	 * Each check helper logs the failure and returns false. Callers test checkNotDisposed,
	 * checkReady and checkSupported in that order and map a false to -1003, -1002 and 3
	 * respectively.
	 */
	private boolean checkNotDisposed() {
		if (isDisposed()) {
			Log.e(TAG, "Object was disposed of, so it cannot be used.");
			return false;
		}
		return true;
	}

	private boolean checkReady() {
		if (!isReady()) {
			Log.e(TAG, "Object is not ready.");
			return false;
		}
		return true;
	}
	
	private boolean checkSupported() {
		if (!isSupported()) {
			Log.e(TAG, "In-app billing v%d is NOT supported on the device", API_VERSION);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Used only by purchaseProduct for the subs item type.
	 */
	private boolean checkSubscriptionsSupported() {
		if (!isSubscriptionsSupported()) {
			Log.e(TAG, "Subscriptions is NOT supported on the device");
			return false;
		}
		
		return true;
	}

	/**
	 * Splits the SKUs by the subscription set from start() and queries inapp and subs details
	 * separately into one shared list. The returned code is the inapp query's, and the list is
	 * attached when either query returned 0. For example, if the inapp query returns 6 and the
	 * subs query returns 0, the result carries 6 yet still lists the subscription details.
	 */
	public IapResult requestProductsDetails(ArrayList<String> skus) {
		ArrayList<String> regularSkus = new ArrayList<>();
		ArrayList<String> subscriptionSkus = new ArrayList<>();
		splitSkus(skus, regularSkus, subscriptionSkus);
		
		// Return object
		ArrayList<String> detailsList = new ArrayList<>(skus.size());
		
		// Get regular items
		int result = querySkuDetails(regularSkus, ITEM_TYPE_INAPP, detailsList);
		
		// Get subscriptions
		int subscriptionsResult = querySkuDetails(subscriptionSkus, ITEM_TYPE_SUBS, detailsList);
		
		IapResult iapResult = new IapResult(result);
		if (result == 0 || subscriptionsResult == 0) {
			iapResult.getExtras().putStringArrayList(KEY_DETAILS_LIST, detailsList);
		}
		
		return iapResult;
	}
	
	/**
	 * Appends the details strings for one item type to detailsList and returns the response code.
	 * A null or empty list returns 0 without a remote call. A 0 response with no DETAILS_LIST
	 * becomes -1004 and adds nothing, and a RemoteException gives -1001.
	 */
	private int querySkuDetails(@Nullable final ArrayList<String> skus, final String itemType, ArrayList<String> detailsList) {
		// Don't query empty SKU list (this will throw an exception)
		if (skus == null || skus.isEmpty())
			return 0;
	
		final Context context = Foundation.getApplicationContext();
		
		Bundle skusBundle = new Bundle();
		skusBundle.putStringArrayList(KEY_ITEM_ID_LIST, skus);
		Bundle productDetails;
		int response;
		
		try {
			productDetails = billingService.getSkuDetails(API_VERSION, context.getPackageName(), itemType, skusBundle);
			response = extractResponseCode(productDetails);
			// A null bundle already yields -1004 from extractResponseCode, so only a non-null
			// bundle with code 0 reaches the list read.
			if (response == 0 && productDetails != null) {
				ArrayList<String> responseList = productDetails.getStringArrayList(KEY_DETAILS_LIST);
				if (responseList == null) {
					response = -1004;
					Log.e(TAG, "failed to request %s-products details: Bad response", itemType);
				} else {
					detailsList.addAll(responseList);
					Log.d(TAG, "%s-products details have been successfully received", itemType);
				}
			} else {
				Log.e(TAG, "failed to request %s-products details", itemType);
			}
		} catch (RemoteException e) {
			response = -1001;
			Log.e(TAG, "failed to get %s-products details: %s", itemType, e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Single-type variant: after the three state checks it sends the whole list under the given
	 * item type without splitting. DETAILS_LIST goes into the result extras only on a 0 response
	 * that includes the list.
	 */
	public IapResult requestProductsDetails(ArrayList<String> sku, String itemType) {
		IapResult result;

		if (!checkNotDisposed()) {
			result = new IapResult(-1003);
		} else if (!checkReady()) {
			result = new IapResult(-1002);
		} else if (!checkSupported()) {
			result = new IapResult(3);
		} else {
			Bundle querySkus = new Bundle();
			final Context context = Foundation.getApplicationContext();
			querySkus.putStringArrayList(KEY_ITEM_ID_LIST, sku);
			Bundle productDetails;
			int response;
			try {
				productDetails = billingService.getSkuDetails(API_VERSION, context.getPackageName(), itemType, querySkus);
				response = extractResponseCode(productDetails);
				result = new IapResult(response);
				if (response == 0 && productDetails != null) {
					ArrayList<String> responseList = productDetails.getStringArrayList(KEY_DETAILS_LIST);
					if (responseList == null) {
						result = new IapResult(-1004);
						Log.e(TAG, "failed to request products details: Bad response");
					} else {
						result.getExtras().putStringArrayList(KEY_DETAILS_LIST, responseList);
						Log.d(TAG, "products details have been successfully received");
					}
				} else {
					Log.e(TAG, "failed to request products details: " + result.toString());
				}
			} catch (RemoteException e) {
				result = new IapResult(-1001, String.format(Locale.ENGLISH, "failed to get products details: %s", e.getLocalizedMessage()));
				Log.e(TAG, result.toString());
				e.printStackTrace();
			}
		}

		return result;
	}

	public IapResult requestPurchasedItems() {
		// Queries inapp purchases first, then subs.
		return requestPurchasedItems(new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS });
	}
	
	/**
	 * Gathers owned purchases of each requested type into three parallel lists and returns them in
	 * the result extras. Types are queried in array order, and the loop stops at the first failing
	 * type. The failing result still carries the items gathered before the failure.
	 */
	public IapResult requestPurchasedItems(@Nullable String[] itemTypes) {
		IapResult result;
		
		if (!checkNotDisposed()) {
			result = new IapResult(-1003);
		} else if (!checkReady()) {
			result = new IapResult(-1002);
		} else if (!checkSupported()) {
			result = new IapResult(3);
		} else {
			ArrayList<String> itemIds = new ArrayList<>();
			ArrayList<String> itemData = new ArrayList<>();
			ArrayList<String> itemSignatures = new ArrayList<>();
			
			// Get request result for every item type
			result = null;
			for (String itemType : itemTypes) {
				result = queryPurchases(itemType, itemIds, itemData, itemSignatures);
				if (result != null) // on unsuccessful request query then break 
					break;
			}
			
			// if every request query succeeded then create a successful result
			if (result == null) {
				result = new IapResult(0);
			}
			
			Bundle bundle = result.getExtras();
			bundle.putStringArrayList(KEY_INAPP_PURCHASE_ITEM_LIST, itemIds);
			bundle.putStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST, itemData);
			bundle.putStringArrayList(KEY_INAPP_DATA_SIGNATURE_LIST, itemSignatures);
		}

		return result;
	}
	
	/**
	 * Queries purchases for the specific type of items
	 * @param itemType Item type which purchases will be processed
	 * @param itemIds A list that will be filled in with purchased item ids
	 * @param itemData A list that will be filled in with purchase data
	 * @param itemSignatures A list that will be filled in with purchase data signatures
	 * @return IapResult of unsuccessful request (otherwise null)
	 */
	@Nullable
	private IapResult queryPurchases(@NonNull final String itemType, @NonNull final ArrayList<String> itemIds, @NonNull final ArrayList<String> itemData, @NonNull final ArrayList<String> itemSignatures) {
		String continuationToken = null;
		Bundle ownedItems;
		IapResult result;
		String packageName = Foundation.getPackageName();
		
		// Pages through the purchases: the first call passes a null token, each later call passes
		// the token from the previous page, and the loop ends when a page carries no continuation
		// token.
		do {
			try {
				ownedItems = billingService.getPurchases(API_VERSION, packageName, itemType, continuationToken);
			} catch (RemoteException e) {
				result = new IapResult(-1001, String.format(Locale.ENGLISH, "requestPurchasedItems(): failed to get %s purchases. %s", itemType, e.getLocalizedMessage()));
				Log.e(TAG, result.toString());
				e.printStackTrace();
				return result;
			}
			
			// check response code
			int response = extractResponseCode(ownedItems);
			if (response != 0) {
				result = new IapResult(response);
				Log.e(TAG, "requestPurchasedItems(): failed to get %s response. %s", itemType, result.toString());
				return result;
			}
			
			// try to retrieve data list
			ArrayList<String> ownedItemIds = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(KEY_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> dataSignatureList = ownedItems.getStringArrayList(KEY_INAPP_DATA_SIGNATURE_LIST);
			continuationToken = ownedItems.getString(KEY_INAPP_CONTINUATION_TOKEN); // for next portion (if exist)
			
			// All three lists are required because they are indexed together below.
			if (ownedItemIds == null || purchaseDataList == null || dataSignatureList == null) {
				Log.e(TAG, String.format(Locale.ENGLISH, "requestPurchasedItems(): failed to get %s purchases. Bad response.", itemType));
				result = new IapResult(-1004);
				return result;
			}
			
			// verify responses and remove unpurchased items
			int i = 0;
			while (i < purchaseDataList.size()) {
				PurchaseData purchase = new PurchaseData(purchaseDataList.get(i), dataSignatureList.get(i));
				if (purchase.getPurchaseState() == 0 && 
					IapSecurity.verifyPurchase(purchase.getProductId(), purchase.getPurchaseData(), purchase.getSignature())) {
					i++;
					continue;
				}
				Log.d(TAG, "requestPurchasedItems(): %s removed from result.", itemType);
				ownedItemIds.remove(i);
				purchaseDataList.remove(i);
				dataSignatureList.remove(i);
			}
			
			// copy result to the general lists
			itemIds.addAll(ownedItemIds);
			itemData.addAll(purchaseDataList);
			itemSignatures.addAll(dataSignatureList);

		} while (continuationToken != null);

		Log.d(TAG, "requestPurchasedItems(): succeeded to get %s purchases.", itemType);
		return null; // successful result
	}
	
	/**
	 * After the three state checks, sends the token to the service's consume call. The service's
	 * code becomes the result code unchanged, and a RemoteException gives -1001.
	 */
	public IapResult consumePurchase(final String token) {
		IapResult result;
		
		if (!checkNotDisposed()) {
			result = new IapResult(-1003);
		} else if (!checkReady()) {
			result = new IapResult(-1002);
		} else if (!checkSupported()) {
			result = new IapResult(3);
		} else {
			String packageName = Foundation.getPackageName();
			int response;
			Log.d(TAG, "consuming the purchase with token: " + token);
			try {
				response = billingService.consumePurchase(API_VERSION, packageName, token);
				result = new IapResult(response);
				if (response == 0) {
					Log.d(TAG, "the purchase with token '%s' has been successfully consumed", token);
				} else {
					Log.e(TAG, "failed to consume the purchase (%s): %s", token, result.toString());
				}
	
			} catch (RemoteException e) {
				result = new IapResult(-1001, String.format(Locale.ENGLISH, "failed to consume the purchase (%s): %s", token, e.getLocalizedMessage()));
				Log.e(TAG, result.toString());
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Starts a purchase and reports only through callback; without a callback it returns and does
	 * nothing. After the state and support checks, plus the subscription check for subs (matched
	 * ignoring case), it claims the static slot and asks the service for a buy intent. Each
	 * failure after the slot is claimed releases it before calling back. The success path keeps
	 * the slot for handleActivityResult.
	 */
	public void purchaseProduct(@NonNull final String itemType, @NonNull final String sku, @Nullable final String developerPayload, @Nullable final IapActionCallback callback) {
		if (callback == null) {
			Log.w(TAG, "quit from purchaseProduct because operation callback is not present");
			return;
		}

		if (!checkNotDisposed()) {
			callback.onResult(new IapResult(-1003));
		} else if (!checkReady()) {
			callback.onResult(new IapResult(-1002));
		} else if (!checkSupported()) {
			callback.onResult(new IapResult(3));
		} else if (itemType.equalsIgnoreCase(ITEM_TYPE_SUBS) && !checkSubscriptionsSupported()) {
			callback.onResult(new IapResult(-1005, "Subscriptions is NOT available"));
		} else if (!acquireActiveService()) {
			callback.onResult(new IapResult(-1100, "Billing service is busy"));
		} else {
			final Context context = Foundation.getApplicationContext();
			Bundle purchaseBuffer;

			try {
				purchaseBuffer = billingService.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
			} catch (RemoteException e) {
				releaseActiveService();
				IapResult result = new IapResult(-1001, "RemoteException while getting buy intent: " + e.getLocalizedMessage());
				Log.e(TAG, result.toString());
				e.printStackTrace();
				callback.onResult(result);
				return;
			}

			if (purchaseBuffer == null) {
				releaseActiveService();
				IapResult result = new IapResult(-1000, "Failed to make intent bundle");
				Log.e(TAG, result.toString());
				callback.onResult(result);
				return;
			}
			
			// Check response code
			int purchaseResponseCode = extractResponseCode(purchaseBuffer);
			// Any non-zero service code, including -1004 for an unreadable code, is passed to the
			// callback unchanged.
			if (purchaseResponseCode != 0) {
				releaseActiveService();
				IapResult result = new IapResult(purchaseResponseCode);
				Log.e(TAG, result.toString());
				callback.onResult(result);
				return;
			}
			
			PendingIntent pendingIntent = null;
			if ((pendingIntent = purchaseBuffer.getParcelable(KEY_BUY_INTENT)) == null) {
				releaseActiveService();
				IapResult result = new IapResult(-1000, "failed to create Intent for purchasing");
				Log.e(TAG, result.toString());
				callback.onResult(result);
				return;
			}
			
			// The request code and callback are stored before the activity starts, because
			// handleActivityResult matches and uses them when the result arrives.
			purchaseRequestCode = Foundation.getNextRequestCode();
			purchaseCallback = callback;
			
			Intent iapIntent = new Intent(context, IapActivity.class);
			// IapActivity receives the request code and the PendingIntent under these two extra
			// names.
			iapIntent.putExtra("requestCode", purchaseRequestCode);
			iapIntent.putExtra("pendingIntent", pendingIntent);
			
			Foundation.startActivity(iapIntent);
		}
	}
	
	/**
	 * Handles the result of external Purchase Activity (conventional Intent for in-app purchasing)
	 * @param requestCode requestCode passed into Activity (the one created by purchaseProduct)
	 * @param resultCode Activity's result code
	 * @param data Result Intent returned by the Activity
	 * @return true if result code belongs to activity call for that service; otherwise - false
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// Results for other request codes are left for other handlers, and false tells the caller
		// so.
		if (requestCode != purchaseRequestCode) {
			return false;
		}

		// From here on, every branch frees the purchase slot and calls the stored callback once.
		if (data == null) {
			releaseActiveService();
			IapResult result = new IapResult(-1004, "IapActivity did not return data");
			Log.e(TAG, result.toString());
			purchaseCallback.onResult(result);
			return true;
		}
		
		// The activity's resultCode and this service code together decide which branch below runs.
		int responseCode = extractResponseCode(data);
		String purchaseData = data.getStringExtra(KEY_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(KEY_INAPP_DATA_SIGNATURE);
		
		/* results */
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			Log.d(TAG, "IapActivity returns successful purchase. Purchase data: %s Signature: %s", purchaseData, dataSignature);
			
			// Both strings are needed for the signature check; a missing one fails with -1004.
			if (purchaseData == null || dataSignature == null) {
				releaseActiveService();
				IapResult result = new IapResult(-1004, "failed to purchase, because purchaseData and/or dataSignature is null");
				Log.e(TAG, result.toString());
				purchaseCallback.onResult(result);
				return true;
			}
			
			PurchaseData purchase = new PurchaseData(purchaseData, dataSignature);
			
			// first verify, if success then send to original caller
			if (!IapSecurity.verifyPurchase(purchase.getProductId(), purchaseData, dataSignature)) {
				releaseActiveService();
				IapResult result = new IapResult(-1101, "failed to purchase. signature verification FAILED!");
				Log.e(TAG, result.toString());
				purchaseCallback.onResult(result);
				return true;
			}
			
			releaseActiveService();
			IapResult result = new IapResult(0, "Purchase successfully completed");
			// The success result carries every extra of the returned Intent, including the
			// purchase data and signature.
			result.getExtras().putAll(data.getExtras());
			purchaseCallback.onResult(result);
		} else if (resultCode == Activity.RESULT_OK) {
			releaseActiveService();
			IapResult result = new IapResult(responseCode);
			Log.d(TAG, "Result code was OK but in-app billing response was not OK: " + result.toString());
			purchaseCallback.onResult(result);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			releaseActiveService();
			IapResult result = new IapResult(1, "Cancelled by user");
			Log.d(TAG, result.toString());
			purchaseCallback.onResult(result);
		} else {
			releaseActiveService();
			IapResult result = new IapResult(-1000, "Unknown response.");
			Log.e(TAG, result.toString());
			purchaseCallback.onResult(result);
		}
		
		return true;
	}

}

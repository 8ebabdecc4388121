/*
 * Keeps the local record of bought items and the billing preference flags in step with billing
 * callbacks, then passes each outcome on to the InAppBillingAPI that created it. A support answer
 * for in-app items can start a one-time transaction restore, and the answer to that restore marks
 * it done in the shared preferences. A purchase state change inserts or deletes one row per item
 * through DbAdapter before the API is told, so the API's follow-up work sees the updated table.
 */
package allezo.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import spot.allezo.DbAdapter;

public class AppBillingPurchaseObserver extends PurchaseObserver {

	private static final String TAG = "AppBillingPurchaseObserver";
	private Activity activity;
	private InAppBillingAPI AppBillingApi;
	/**
	 * These are preference keys. AppBillingSupport is the same key InAppBillingAPI reads when it
	 * is built, so a stored false stops later instances from registering and checking support.
	 */
	private String AppBillingDbInitialize = "AppBillingDbInitialize";
	private String AppBillingSupport = "AppBillingSupport";
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	DbAdapter mDbHelper;
	
	public AppBillingPurchaseObserver(Activity activity, InAppBillingAPI AppBillingApi) {
		super(activity, new Handler());
		this.activity = activity;
		this.AppBillingApi = AppBillingApi;
		this.settings = activity.getSharedPreferences("SpotPreferences", Activity.MODE_PRIVATE);
		this.editor = settings.edit();
		
	}
	
	@Override
	public void onBillingSupported(boolean supported, String type) {
		// A null type is handled like "inapp"; answers for any other type change nothing.
		if (type == null || type.equals("inapp")) {
			// This is only staged on the editor, and it reaches storage when this editor is next
			// committed, as onRestoreTransactionsResponse does.
			editor.putBoolean(AppBillingSupport, supported);
			if (supported) {
				boolean AppBillingDbInit = settings.getBoolean(AppBillingDbInitialize, false);
				if (!AppBillingDbInit) {
					// The restore runs only until it is marked done, and
					// onRestoreTransactionsResponse sets that flag.
					AppBillingApi.initializeTransactions();
				}
			}
		} 
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			editor.putBoolean(AppBillingDbInitialize , true);
			editor.commit();
		} else if (responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR) {

	        // Sign the App before Initialize DB !!!!
	        
	        Log.e(TAG, "RestoreTransactions error ResponseCode.RESULT_DEVELOPER_ERROR: " +  "sign the app!");
			// The flag is set here too, so an unsigned build does not request a restore again on
			// every support check.
			editor.putBoolean(AppBillingDbInitialize, true);
			editor.commit();
						
		} else {
            // Any other code leaves the flag false, so the next supported answer requests the
            // restore again.
            Log.e(TAG, "RestoreTransactions error: " + responseCode);
        }

	}
	
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload) {
		
		// A fresh adapter is opened for each callback and closed before the API is notified.
		mDbHelper = new DbAdapter(activity);
		mDbHelper.open();
				
		Cursor purchasedItem = mDbHelper.queryPurchasedItem(itemId);
		activity.startManagingCursor(purchasedItem);
		
		// We don't want to duplicate the PurchaseObject
		boolean alreadyStored = (purchasedItem.getCount() > 0) ? true : false;
		
		// For example, PURCHASED for an item already stored inserts nothing, and REFUNDED for an
		// item never stored deletes nothing. Any other state changes no row but is still
		// forwarded.
		if(purchaseState == Consts.PurchaseState.PURCHASED) {
			
			if(!alreadyStored) { // item not yet insert, database insert
			
				mDbHelper.createPurchasedObject(itemId);
					
			}
			
		} 
		else if(purchaseState == Consts.PurchaseState.REFUNDED || 
				purchaseState == Consts.PurchaseState.CANCELED) { 
			
			if(alreadyStored) { // item already inserted, database delete
								
				boolean deleted = mDbHelper.deletePurchasedObject(itemId);
				if(!deleted) {
					
					Log.e(TAG, "Error deleting this purchased object: " + itemId);
				}			
			}								
		} 
		
		purchasedItem.close();
		mDbHelper.close();
		
		// This is reached for every state, after the cursor and database are closed.
		AppBillingApi.onPurchaseStateChange(purchaseState, itemId);
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		
		// Each listed code maps to one API callback; every other code is logged and reported as an
		// error.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			AppBillingApi.onItemPurchased();			
		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			
			AppBillingApi.onItemCanceled();
		} else if (responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
			
			AppBillingApi.onItemUnavailable();

		} else {

			Log.e(TAG, "purchase failed, request purchased return responseCode: " + responseCode);
						
			AppBillingApi.onRequestPurchaseResponseError();

		}
		
	}

}

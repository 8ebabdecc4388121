/*
 * Wraps a BillingService for one activity. It builds the service and a purchase observer wired
 * back to itself, checks in-app billing support, sends purchase and restore requests, and turns
 * the observer's callbacks into activity finishes or an AppUtils update. When built with the
 * finish flag, it closes the activity once a purchase request is sent, and again on cancel,
 * unavailable or error answers.
 */
package allezo.billing;

import android.app.Activity;
import android.content.SharedPreferences;

import spot.allezo.AppUtils;

public class InAppBillingAPI {
	
	private static final String TAG = "InAppBillingAPI";
    public static final String PURCHASED = "android.test.purchased";
    public static final String CANCELED = "android.test.canceled";
    public static final String REFUNDED = "android.test.refunded";    
	
    private Activity activity;
    private BillingService mBillingService;
    private AppBillingPurchaseObserver AppBillingPurchaseObserver;
    /**
     * When true, the owning activity is finished after a purchase request and after each negative
     * answer to it.
     */
    private boolean finishActivityOnCompleteRequestPurchase;
    
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	private String AppBillingSupport = "AppBillingSupport";
	
	public InAppBillingAPI(Activity activity) {
		this.createInAppBillingAPI(activity, false);
	}
	
	public InAppBillingAPI(Activity activity, boolean finishActivityOnCompleteRequestPurchase) {
		this.createInAppBillingAPI(activity, finishActivityOnCompleteRequestPurchase);
	}
	
	private void createInAppBillingAPI(Activity activity , boolean finishActivityOnCompleteRequestPurchase) {
		
		this.activity = activity;
		settings = activity.getSharedPreferences("SpotPreferences", Activity.MODE_PRIVATE);
		editor = settings.edit();
		
		mBillingService = new BillingService();
		mBillingService.setContext(activity);
		
		AppBillingPurchaseObserver = new AppBillingPurchaseObserver(this.activity, this);
		
		this.finishActivityOnCompleteRequestPurchase = finishActivityOnCompleteRequestPurchase;
		// The default is true, so a first run always checks support; the observer stores the
		// answer under this key.
		boolean AppBilling_SupportCheck = settings.getBoolean(AppBillingSupport, true);
		
		if (AppBilling_SupportCheck) {
			// The observer is registered before the support check so that it can receive that
			// answer.
			ResponseHandler.register(AppBillingPurchaseObserver);
			mBillingService.checkBillingSupported("inapp");
		}
		
	}
	
	public void onDestroy() {
		if (mBillingService != null) {
			mBillingService.unbind();
		}
	}
	
	public void initializeTransactions() {
		mBillingService.restoreTransactions();
	}
	
	public boolean requestPurchase(String mSku) {
		
		boolean isPurchased = true;
		
		// The returned flag reports only what mBillingService.requestPurchase returned; the
		// purchase outcome arrives later through the observer. No developer payload is sent.
		if (!mBillingService.requestPurchase(mSku, "inapp", null)) {
			if (finishActivityOnCompleteRequestPurchase) {
				activity.finish();
			}
			isPurchased = false;
		} else {
			if (finishActivityOnCompleteRequestPurchase) {
				activity.finish();
			}			
			isPurchased = true;
		}
		return isPurchased;
	}
	
	public void onItemPurchased() {

	}

	public void onItemCanceled() {
		if (finishActivityOnCompleteRequestPurchase) {
			activity.finish();
		}
	}

	public void onItemUnavailable() {
		if (finishActivityOnCompleteRequestPurchase) {
			activity.finish();
		}
	}

	public void onRequestPurchaseResponseError() {
		if (finishActivityOnCompleteRequestPurchase) {
			activity.finish();
		}
	}
	
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId) {
		
		// REFUNDED, CANCELED and any other non-PURCHASED state all pass false.
		boolean purchased = purchaseState == Consts.PurchaseState.PURCHASED ? true : false;
		AppUtils.getInstance().afterPurchaseStateChange(this.activity, itemId, purchased);

	}
}

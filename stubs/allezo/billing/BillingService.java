// Stand-in for Google Play in-app billing's service (the store is not on these machines).
// It answers as a store where nothing is paid: billing is supported, restoring finds no
// purchase, and every purchase request is answered RESULT_USER_CANCELED.
package allezo.billing;

import android.content.Context;

public class BillingService {
	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported(String type) {
		ResponseHandler.checkBillingSupportedResponse(true, type);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public boolean requestPurchase(String productId, String type, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload),
				Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public void unbind() {
	}
}

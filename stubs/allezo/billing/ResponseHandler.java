// Stand-in for Google Play in-app billing's response dispatcher (the host is not on these machines).
// It hands each answer to the one registered observer.
package allezo.billing;

public class ResponseHandler {
	private static PurchaseObserver sObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sObserver = observer;
	}

	public static void checkBillingSupportedResponse(boolean supported, String type) {
		if (sObserver != null) sObserver.onBillingSupported(supported, type);
	}

	public static void purchaseResponse(Consts.PurchaseState purchaseState, String productId,
			long purchaseTime, String developerPayload) {
		if (sObserver != null) {
			sObserver.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
		}
	}

	public static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sObserver != null) sObserver.onRequestPurchaseResponse(request, responseCode);
	}

	public static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sObserver != null) sObserver.onRestoreTransactionsResponse(request, responseCode);
	}
}

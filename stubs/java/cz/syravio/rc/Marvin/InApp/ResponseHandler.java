package cz.syravio.rc.Marvin.InApp;

/**
 * Part of the in-app billing stand-in (billing is not rebuilt here): keeps the registered
 * observer and hands it the billing answers on the observer's own handler. Answers that come
 * while no observer is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported, final String type) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported, type);
				}
			});
	}

	static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.mHandler.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
	}
}

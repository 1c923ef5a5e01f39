package cz.syravio.rc.Marvin.InApp;

import android.app.Activity;
import android.os.Handler;

/**
 * Part of the in-app billing stand-in (billing is not rebuilt here): an observer of billing
 * answers. It keeps its activity and the handler on which ResponseHandler hands it the answers.
 */
public abstract class PurchaseObserver {
	protected final Activity mActivity;
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}

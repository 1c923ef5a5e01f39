package cz.syravio.rc.Marvin.InApp;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the in-app billing client (billing is not rebuilt here). It reports "inapp"
 * billing as supported and answers as a market where nothing was ever bought: restoring
 * transactions succeeds with no purchases, so no purchase state change is ever sent. Answers
 * arrive on the main thread, after the request returns, as the market's would.
 */
public class BillingService {
	private Handler mHandler;

	public class RequestPurchase {
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public boolean checkBillingSupported() {
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.checkBillingSupportedResponse(true, "inapp");
			}
		});
		return true;
	}

	public boolean restoreTransactions() {
		final RestoreTransactions request = new RestoreTransactions();
		mHandler.post(new Runnable() {
			public void run() {
				ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
			}
		});
		return true;
	}

	public void unbind() {
	}
}

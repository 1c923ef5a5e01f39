/*
 * Asks the billing service to restore in-app transactions when billing is reported as supported,
 * unless a stored "TRANSACTIONS_RESTORED" flag or MainActivity.FirstRun.loaded is set.
 * onBillingSupported reads that flag from the default SharedPreferences, and
 * onRestoreTransactionsResponse sets it after a RESULT_OK reply, so the request is sent again on
 * later support checks until one succeeds.
 */
package cz.syravio.rc.Marvin.InApp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import cz.syravio.rc.Marvin.DebugInfo;
import cz.syravio.rc.Marvin.MainActivity;

/**
 * Observer that restores in-app transactions once and remembers that it has done so.
 */
public class MarvinPurchaseObserver extends PurchaseObserver {

  public MainActivity activity;

  public MarvinPurchaseObserver(MainActivity act, Handler handler) {
    super(act, handler);
    // Kept so the callbacks can reach the activity's preferences and its mBillingService.
    activity = act;
  }

  @Override
  public void onBillingSupported(boolean supported, String type) {
    // A null type is handled the same as "inapp".
    if (type == null || type.equals("inapp")) {
      if (supported) {

        SharedPreferences prefs     = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean           restored  = prefs.getBoolean("TRANSACTIONS_RESTORED", false);

        // Either condition alone skips the restore request.
        if (restored || MainActivity.FirstRun.loaded){
          DebugInfo.msg("Transactions already restored");

        } else {
          DebugInfo.msg("Restoring transactions ...");
          activity.mBillingService.restoreTransactions();
        }

      }
    } else if (type.equals("subs")) {
    }
  }

  @Override
  public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
      String itemId,
      int quantity,
      long purchaseTime,
      String developerPayload) {

    if (purchaseState == Consts.PurchaseState.PURCHASED){
    }
  }

  @Override
  public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
    if (responseCode == Consts.ResponseCode.RESULT_OK) {

    } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
    }
  }

  @Override
  public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
    if (responseCode == Consts.ResponseCode.RESULT_OK) {
      // Remember the restore so that it is not performed again
      SharedPreferences prefs      = PreferenceManager.getDefaultSharedPreferences(activity);
      SharedPreferences.Editor edit = prefs.edit();
      edit.putBoolean("TRANSACTIONS_RESTORED", true);
      // commit writes synchronously, so the flag is stored before the callback returns.
      edit.commit();

    }
  }

}

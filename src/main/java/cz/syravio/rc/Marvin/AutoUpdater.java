/*
 * Fetches a version notice and, if it names a newer version than the one passed in, offers to open
 * the store page. The version and activity are kept in statics for the callback, so each call
 * replaces the previous ones.
 */
package cz.syravio.rc.Marvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.apache.http.client.methods.HttpGet;

public class AutoUpdater {
	static String MarketURL="http://market.android.com/search?q=pname:cz.syravio.rc.Marvin";
	static String AutoUpdateURL;
	static int version;
	static Activity act;
	
	public static void checkForUpdate(final Activity myAct,int myVersion) {
		version=myVersion;
		act=myAct;
		AsyncWebClient.sendRequest(new HttpGet(myAct.getString(R.string.autoUpdateURL)),new AsyncResponseListener() {
			@Override
			public void onResponseReceived(String response) {
				try {
					// Expected format is three digits, a carriage return, one more character, then
					// the message: "173\r\nFixes" against version 172 shows "Fixes". The ERR and
					// SRVERR markers fail this check and are ignored.
					if((response.length()<5)||(response.charAt(3)!='\r')) return;
					String s=response.substring(0,3);
					if(s.matches("[0-9]+")) {
						int v=Integer.parseInt(s);
						if(v>version) new AlertDialog.Builder(act)
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setTitle(act.getString(R.string.newerVersionAvail))
						   .setCancelable(true)
						   .setMessage(response.substring(5, response.length()))
						    .setPositiveButton(myAct.getString(R.string.updateNow), new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
					           		act.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(MarketURL)));
						        }
						    })
					     .show();
				  	}
				}
				catch(Exception e) {
				}
			}
		});
	}
}

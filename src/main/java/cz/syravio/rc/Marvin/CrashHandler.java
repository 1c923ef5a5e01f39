/*
 * Handler that turns the error signal from DebugInfo.err into a dialog on its own thread. The
 * dialog shows the accumulated short error text and offers to mail the full debug log, continue,
 * or quit the activity, and the error is also reported as an analytics event.
 */
package cz.syravio.rc.Marvin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class CrashHandler extends Handler {
	Activity act;
	GoogleAnalyticsTracker tracker;

	public CrashHandler(Activity activity) {
		act=activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// 4243 is the code DebugInfo.err sends; other messages are ignored.
		if(msg.what==4243) {
			// The dialog is built on DebugInfo.ctx, the last activity that set it, while strings
			// and finish() come from act.
			AlertDialog dlg=new AlertDialog.Builder(DebugInfo.ctx)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(act.getString(R.string.appError))
				.setCancelable(true)
				.setPositiveButton(act.getString(R.string.sendBugReport), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
						emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Marvin bug report");
						emailIntent.putExtra(Intent.EXTRA_TEXT,
							act.getString(R.string.yourComments)+"\n\n------------------\n"+"DebugInfo:\n"+DebugInfo.info.toString());
						act.startActivity(Intent.createChooser(emailIntent,act.getString(R.string.sendMail)));
						act.finish();
					}
				})
				.setNeutralButton(act.getString(R.string.cont),null)
				.setNegativeButton(act.getString(R.string.quitApp), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.finish();
					}
				})
				.create();
			// lastError is not cleared here, so later errors add to this text until getLastError
			// is called.
			dlg.setMessage(act.getString(R.string.sorryForInc)+DebugInfo.lastError);
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();	
			try {
			    tracker = GoogleAnalyticsTracker.getInstance();
				tracker.trackEvent("crash","error",DebugInfo.lastError,0);
			}
			catch(Exception e) {
			}
		}
	}
}

/*
 * Builds and shows an info dialog whose title is the message, with positive and neutral buttons
 * both sent to one listener.
 */
package cz.syravio.rc.Marvin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class YesNoDialog {
	/**
	 * Only the newest dialog is kept, so dismiss closes that one alone.
	 */
	static AlertDialog last;

	static AlertDialog get(Context ctx, String msg, String button1,
			String button2, boolean cancelable, DialogInterface.OnClickListener l) {
		last = new AlertDialog.Builder(ctx).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(msg).setCancelable(cancelable)
				.setPositiveButton(button1, l).setNeutralButton(button2, l)
				.create();
		last.show();
		return last;
	}

	static void dismiss() {
		if (last != null)
			if (last.isShowing())
				last.dismiss();
	}

}

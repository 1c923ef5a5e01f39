/*
 * Runs the app's launch under Robolectric and prints what appears. start builds whichever activity
 * the package manager resolves for an intent, keeps its controller in shown and prints its visible
 * views through show. With no file the test clicks bAboutOk and starts the activity that click
 * asked for; otherwise it opens the file directly with ACTION_VIEW.
 */
package cz.syravio.rc.Marvin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as the launcher does it: resolves the MAIN/LAUNCHER activity from the
 * manifest, starts it, shows its screen, presses OK and starts the activity it asks for. With
 * -Dfile=path it opens MainActivity with ACTION_VIEW instead, as a file manager would.
 * Run: mvn -q test -Dtest=Launch [-Dfile=/path/to/game.tap]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		String file = System.getProperty("file");
		Intent intent = file == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file)), "application/octet-stream");
		// setPackage limits resolution to this app, so resolveActivity in start picks one of its
		// own activities.
		Activity a = start(intent.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		if (file == null) {
			a.findViewById(R.id.bAboutOk).performClick();
			System.out.println("[OK pressed]");
			// getNextStartedActivity returns the intent the OK click issued; start replaces shown,
			// so the teardown at the end acts on this second activity.
			a = start(shadowOf(a).getNextStartedActivity());
		}
		// The sleep and then idle let work posted to the main looper run before the dialog and
		// toast are read.
		Thread.sleep(500);
		shadowOf(a.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d.isShowing())
			System.out.println("Dialog: " + shadowOf(d).getTitle() + " " + shadowOf(d).getMessage() + " ["
					+ d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + d.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "]");
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		shown.pause().stop().destroy();
	}

	ActivityController<? extends Activity> shown;

	Activity start(Intent intent) throws Exception {
		ActivityInfo ai = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		// setup runs the lifecycle through resume and makes the window visible, so the decor view
		// has children to print.
		shown = Robolectric.buildActivity(Class.forName(ai.name).asSubclass(Activity.class), intent).setup();
		Activity a = shown.get();
		System.out.println("== " + ai.name + " (" + intent.getAction() + ")");
		show(a.getWindow().getDecorView(), "");
		return a;
	}

	/**
	 * Buttons print in brackets, other text views as their text, and views whose class starts with
	 * cz. print their size; an invisible or gone view skips its whole subtree.
	 */
	static void show(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			System.out.println(indent + (v instanceof Button ? "[" + ((Button) v).getText() + "]" : ((TextView) v).getText()));
		else if (v.getClass().getName().startsWith("cz."))
			System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				show(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}

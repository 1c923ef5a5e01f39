/*
 * Robolectric tests for the About screen and for MainActivity's mail, About and crash-dialog
 * paths. Each test builds its activities and then reads back what they started through their
 * shadows. launch returns a started About, mail unwraps the SEND intent from a chooser, and crash
 * runs the main looper before taking the newest alert dialog. All tests share the app's default
 * preferences, and the controller in mc, when set, is torn down after each test.
 */
package cz.syravio.rc.Marvin;

import static org.junit.Assert.*;
import static cz.syravio.rc.Marvin.TestUtil.click;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** First-run screen, feedback mail and About, crash report. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	ActivityController<MainActivity> mc;
	/**
	 * The app's default preferences, which the screens read and write; tests assert on the keys
	 * the screens leave behind.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void end() {
		// Only tests that build MainActivity set mc; About activities built by launch are not torn
		// down here.
		if (mc != null)
			mc.pause().stop().destroy();
	}

	static About launch() {
		return Robolectric.buildActivity(About.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** The mail inside the chooser the activity started */
	static Intent mail(android.app.Activity a) {
		// The chooser is the next activity this activity asked to start, and its EXTRA_INTENT
		// carries the SEND intent itself, which is returned after both actions are checked.
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent m = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, m.getAction());
		return m;
	}

	static void toMain(About a) {
		// Leaving the first-run page means starting MainActivity and finishing this About.
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstRunPageThenStraightOn() {
		About a = launch();
		assertEquals(a.getString(R.string.marvinTitle), ((TextView) a.findViewById(R.id.TextView011)).getText().toString());
		a.findViewById(R.id.bAboutWTF).performClick();
		// The bAboutWTF button starts a view of the spectrumLink address before OK is pressed.
		assertEquals(a.getString(R.string.spectrumLink), shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.bAboutOk).performClick();
		toMain(a);
		// OK stores the first-run flag as false, so the second launch goes straight on to
		// MainActivity.
		assertFalse(prefs.getBoolean("FirstTimeRun-1.6.2", true));
		a = launch();
		toMain(a);
	}

	@Test
	public void modelRules() {
		// On this model About stores a fifth joystick key, CAMERA, adds its name to JoyKeysStr and
		// keeps fireVisible. Each of the other three models, on cleared preferences, stores
		// fireVisible false and no fifth key.
		ShadowBuild.setModel("SonyEricsson X10i");
		launch();
		assertEquals(KeyEvent.KEYCODE_CAMERA, prefs.getInt("JoyKey5", 0));
		assertEquals("DPAD_LEFT, DPAD_RIGHT, DPAD_UP, DPAD_DOWN, CAMERA", prefs.getString("JoyKeysStr", ""));
		assertTrue(prefs.getBoolean("fireVisible", true));
		for (String model : new String[] { "HTC Desire", "Nexus One", "HTC Hero" }) {
			// Preferences are cleared before each model so that no value from the previous pass
			// remains.
			prefs.edit().clear().commit();
			ShadowBuild.setModel(model);
			launch();
			assertFalse(model, prefs.getBoolean("fireVisible", true));
			assertFalse(prefs.contains("JoyKey5"));
		}
	}

	@Test
	public void mailAndAboutItems() {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		m.onOptionsItemSelected(new RoboMenuItem(R.string.menu_email));
		Intent mail = mail(m);
		assertEquals(m.getString(R.string.featureReq), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text carries the debug log, which already holds MainActivity's onCreate entry.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("DebugInfo:\n") && mail.getStringExtra(Intent.EXTRA_TEXT).contains("Main activity_onCreate"));
		m.onOptionsItemSelected(new RoboMenuItem(R.string.menu_about));
		About a = Robolectric.buildActivity(About.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// Opened from the menu, About gets action MENU; its OK then only finishes, starting
		// nothing and leaving the first-run flag unset.
		assertEquals("MENU", a.getIntent().getAction());
		a.findViewById(R.id.bAboutOk).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(prefs.contains("FirstTimeRun-1.6.2"));
	}

	static AlertDialog crash() {
		// The crash dialog is posted to the main looper, so the looper is run until idle before
		// the newest alert dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void crashDialog() {
		// Resets the recorded error before the activity starts, so the message checked below holds
		// only the settings error.
		DebugInfo.lastError = "";
		prefs.edit().putString("joystickType", "x").commit(); // a setting that cannot be read
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		AlertDialog d = crash();
		assertEquals(m.getString(R.string.appError), shadowOf(d).getTitle());
		// Reading joystickType as a number fails, which gives the dialog the title appError and
		// the message sorryForInc followed by the error text.
		assertEquals(m.getString(R.string.sorryForInc) + "Cannot load settings\n", shadowOf(d).getMessage());
		// Neutral closes the dialog and leaves the activity running. Negative, on the next error,
		// finishes the activity. Positive, on the third error, sends a mail whose text holds the
		// settings error with its exception.
		click(d, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(d.isShowing() || m.isFinishing());
		DebugInfo.err("Test error", new Exception());
		click(crash(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(m.isFinishing());
		DebugInfo.err("Test error", new Exception());
		click(crash(), AlertDialog.BUTTON_POSITIVE);
		String text = mail(m).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Cannot load settings - ") && text.contains("java.lang.NumberFormatException"));
	}
}

/*
 * Exercises the Options preference screen and the RedefineKeys activity. Helpers run the main
 * looper, tap a preference by its adapter position, return the showing AlertDialog if there is
 * one, and press one key in the prompt followed by a one-second wait. optionsFromMenu changes
 * settings, returns to MainActivity and checks that each one reached it; redefineAllKeys walks the
 * five key prompts; promptCancelAndBack checks which key events the prompt ignores and the cancel
 * and back paths.
 */
package cz.syravio.rc.Marvin;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.*;
import android.view.KeyEvent;
import android.widget.*;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Options and redefining the joystick keys. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * Only optionsFromMenu builds MainActivity, so end checks for null.
	 */
	ActivityController<MainActivity> mc;
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	/**
	 * Kept from the last redefine call so RedefineKeys' result can go back to Options with the
	 * same intent.
	 */
	IntentForResult rk;

	@After
	public void end() {
		if (mc != null)
			mc.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a preference in the list */
	static void tap(Options o, String key) {
		// Adapter items are compared to the preference by identity; a key not in the list clicks
		// nothing.
		ListAdapter a = o.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == o.findPreference(key))
				o.getListView().performItemClick(null, i, 0);
	}

	static AlertDialog dlg() {
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog can still be the latest one, so only a showing dialog counts; null
		// means no prompt is open.
		return d != null && d.isShowing() ? d : null;
	}

	/** A key pressed and released in the prompt; the next comes 1 s later */
	static void press(int code) {
		AlertDialog d = dlg();
		d.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, code));
		d.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
		// Moving the looper clock on by a second is what lets redefineAllKeys see the next key's
		// prompt after each press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	RedefineKeys redefine(Options o) {
		tap(o, "JoystickKeys");
		rk = shadowOf(o).getNextStartedActivityForResult();
		// Options starts RedefineKeys for a result with request code 4242.
		assertEquals(4242, rk.requestCode);
		return Robolectric.buildActivity(RedefineKeys.class, rk.intent).setup().get();
	}

	@Test
	public void optionsFromMenu() {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		m.onOptionsItemSelected(new RoboMenuItem(R.string.menu_options));
		IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		Options o = Robolectric.buildActivity(Options.class, r.intent).setup().get();
		// Each list preference shows its current entry as its summary.
		for (String key : "tapeSpeed joystickType firePos screenOrientation lkey1 lkey5 lkey9".split(" ")) {
			ListPreference l = (ListPreference) o.findPreference(key);
			assertEquals(l.getEntry(), l.getSummary());
		}
		for (String key : new String[] { "joystickType", "screenOrientation" }) {
			tap(o, key);
			// Picks the third item of each list: joystickType then reads OPQA-M, and MainActivity
			// is later expected to request landscape.
			shadowOf(dlg()).clickOnItem(2);
			idle();
		}
		assertEquals("OPQA-M", o.findPreference("joystickType").getSummary());
		RedefineKeys k = redefine(o);
		k.findViewById(R.id.bKeysFire).performClick();
		press(KEYCODE_SPACE);
		k.findViewById(R.id.bKeysOK).performClick();
		// Options stores the returned keys under JoyKeysStr and shows them as the summary, in the
		// order left, right, up, down, fire.
		shadowOf(o).receiveResult(rk.intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
		String s = "DPAD_LEFT, DPAD_RIGHT, DPAD_UP, DPAD_DOWN, SPACE";
		assertEquals(s, o.findPreference("JoystickKeys").getSummary());
		assertEquals(s, prefs.getString("JoyKeysStr", ""));
		// Written straight to preferences while Options is open; MainActivity reads them once
		// Options' result arrives, as the assertions below check.
		prefs.edit().putBoolean("trkFire", false).putBoolean("swipeEnabled", false).putBoolean("dontSleep", true)
				.putString("firePos", "3").putString("lkey1", "701").putBoolean("tapeFlashLoad", false).commit();
		o.finish();
		// Even a cancelled result with no data makes MainActivity apply the stored settings.
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertSame(ZxLib.trkOPQA, ZxLib.joystickKeys);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.getRequestedOrientation());
		assertEquals(KEYCODE_SPACE, m.joyKeys[4]);
		assertFalse(m.prefsTrkFire || m.zxView.prefsSwipeEnabled || m.emul.paused);
		assertTrue(m.zxView.getKeepScreenOn());
		assertEquals(3, m.zxView.renderer.firePos);
		// lkey1 stored as "701" arrives as 0x701, so it is read as hexadecimal.
		assertEquals(0x701, m.zxView.renderer.prefsKeys[0]);
		assertArrayEquals(new int[] { 12, 0, 1 }, CoreProbe.tapeOptions());
	}

	@Test
	public void redefineAllKeys() {
		// A stored JoyKey3 replaces the Up key shown, while Left and Fire keep their defaults.
		prefs.edit().putInt("JoyKey3", KEYCODE_W).commit();
		RedefineKeys k = redefine(Robolectric.buildActivity(Options.class).setup().get());
		assertEquals("DPAD_LEFT W DPAD_CENTER",
				label(k, R.id.rKeyLeft) + " " + label(k, R.id.rKeyUp) + " " + label(k, R.id.rKeyFire));
		k.findViewById(R.id.bKeysRedefine).performClick();
		int[] codes = { KEYCODE_O, KEYCODE_P, KEYCODE_Q, KEYCODE_A, KEYCODE_M };
		for (int i = 0; i < 5; i++) {
			// The prompt for the i-th key names states[i + 1].
			assertTrue(shadowOf(dlg()).getMessage().toString().contains(k.states[i + 1]));
			press(codes[i]);
		}
		assertNull("no prompt after FIRE", dlg());
		k.findViewById(R.id.bKeysOK).performClick();
		for (int i = 0; i < 5; i++)
			assertEquals(codes[i], prefs.getInt("JoyKey" + (i + 1), 0));
		assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
		// The result intent's action carries the key names joined by commas.
		assertEquals("O, P, Q, A, M", shadowOf(k).getResultIntent().getAction());
		assertTrue(k.isFinishing());
	}

	@Test
	public void promptCancelAndBack() {
		// An ACTION_EDIT intent starts RedefineKeys without Options.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RedefineKeys.class).setAction(Intent.ACTION_EDIT);
		RedefineKeys k = Robolectric.buildActivity(RedefineKeys.class, i).setup().get();
		k.findViewById(R.id.bKeysFire).performClick();
		AlertDialog d = dlg();
		assertTrue(shadowOf(d).getMessage().toString().contains("FIRE"));
		d.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_Q)); // pressed before the prompt
		d.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_MENU));
		d.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_MENU));
		// Neither the stray key release nor MENU changed the fire key.
		assertEquals("DPAD_CENTER", label(k, R.id.rKeyFire));
		press(KEYCODE_Q);
		assertEquals("Q", label(k, R.id.rKeyFire));
		k.findViewById(R.id.bKeysCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(k).getResultCode());
		// Cancel leaves the preferences unchanged.
		assertFalse(prefs.contains("JoyKey5"));

		k = Robolectric.buildActivity(RedefineKeys.class, i).setup().get();
		k.findViewById(R.id.bKeysFire).performClick();
		press(KEYCODE_Q);
		// Back after a change asks to save; the positive button stores the key and finishes.
		k.onBackPressed();
		d = dlg();
		assertEquals("Save changes ?", shadowOf(d).getMessage().toString());
		TestUtil.click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(KEYCODE_Q, prefs.getInt("JoyKey5", 0));
		assertTrue(k.isFinishing());
	}
}

package cz.syravio.rc.Marvin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** J14 Options and J15 redefining the joystick keys. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	ActivityController<MainActivity> mc;
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@After
	public void end() {
		if (mc != null)
			mc.pause().stop().destroy();
	}

	/** Taps a preference in the Options list, as a user does */
	static void tap(Options o, String key) {
		ListAdapter a = o.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == o.findPreference(key))
				o.getListView().performItemClick(null, i, 0);
	}

	static AlertDialog dlg() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Presses and releases a key in the open prompt, which then waits 1 s before the next */
	static void press(int code) {
		AlertDialog d = dlg();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	IntentForResult rk;

	RedefineKeys redefine(Activity from) {
		rk = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(4242, rk.requestCode);
		return Robolectric.buildActivity(RedefineKeys.class, rk.intent).setup().get();
	}

	@Test
	public void optionsShowSummariesRedefineFireAndApplyOnReturn() {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		m.onOptionsItemSelected(new RoboMenuItem(R.string.menu_options));
		IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		Options o = Robolectric.buildActivity(Options.class, r.intent).setup().get();
		for (String key : "tapeSpeed joystickType firePos screenOrientation lkey1 lkey5 lkey9".split(" ")) {
			ListPreference l = (ListPreference) o.findPreference(key);
			assertEquals(l.getEntry(), l.getSummary());
		}
		tap(o, "joystickType");
		shadowOf(dlg()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OPQA-M", o.findPreference("joystickType").getSummary());
		tap(o, "screenOrientation");
		shadowOf(dlg()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		tap(o, "JoystickKeys");
		RedefineKeys k = redefine(o);
		k.findViewById(R.id.bKeysFire).performClick();
		press(KeyEvent.KEYCODE_SPACE);
		k.findViewById(R.id.bKeysOK).performClick();
		shadowOf(o).receiveResult(rk.intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
		String s = "DPAD_LEFT, DPAD_RIGHT, DPAD_UP, DPAD_DOWN, SPACE";
		assertEquals(s, o.findPreference("JoystickKeys").getSummary());
		assertEquals(s, prefs.getString("JoyKeysStr", ""));
		prefs.edit().putBoolean("trkFire", false).putBoolean("joyVisible", false).putBoolean("swipeEnabled", false)
				.putBoolean("dontSleep", true).putString("firePos", "3").putString("lkey1", "701")
				.putBoolean("tapeFlashLoad", false).commit();
		o.finish();
		shadowOf(m).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertSame(ZxLib.trkOPQA, ZxLib.joystickKeys);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, m.getRequestedOrientation());
		assertEquals(KeyEvent.KEYCODE_SPACE, m.joyKeys[4]);
		assertFalse(m.prefsTrkFire || m.zxView.renderer.prefsJoyVisible || m.zxView.prefsSwipeEnabled);
		assertTrue(m.zxView.getKeepScreenOn());
		assertEquals(3, m.zxView.renderer.firePos);
		assertEquals(0x701, m.zxView.renderer.prefsKeys[0]);
		assertArrayEquals(new int[] { 12, 0, 1 }, CoreProbe.tapeOptions());
		assertFalse(m.emul.paused);
	}

	@Test
	public void redefineAsksEachKeyInTurnAndOkSavesThem() {
		prefs.edit().putInt("JoyKey3", KeyEvent.KEYCODE_W).commit();
		Options o = Robolectric.buildActivity(Options.class).setup().get();
		tap(o, "JoystickKeys");
		RedefineKeys k = redefine(o);
		assertEquals("DPAD_LEFT", ((TextView) k.findViewById(R.id.rKeyLeft)).getText().toString());
		assertEquals("W", ((TextView) k.findViewById(R.id.rKeyUp)).getText().toString());
		assertEquals("DPAD_CENTER", ((TextView) k.findViewById(R.id.rKeyFire)).getText().toString());
		k.findViewById(R.id.bKeysRedefine).performClick();
		int[] codes = { KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_M };
		for (int i = 0; i < 5; i++) {
			assertTrue(shadowOf(dlg()).getMessage().toString().contains(k.states[i + 1]));
			press(codes[i]);
		}
		assertNull("no prompt after FIRE", dlg());
		k.findViewById(R.id.bKeysOK).performClick();
		for (int i = 0; i < 5; i++)
			assertEquals(codes[i], prefs.getInt("JoyKey" + (i + 1), 0));
		assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
		assertEquals("O, P, Q, A, M", shadowOf(k).getResultIntent().getAction());
		assertTrue(k.isFinishing());
	}

	@Test
	public void promptTakesOnlyAKeyPressedAndReleasedInItCancelSavesNothingBackAsks() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RedefineKeys.class).setAction(Intent.ACTION_EDIT);
		RedefineKeys k = Robolectric.buildActivity(RedefineKeys.class, i).setup().get();
		k.findViewById(R.id.bKeysFire).performClick();
		AlertDialog d = dlg();
		assertTrue(shadowOf(d).getMessage().toString().contains("FIRE"));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q)); // pressed before the prompt
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals("DPAD_CENTER", ((TextView) k.findViewById(R.id.rKeyFire)).getText().toString());
		press(KeyEvent.KEYCODE_Q);
		assertEquals("Q", ((TextView) k.findViewById(R.id.rKeyFire)).getText().toString());
		k.findViewById(R.id.bKeysCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(k).getResultCode());
		assertFalse(prefs.contains("JoyKey5"));

		k = Robolectric.buildActivity(RedefineKeys.class, i).setup().get();
		k.findViewById(R.id.bKeysFire).performClick();
		press(KeyEvent.KEYCODE_Q);
		k.onBackPressed();
		d = dlg();
		assertEquals("Save changes ?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(KeyEvent.KEYCODE_Q, prefs.getInt("JoyKey5", 0));
		assertTrue(k.isFinishing());
	}
}

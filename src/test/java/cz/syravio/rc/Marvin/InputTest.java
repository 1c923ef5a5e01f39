package cz.syravio.rc.Marvin;

import static cz.syravio.rc.Marvin.CoreProbe.kbdRow;
import static cz.syravio.rc.Marvin.CoreProbe.kempston;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J17 input and J18 the emulation loop. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
	ActivityController<MainActivity> mc;
	MainActivity m;

	@Before
	public void clear() {
		ZxLib.joyStatus = ZxLib.lastJoyStatus = ZxLib.kleft = ZxLib.kright = ZxLib.kup = ZxLib.kdown = 0;
		ZxLib.reset(0);
	}

	@After
	public void end() {
		if (mc != null)
			mc.pause().stop().destroy();
	}

	/** Starts the emulator with its loop stopped, so the test alone moves the joystick state. */
	void start() throws Exception {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		m = mc.get();
		m.emul.killed = true;
		m.emul.join(2000);
		TestUtil.surface(m);
	}

	static MotionEvent ev(int action, float... xy) {
		PointerCoords[] c = new PointerCoords[xy.length / 2];
		int[] ids = new int[c.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = new PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
			ids[i] = i;
		}
		return MotionEvent.obtain(0, 0, action, c.length, ids, c, 0, 1, 1, 0, 0, 0, 0);
	}

	void key(int action, int code) {
		m.dispatchKeyEvent(new KeyEvent(action, code));
	}

	/** Row bits with the given columns pressed */
	static int row(int cols) {
		return 0x1f & ~cols;
	}

	@Test
	public void portraitKeysTrackballTouchesAndSwipes() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("JoyKey5", KeyEvent.KEYCODE_SPACE).commit();
		start();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q);
		assertEquals(row(1), kbdRow(2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q);
		assertEquals(row(0), kbdRow(2));
		// ',' is symbol shift + N; its up within 3 ms is held for 100 ms
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_COMMA);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_COMMA);
		assertEquals(row(2 | 8), kbdRow(7));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(row(0), kbdRow(7));
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
		assertEquals(ZxLib.jFire, ZxLib.joyStatus);
		assertEquals(row(0), kbdRow(7));
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE);
		assertEquals(0, ZxLib.joyStatus);

		m.onTrackballEvent(ev(MotionEvent.ACTION_DOWN, 0, 0));
		assertEquals(ZxLib.jFire, ZxLib.joyStatus);
		m.onTrackballEvent(ev(MotionEvent.ACTION_UP, 0, 0));
		m.onTrackballEvent(ev(MotionEvent.ACTION_MOVE, 1, -1));
		assertArrayEquals(new int[] { 0, 0, 4, 0, 4 },
				new int[] { ZxLib.joyStatus, ZxLib.kleft, ZxLib.kright, ZxLib.kdown, ZxLib.kup });

		// The keyboard image (320x194 here) shows 480x232 pixels from y 27, scaled by 160/232
		View kb = m.layout.getChildAt(1);
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 20, 48));
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_DOWN | 0x100, 20, 48, 310, 165));
		assertEquals(row(1), kbdRow(3)); // '1'
		assertEquals(row(1), kbdRow(7)); // SPACE
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | 0x100, 20, 48, 310, 165));
		assertEquals(row(0), kbdRow(7));
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 20, 48));
		assertEquals(row(0), kbdRow(3));

		InputMethodManager imm = (InputMethodManager) m.getSystemService(Context.INPUT_METHOD_SERVICE);
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 200));
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, 50));
		assertTrue(shadowOf(imm).isSoftInputVisible());
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 50));
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, 200));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		ShadowWindowManagerImpl wm = Shadow.extract(m.getWindowManager());
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 100));
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, 100));
		assertEquals("options panel opened", 2, wm.getViews().size());
	}

	void touch(Texture t, int dx) {
		float x = t.x + dx, y = m.zxView.renderer.sHeight - t.y - t.sHeight / 2;
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x, y));
	}

	void release() {
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 0, 0));
	}

	@Test
	public void landscapeJoystickFireAndUserKeys() throws Exception {
		RuntimeEnvironment.setQualifiers("land");
		start();
		ZXRenderer r = m.zxView.renderer;
		touch(r.joy, 2);
		assertEquals(ZxLib.jLeft, ZxLib.joyStatus);
		release();
		assertEquals(0, ZxLib.joyStatus);
		touch(r.fireB, r.fireB.sWidth / 2);
		assertEquals(ZxLib.jFire, ZxLib.joyStatus);
		release();
		assertEquals(0, ZxLib.joyStatus);
		touch(r.keys.get(0), r.keys.get(0).sWidth / 2);
		assertEquals(row(1), kbdRow(4)); // first user key: '0'
		release();
		assertEquals(row(0), kbdRow(4));
	}

	@Test
	public void loopSendsJoystickSleepsWhilePausedAndEnds() throws Exception {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		EmulThread t = mc.get().emul;
		ZxLib.joyStatus = (byte) (ZxLib.jUp | ZxLib.jFire);
		TestUtil.idleUntil(() -> kempston() == (ZxLib.jUp | ZxLib.jFire), 2000);
		mc.pause();
		TestUtil.idleUntil(() -> t.trk == null, 2000); // its audio is released on pausing
		ZxLib.joyStatus = ZxLib.jDown;
		Thread.sleep(100);
		assertEquals(ZxLib.jUp | ZxLib.jFire, kempston());
		mc.resume();
		TestUtil.idleUntil(() -> kempston() == ZxLib.jDown, 2000);
		mc.pause().stop().destroy();
		mc = null;
		t.join(2000);
		assertFalse("loop ended", t.isAlive());
	}

	static boolean down(int code) {
		return (kbdRow(code >> 8) >> (code & 7) & 1) == 0;
	}

	@Test
	public void keyboardJoysticksPressOnlyChangedKeysAndTrackballCountsRunDown() {
		// left and fire keys: cursor 5 and 0, OPQA-M O and M, Sinclair 6 and 0
		int[][] keys = { { 0, 0x304, 0x400 }, { 2, 0x501, 0x702 }, { 3, 0x404, 0x400 } };
		for (int[] k : keys) {
			ZxLib.setJoystickType(k[0], false);
			ZxLib.joyStatus = ZxLib.jFire;
			ZxLib.handleJoystick();
			ZxLib.setKbd(k[2], 1); // the user lets go of the fire key; the joystick still holds it
			ZxLib.joyStatus = (byte) (ZxLib.jFire | ZxLib.jLeft);
			ZxLib.handleJoystick();
			assertTrue(down(k[1]));
			assertFalse("unchanged fire key left alone", down(k[2]));
			ZxLib.joyStatus = 0;
			ZxLib.handleJoystick();
			assertFalse(down(k[1]));
		}
		ZxLib.setJoystickType(1, false);
		ZxLib.kright = 3;
		int[] seen = new int[3];
		for (int i = 0; i < 3; i++) {
			ZxLib.handleJoystick();
			seen[i] = kempston();
		}
		assertArrayEquals(new int[] { ZxLib.jRight, ZxLib.jRight, 0 }, seen);
	}
}

/*
 * Tests MainActivity's input paths and its emulation thread against the native core, reading
 * results back through CoreProbe's keyboard rows and Kempston state and through ZxLib's joystick
 * fields. clear zeroes those static fields and resets the core before each test, because they
 * outlive any activity. Most tests call start, which stops the emulation thread so that only the
 * test changes input state. start then hands the renderer a GL proxy so that its screen size and
 * on-screen controls are laid out. Touch, key and trackball events are built by ev and key and
 * dispatched straight to the views.
 */
package cz.syravio.rc.Marvin;

import static android.view.KeyEvent.*;
import static android.view.MotionEvent.*;
import static cz.syravio.rc.Marvin.CoreProbe.*;
import static cz.syravio.rc.Marvin.ZxLib.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import java.lang.reflect.Proxy;
import java.time.Duration;
import javax.microedition.khronos.opengles.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Input and the emulation loop. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
	ActivityController<MainActivity> mc;
	MainActivity m;

	@Before
	public void clear() {
		// The joystick fields are static in ZxLib, so values left by a previous test would
		// otherwise carry over.
		joyStatus = lastJoyStatus = kleft = kright = kup = kdown = 0;
		reset(0);
	}

	@After
	public void end() {
		if (mc != null)
			mc.pause().stop().destroy();
	}

	/** The emulator, its loop stopped */
	void start() throws Exception {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		m = mc.get();
		// killed ends the loop and join waits up to two seconds for it, so the loop no longer runs
		// while the test sets and checks input.
		m.emul.killed = true;
		m.emul.join(2000);
		// the GL device's part
		GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL10.class, GL11.class, GL11Ext.class },
				(p, f, a) -> f.getName().equals("glGetString") ? "" : f.getReturnType() == int.class ? 0 : null);
		// The proxy answers glGetString with a string, int methods with 0 and everything else with
		// null. Passing it to the renderer runs its surface setup, which computes the sizes the
		// touch tests rely on.
		m.zxView.renderer.onSurfaceCreated(gl, null);
		m.zxView.renderer.onSurfaceChanged(gl, m.zxView.getWidth(), m.zxView.getHeight());
	}

	static MotionEvent ev(int action, float... xy) {
		// xy holds x,y pairs, one pair per pointer, and each pointer's id is its index in that
		// order.
		PointerCoords[] c = new PointerCoords[xy.length / 2];
		int[] ids = new int[c.length];
		for (int i = 0; i < c.length; i++) {
			c[i] = new PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
			ids[i] = i;
		}
		// Pointer count, ids and coordinates come from above; meta state, device, edge flags,
		// source and flags are 0, and both precisions are 1.
		return MotionEvent.obtain(0, 0, action, c.length, ids, c, 0, 1, 1, 0, 0, 0, 0);
	}

	void key(int action, int code) {
		m.dispatchKeyEvent(new KeyEvent(action, code));
	}

	void touch(View v, float x, float y, float x2, float y2) {
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x, y));
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x2, y2));
	}

	static boolean down(int code) {
		// code packs a keyboard row in its high byte and a bit number in its low three bits, so
		// 0x200 reads row 2, bit 0, where a cleared bit means pressed.
		return (kbdRow(code >> 8) >> (code & 7) & 1) == 0;
	}

	@Test
	public void portraitInput() throws Exception {
		// Mapping SPACE as the fifth joystick key makes it fire the joystick rather than press the
		// keyboard's space key, as the SPACE checks show.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("JoyKey5", KEYCODE_SPACE).commit();
		start();
		key(KeyEvent.ACTION_DOWN, KEYCODE_Q);
		assertTrue(down(0x200));
		// Idling 10 ms between down and up keeps Q's release from counting as one within 3 ms, so
		// it is applied at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		key(KeyEvent.ACTION_UP, KEYCODE_Q);
		assertFalse(down(0x200));
		// ',' is symbol shift + N; its up within 3 ms is held for 100 ms
		key(KeyEvent.ACTION_DOWN, KEYCODE_COMMA);
		key(KeyEvent.ACTION_UP, KEYCODE_COMMA);
		// 0x1f & ~0xa is 0x15, so bits 1 and 3 of row 7 stay down after the key's up; 100 ms later
		// the row is back to 0x1f.
		assertEquals(0x1f & ~0xa, kbdRow(7));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0x1f, kbdRow(7));
		key(KeyEvent.ACTION_DOWN, KEYCODE_SPACE);
		assertEquals(jFire, joyStatus);
		assertFalse(down(0x700));
		key(KeyEvent.ACTION_UP, KEYCODE_SPACE);
		assertEquals(0, joyStatus);

		// A trackball press and release give fire and then nothing; a move of (1, -1) sets no
		// joystick bits but adds 4 to kright and 4 to kup.
		m.onTrackballEvent(ev(MotionEvent.ACTION_DOWN, 0, 0));
		assertEquals(jFire, joyStatus);
		m.onTrackballEvent(ev(MotionEvent.ACTION_UP, 0, 0));
		m.onTrackballEvent(ev(ACTION_MOVE, 1, -1));
		assertArrayEquals(new int[] { 0, 0, 4, 0, 4 }, new int[] { joyStatus, kleft, kright, kdown, kup });

		// The keyboard image (320x194 here) shows 480x232 pixels from y 27, scaled by 160/232
		View kb = m.layout.getChildAt(1);
		// The second finger arrives as pointer index 1, 0x100 in the action, so '1' and SPACE are
		// down together, and each finger's up releases only its own key.
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 20, 48));
		kb.dispatchTouchEvent(ev(ACTION_POINTER_DOWN | 0x100, 20, 48, 310, 165));
		assertTrue(down(0x300) && down(0x700)); // '1' and SPACE
		kb.dispatchTouchEvent(ev(ACTION_POINTER_UP | 0x100, 20, 48, 310, 165));
		assertFalse(down(0x700));
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 20, 48));
		assertFalse(down(0x300));
		// the first finger lifts first
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 20, 48));
		kb.dispatchTouchEvent(ev(ACTION_POINTER_DOWN | 0x100, 20, 48, 310, 165));
		// POINTER_UP with index 0 lifts the first finger, whose key is released while the second
		// finger's key stays down.
		kb.dispatchTouchEvent(ev(ACTION_POINTER_UP, 20, 48, 310, 165));
		assertTrue(!down(0x300) && down(0x700));
		kb.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 310, 165));
		assertFalse(down(0x700));

		InputMethodManager imm = m.getSystemService(InputMethodManager.class);
		// An upward swipe on the screen view shows the soft keyboard, a downward one hides it, and
		// a tap opens the options panel as a second window.
		touch(m.zxView, 100, 200, 100, 50);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		touch(m.zxView, 100, 50, 100, 200);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		touch(m.zxView, 100, 100, 100, 100);
		assertEquals("options panel opened", 2, ((ShadowWindowManagerImpl) Shadow.extract(m.getWindowManager())).getViews().size());
	}

	@Test
	public void tapOpensMenuWithSwipesOff() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("swipeEnabled", false).commit();
		start();
		// With swipes turned off, a tap on the layout itself opens the options panel.
		touch(m.layout, 100, 100, 100, 100);
		assertEquals("options panel opened", 2, ((ShadowWindowManagerImpl) Shadow.extract(m.getWindowManager())).getViews().size());
	}

	void press(Texture t, int dx) {
		// Touch y counts from the top while the texture's y counts from the bottom, so the
		// control's middle is sHeight minus its y and half its height.
		float y = m.zxView.renderer.sHeight - t.y - t.sHeight / 2;
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, t.x + dx, y));
	}

	void release() {
		m.zxView.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 0, 0));
	}

	@Test
	public void landscapeControls() throws Exception {
		RuntimeEnvironment.setQualifiers("land");
		start();
		ZXRenderer r = m.zxView.renderer;
		// the screen is 272x204 in a 512x512 texture
		float[] uv = new float[8];
		r.zxTexture.texBuff.get(uv);
		// The UVs cover only the used 272x204 part, each coordinate given as a fraction of 512.
		assertArrayEquals(new float[] { 0, 204f / 512, 272f / 512, 204f / 512, 0, 0, 272f / 512, 0 }, uv, 0);
		// A touch 2 px into the joystick pad reads as left, the fire button pressed at its middle
		// reads as fire, and the first user key presses '0'; each release clears it.
		press(r.joy, 2);
		assertEquals(jLeft, joyStatus);
		release();
		assertEquals(0, joyStatus);
		press(r.fireB, r.fireB.sWidth / 2);
		assertEquals(jFire, joyStatus);
		release();
		assertEquals(0, joyStatus);
		press(r.keys.get(0), 20);
		assertTrue(down(0x400)); // first user key: '0'
		release();
		assertFalse(down(0x400));
	}

	@Test
	public void emulationLoop() throws Exception {
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		EmulThread t = mc.get().emul;
		// The running loop passes joyStatus on to the core's Kempston port, so the value shows up
		// once the loop has run.
		joyStatus = (byte) (jUp | jFire);
		TestUtil.idleUntil(() -> kempston() == (jUp | jFire), 2000);
		mc.pause();
		TestUtil.idleUntil(() -> t.trk == null, 2000); // its audio is released on pausing
		// While the activity is paused the loop does not run, so the new value is not taken within
		// 100 ms; after resume it arrives.
		joyStatus = jDown;
		Thread.sleep(100);
		assertEquals(jUp | jFire, kempston());
		mc.resume();
		TestUtil.idleUntil(() -> kempston() == jDown, 2000);
		mc.pause().stop().destroy();
		mc = null;
		// Destroying the activity ends the thread, and join waits for that end.
		t.join(2000);
		assertFalse("loop ended", t.isAlive());
	}

	@Test
	public void keyboardJoysticksAndTrackballCounts() {
		// type, left and fire keys: cursor 5 and 0, OPQA-M O and M, Sinclair 6 and 0
		for (int[] k : new int[][] { { 0, 0x304, 0x400 }, { 2, 0x501, 0x702 }, { 3, 0x404, 0x400 } }) {
			// Each pass holds fire, then fire with left, then nothing. Left's key goes down and up
			// with the joystick, but fire, unchanged since the first call, is not pressed again
			// after the key was released.
			setJoystickType(k[0], false);
			joyStatus = jFire;
			handleJoystick();
			setKbd(k[2], 1); // the user lets go of the fire key; the joystick still holds it
			joyStatus = (byte) (jFire | jLeft);
			handleJoystick();
			assertTrue(down(k[1]));
			assertFalse("unchanged fire key left alone", down(k[2]));
			joyStatus = 0;
			handleJoystick();
			assertFalse(down(k[1]));
		}
		setJoystickType(1, false);
		// With kright at 3, handleJoystick reports right on the first two calls and nothing on the
		// third.
		kright = 3;
		int[] seen = new int[3];
		for (int i = 0; i < 3; i++) {
			handleJoystick();
			seen[i] = kempston();
		}
		assertArrayEquals(new int[] { jRight, jRight, 0 }, seen);
	}
}

package cz.syravio.rc.Marvin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Helpers shared by the tests. */
final class TestUtil {
	/** Runs the main looper's due messages until cond holds (background answers post there). */
	static void idleUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Plays the GL device's part: a GL10/GL11/GL11Ext answering defaults, so the renderer's surface callbacks run. */
	static void surface(MainActivity m) {
		javax.microedition.khronos.opengles.GL10 gl = (javax.microedition.khronos.opengles.GL10) java.lang.reflect.Proxy.newProxyInstance(
				TestUtil.class.getClassLoader(), new Class<?>[] { javax.microedition.khronos.opengles.GL10.class,
						javax.microedition.khronos.opengles.GL11.class, javax.microedition.khronos.opengles.GL11Ext.class },
				(p, f, a) -> f.getName().equals("glGetString") ? "" : f.getReturnType() == int.class ? 0 : null);
		m.zxView.renderer.onSurfaceCreated(gl, null);
		m.zxView.renderer.onSurfaceChanged(gl, m.zxView.getWidth(), m.zxView.getHeight());
	}
}

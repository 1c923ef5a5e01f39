package cz.syravio.rc.Marvin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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

	/** Presses a dialog's button and runs what it posts */
	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes a file under external storage, making its folders */
	static File file(String name, byte[] data) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}
}

package cz.syravio.rc.Marvin;

/**
 * Reads the native core stand-in's state back (src/test/native/probe.c, linked into the same
 * library). ZxLib loads the library, so it is touched first.
 */
final class CoreProbe {
	static {
		ZxLib.frameToShow = 0;
	}

	static native int peek(int addr);

	/** Matrix row bits 0-4, a 0 bit pressed */
	static native int kbdRow(int row);

	static native int kempston();

	static native int model();

	static native boolean tapePlaying();

	static native int[] tapeOptions();
}

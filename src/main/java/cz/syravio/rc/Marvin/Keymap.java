package cz.syravio.rc.Marvin;

import android.view.KeyEvent;

import java.util.Hashtable;

/**
 * Class keymap is used for converting Android key codes to ZX Spectrum key
 * codes. This class is for inner use only.
 */
final class Keymap
{
	/** Field h holds the map between key codes and ZX Spectrum scan codes */
	Hashtable<Integer, Integer> h = new Hashtable<Integer, Integer>();

	/**
	 * Maps hardware key codes to ZX Spectrum keyboard scan codes
	 */
	Keymap()
	{
		// row 0
		h.put(KeyEvent.KEYCODE_Z, 0x0001);
		h.put(KeyEvent.KEYCODE_X, 0x0002);
		h.put(KeyEvent.KEYCODE_C, 0x0003);
		h.put(KeyEvent.KEYCODE_V, 0x0004);

		// row 1
		h.put(KeyEvent.KEYCODE_A, 0x0100);
		h.put(KeyEvent.KEYCODE_S, 0x0101);
		h.put(KeyEvent.KEYCODE_D, 0x0102);
		h.put(KeyEvent.KEYCODE_F, 0x0103);
		h.put(KeyEvent.KEYCODE_G, 0x0104);

		// row 2
		h.put(KeyEvent.KEYCODE_Q, 0x0200);
		h.put(KeyEvent.KEYCODE_W, 0x0201);
		h.put(KeyEvent.KEYCODE_E, 0x0202);
		h.put(KeyEvent.KEYCODE_R, 0x0203);
		h.put(KeyEvent.KEYCODE_T, 0x0204);

		// row 3
		h.put(KeyEvent.KEYCODE_1, 0x0300);
		h.put(KeyEvent.KEYCODE_2, 0x0301);
		h.put(KeyEvent.KEYCODE_3, 0x0302);
		h.put(KeyEvent.KEYCODE_4, 0x0303);
		h.put(KeyEvent.KEYCODE_5, 0x0304);

		// row 4
		h.put(KeyEvent.KEYCODE_0, 0x0400);
		h.put(KeyEvent.KEYCODE_9, 0x0401);
		h.put(KeyEvent.KEYCODE_8, 0x0402);
		h.put(KeyEvent.KEYCODE_7, 0x0403);
		h.put(KeyEvent.KEYCODE_6, 0x0404);

		// row 5
		h.put(KeyEvent.KEYCODE_P, 0x0500);
		h.put(KeyEvent.KEYCODE_O, 0x0501);
		h.put(KeyEvent.KEYCODE_I, 0x0502);
		h.put(KeyEvent.KEYCODE_U, 0x0503);
		h.put(KeyEvent.KEYCODE_Y, 0x0504);

		// row 6
		h.put(KeyEvent.KEYCODE_ENTER, 0x0600);
		h.put(KeyEvent.KEYCODE_L, 0x0601);
		h.put(KeyEvent.KEYCODE_K, 0x0602);
		h.put(KeyEvent.KEYCODE_J, 0x0603);
		h.put(KeyEvent.KEYCODE_H, 0x0604);

		// row 7
		h.put(KeyEvent.KEYCODE_SPACE, 0x0700);
		h.put(KeyEvent.KEYCODE_ALT_LEFT, 0x0701);
		h.put(KeyEvent.KEYCODE_M, 0x0702);
		h.put(KeyEvent.KEYCODE_N, 0x0703);
		h.put(KeyEvent.KEYCODE_B, 0x0704);

		// special ones: 0x4000 adds Symbol Shift, 0x8000 adds Caps Shift
		h.put(KeyEvent.KEYCODE_SEMICOLON, 0x4501);
		// The shift combination shares row 4 column 0 with the 0 key.
		h.put(KeyEvent.KEYCODE_DEL, 0x8400);
		h.put(KeyEvent.KEYCODE_PERIOD, 0x4702);
		h.put(KeyEvent.KEYCODE_COMMA, 0x4703);
		h.put(KeyEvent.KEYCODE_PLUS, 0x4602);
		h.put(KeyEvent.KEYCODE_MINUS, 0x4603);
		h.put(KeyEvent.KEYCODE_EQUALS, 0x4601);
		h.put(KeyEvent.KEYCODE_LEFT_BRACKET, 0x4402);
		h.put(KeyEvent.KEYCODE_RIGHT_BRACKET, 0x4401);
		h.put(KeyEvent.KEYCODE_APOSTROPHE, 0x4403);
		h.put(KeyEvent.KEYCODE_SLASH, 0x4004);
		h.put(KeyEvent.KEYCODE_STAR, 0x4704);
		h.put(KeyEvent.KEYCODE_AT, 0x4301);
	}
}

package cz.syravio.rc.Marvin;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names Android key codes the way the joystick key settings show them: the KeyEvent constant
 * without its KEYCODE_ prefix, e.g. 21 gives "DPAD_LEFT". An unknown code gives its number.
 */
class KeyNameGen {
	static String getName(int keyCode) {
		for (Field f : KeyEvent.class.getFields()) {
			try {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class
						&& f.getName().startsWith("KEYCODE_") && f.getInt(null) == keyCode)
					return f.getName().substring(8);
			} catch (IllegalAccessException e) {
			}
		}
		return Integer.toString(keyCode);
	}
}

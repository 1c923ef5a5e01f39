/*
 * Provides an on-screen fire button: pressing sets ZxLib.kfire and, when joystickType is above
 * zero, holds the key in joystickKeys[4]; lifting clears both.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class JoyButton extends ImageView
{

	JoyButton(Context c)
	{
		super(c);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.BOTTOM;
		setLayoutParams(lp);
		setImageResource(R.drawable.button);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = true;
		// setKbd gets 0 on press and 1 on release, the same convention Keyboard uses with
		// setKbdMatrix.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			ZxLib.kfire = true;
			if (ZxLib.joystickType > 0)
				ZxLib.setKbd(ZxLib.joystickKeys[4], 0);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			ZxLib.kfire = false;
			if (ZxLib.joystickType > 0)
				ZxLib.setKbd(ZxLib.joystickKeys[4], 1);
		}
		else
			ret = false;
		return ret;
	}

}

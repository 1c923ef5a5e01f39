/*
 * Maps touches on an on-screen keyboard image to presses in ZxLib's key matrix and tracks up to
 * two fingers. onTouchEvent undoes the letterboxing to get image coordinates, and down picks the
 * key and presses it. The pressed code is stored in keys so the matching release frees the same
 * key.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Keyboard extends ImageView
{
	/**
	 * Left offset of each of the four image rows, in image pixels.
	 */
	int keyXpos[] = new int[]
	{ 0, 10, 20, 10 };
	ZXView zxv;
	EventGetCoords egc;
	int keys[] = new int[]
	{ 0, 0 };

	/**
	 * Example: image point (100, 60) gives line (60-5)/55 = 1 and key (100-10)/46 = 1; since key
	 * is at most 4, line becomes 3-1 = 2, giving code 0x0201.
	 */
	public void down(double x, double y, int ndx)
	{
		// line
		int line = (int) ((Math.round(y) - 5) / 55);
		if (line > 3)
			line = 3;
		else if (line < 0)
			line = 0;
		// key
		int key = (int) ((Math.round(x) - keyXpos[line]) / 46);
		if (key > 9)
			key = 9;
		else if (key < 0)
			key = 0;
		// Each image row covers two matrix rows: the right half goes to rows 4-7 with columns
		// counted from the right edge.
		if (key > 4)
		{
			line += 4;
			key = 9 - key;
		}
		else
			line = 3 - line;
		// Same row<<8 | column code format as the Keymap table.
		key += (line << 8);
		ZxLib.setKbdMatrix(key, 0);
		keys[ndx] = key;
	}

	Keyboard(Context c, ZXView zv)
	{
		super(c);
		zxv = zv;
		setImageResource(R.drawable.zxkeyb);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		lp.topMargin = TOPMARGIN;
		setLayoutParams(lp);
		if (EventGetCoords.multiTouch())
			egc = new EventGetCoordsMultiTouch();
		else
			egc = new EventGetCoords();
	}

	/**
	 * Field initializers run before the constructor body, so lp.topMargin already sees 20.
	 */
	int TOPMARGIN = 20;

	@Override
	public boolean onTouchEvent(MotionEvent eventP)
	{
		boolean ret;
		int action;

		zxv.detectSwipe(eventP);
		action = eventP.getAction() & MotionEvent.ACTION_MASK;

		// Moves never change keys, but every event first reaches detectSwipe.
		if (action == MotionEvent.ACTION_MOVE)
			ret = true;
		else
		{
			int imgWidth = 480, imgHeight = 232;
			int aw = getWidth();
			int ah = getHeight() - TOPMARGIN;
			double ewDiff, ehDiff;
			double eratio = 2.0;
			double ascale;

			/* calculate letterbox size */
			ewDiff = 0;
			ehDiff = TOPMARGIN;
			double bratio = (double) aw / (double) ah;
			// The image is fitted at a 2:1 ratio and centred. Example: a 480x480 area gives newh
			// 240, ehDiff (480-240)/2+20 = 140 and ascale 240/232.
			if (eratio > bratio)
			{
				double newh = (double) ah * bratio / eratio;
				ehDiff = ((double) ah - newh) / 2 + TOPMARGIN;
				ascale = newh / imgHeight;
			}
			else
			{
				double neww = (double) aw * eratio / bratio;
				ewDiff = ((double) aw - neww) / 2;
				ascale = neww / imgWidth;
			}

			ret = false;

			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				down((eventP.getX() - ewDiff) / ascale,
						(eventP.getY() - ehDiff) / ascale, 0);
				ret = true;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				down((egc.getX(eventP, 1) - ewDiff) / ascale,
						(egc.getY(eventP, 1) - ehDiff) / ascale, 1);
				ret = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// ACTION_UP releases slot 0's key and POINTER_UP the lifted pointer's; when the
				// first lifts, the second's key moves to slot 0. Only two touches are tracked.
				int kndx = action == MotionEvent.ACTION_UP
						|| (eventP.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) == 0 ? 0 : 1;
				ZxLib.setKbdMatrix(keys[kndx], 1);
				if (action == MotionEvent.ACTION_POINTER_UP)
					keys[0] = keys[1 - kndx];
				ret = true;
				break;
			}
		}
		return ret;
	}

}

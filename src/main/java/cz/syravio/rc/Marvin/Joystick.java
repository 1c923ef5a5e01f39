/*
 * Turns touches on a joystick texture into direction bits in ZxLib.joyStatus and shows the
 * matching animation frame; press and move recompute the bits, and release clears them.
 */
package cz.syravio.rc.Marvin;

import android.graphics.Bitmap;

public class Joystick extends Texture
{
	// animation frame for each combination of direction bits
	int joyFrames[] =
	{ 4, 5, 3,
			4, 7, 8,
			6, 4, 1,
			2, 0 };

	Joystick(TextureList aParent)
	{
		super(aParent, 9, 200, 250, Bitmap.Config.ARGB_8888);
		moveEvents = true;
	}

	/**
	 * The texture is split into 3 columns and 5 rows, and the middle column and row 2 add no bit.
	 * Example: a centre touch gives column 1, row 2, res 0 and frame 4, the same frame release
	 * sets.
	 */
	boolean update(int tx, int ty)
	{
		int column = (tx * 3) / sWidth;
		int row = (ty * 5) / sHeight;
		byte res = 0;
		if (column <= 0)
			res |= ZxLib.jLeft;
		else if (column >= 2)
			res |= ZxLib.jRight;
		if (row > 2)
			res |= ZxLib.jUp;
		else if (row < 2)
			res |= ZxLib.jDown;
		frame = joyFrames[res];
		// Only the direction bits are replaced; other joyStatus bits survive.
		ZxLib.joyStatus = (byte) ((ZxLib.joyStatus & ~ZxLib.jAllDirections) | res);
		return true;
	}

	@Override
	boolean move(int tx, int ty)
	{
		return update(tx, ty);
	}

	@Override
	boolean press(int tx, int ty)
	{
		return (!super.press(tx, ty)) ? false : update(tx, ty);
	}

	@Override
	boolean release()
	{
		if (super.release())
		{
			ZxLib.joyStatus &= ~(ZxLib.jAllDirections);
			frame = 4;
		}
		return true;
	}

}

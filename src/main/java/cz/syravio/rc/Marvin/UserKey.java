/*
 * An on-screen 48 x 48 key that draws a text label onto a key image and reports key down and up to
 * ZxLib when touched. After release it fades back to half brightness. Each key registers itself
 * both in the TextureList and in a UserKeys list.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class UserKey extends Texture {
	boolean pressed, fading;
	/**
	 * GL 16.16 fixed-point colour: 32768 is half intensity and 0xffff just under full.
	 */
	int alpha = 32768;
	public int key;
	UserKeys keys;

	public UserKey(TextureList aParent, UserKeys aKeys) {
		super(aParent, 1, 48, 48, Bitmap.Config.ARGB_8888);
		keys = aKeys;
		keys.add(this);
	}

	@Override
	protected void finalize() throws Throwable {
		keys.remove(this);
		super.finalize();
	}

	public void Load(Context context, String t) {
		// load bitmap from resources
		try {
			InputStream istr = context.getResources().openRawResource(
					R.drawable.key3);
			Bitmap bmp = BitmapFactory.decodeStream(istr);
			// A decoded bitmap may be immutable, so the label is drawn on a mutable copy.
			Bitmap bmp2 = bmp.copy(Bitmap.Config.ARGB_8888, true);
			Canvas mCanvas = new Canvas(bmp2);
			Paint paint = new Paint();
			paint.setARGB(255, 255, 255, 255);
			// Text size shrinks with label length: 36 for one character, 28 for two, 16 for
			// longer. The text is centred at x = 24, the middle of the key.
			if (t.length() == 1)
				paint.setTextSize(36);
			else if (t.length() == 2)
				paint.setTextSize(28);
			else
				paint.setTextSize(16);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			mCanvas.drawText(t, 24, 38, paint);
			init(false);
			GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, bmp2);
			error = parent.gl.glGetError();
			if (error != GL10.GL_NO_ERROR)
				DebugInfo.msg("Texture Load - texSubImage2d GLError: " + error
						+ " (" + GLU.gluErrorString(error) + ")");
			bmp.recycle();
			bmp2.recycle();
			frame = 0;
			istr.close();
		} catch (Exception e) {
			DebugInfo.err("Texture load error", e);
		}
	}

	@Override
	boolean press(int X, int Y) {
		if (super.press(X, Y)) {
			fading = false;
			alpha = 0xffff;
			ZxLib.setKbd(key, 0);
		}
		return true;
	}

	@Override
	boolean release() {
		if (super.release()) {
			fading = true;
			ZxLib.setKbd(key, 1);
		}
		return true;
	}

	@Override
	public void draw() {
		if (visible) {
			bind();
			parent.gl.glColor4x(alpha, alpha, alpha, alpha);
			super.draw();
			// The fade steps down by 2000 per draw from 0xffff: after 17 draws alpha is 31535, and
			// the fade stops there.
			if (fading) {
				alpha -= 2000;
				if (alpha <= 32768)
					fading = false;
			}
		}
	}
}

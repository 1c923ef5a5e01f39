/*
 * Wraps one or more OpenGL ES textures that show a sprite or on-screen control at pixel position
 * x, y, with frame choosing which texture is used. The constructor registers the object with its
 * TextureList, which supplies the shared GL context and the useDrawTex switch. It then uploads a
 * black power-of-two square for each frame, and loadFromRes later copies the real image into the
 * top-left corner. init binds the current frame and sets its parameters, draw renders it, and
 * isInside, press, release and move keep the touch state that TextureList drives.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

// ***********************************************************
// Textures and related classes

public class Texture {
	public int frames;
	/**
	 * width and height are the image size in texels; sWidth and sHeight are the on-screen size
	 * that draw uses, starting equal to the image size.
	 */
	public int width, height, sWidth, sHeight;
	public boolean visible, touchEvents, moveEvents;
	/**
	 * One GL texture name per frame, indexed by frame; the constructor replaces this placeholder
	 * with an array of length frames.
	 */
	public int[] names = { 0 };
	/**
	 * Crop rectangle for the draw-texture path, as left, bottom, width, height in texels; init
	 * fills it.
	 */
	public int[] crop = { 0, 0, 0, 0 };
	FloatBuffer vBuff, texBuff;
	public int x, y, frame = 0;
	/**
	 * Only the first eight values, four x, y corners, are written and drawn.
	 */
	float[] vertices = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	float[] texCoords = { 0, 1, 1, 1, 0, 0, 1, 0, 0, 0 };
	/**
	 * Room for ten 4-byte floats; GL pointer calls read these direct buffers, so they are set to
	 * native byte order before use.
	 */
	ByteBuffer bvBuff = ByteBuffer.allocateDirect(4 * 2 * 5);
	ByteBuffer btexBuff = ByteBuffer.allocateDirect(4 * 2 * 5);
	/**
	 * error holds the result of the latest glGetError check.
	 */
	int frameWidth, error;
	public TextureList parent;
	/**
	 * Set by press and cleared by release, so repeated events report only the first change of
	 * state.
	 */
	boolean pressed;

	Texture(TextureList aParent, int nFrames, int texWidth, int texHeight,
			Bitmap.Config format) {
		parent = aParent;
		aParent.add(this);
		moveEvents = false;
		touchEvents = true;
		frames = nFrames;
		names = new int[frames]; // in case of subtexture frames
		// Names come from parent's GL context, so the list must already hold a working gl.
		parent.gl.glGenTextures(frames, names, 0);

		width = texWidth;
		height = texHeight;
		sWidth = texWidth;
		sHeight = texHeight;
		visible = true;
		moveEvents = false;
		btexBuff.order(ByteOrder.nativeOrder());
		bvBuff.order(ByteOrder.nativeOrder());
		texBuff = btexBuff.asFloatBuffer();
		vBuff = bvBuff.asFloatBuffer();

		// texture dimensions must be a power of 2 !
		int pX = 1, poX = 1;
		// Rounds the larger side up to a power of two: for 48 x 48, poX goes 1, 2, 4 and on to 64,
		// then stops. A 1-pixel image leaves poX at 1.
		while (poX < Math.max(texWidth, texHeight)) {
			poX = (int) Math.pow(2, pX);
			pX++;
		}
		// Both sides use poX, so a 48 x 16 image still gets a 64 x 64 texture.
		Bitmap bmp = Bitmap.createBitmap(poX, poX, format);
		bmp.eraseColor(0xFF000000);
		// frame doubles as the loop index because init and bind pick names[frame]; it is reset to
		// 0 afterwards so later binds stay in range.
		for (frame = 0; frame < frames; frame++) {
			init(false);
			GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bmp, 0);
			error = parent.gl.glGetError();
			if (error != GL10.GL_NO_ERROR)
				DebugInfo.msg("Texture Create - texImage2d GLError: " + error
						+ " (" + GLU.gluErrorString(error) + ")");
		}
		frame = 0;
		bmp.recycle();
		// For a 48-wide image in a 64 texture, r = 48/64 = 0.75, the image's share of the texture.
		// It goes into the u of corners 1 and 3 and, as s, into the v of corners 0 and 1.
		float r = (float) texWidth / poX;
		float s = (float) texHeight / poX;
		texCoords[1] = s;
		texCoords[3] = s;
		texCoords[2] = r;
		texCoords[6] = r;
		// put leaves the position at the end, so the buffer is rewound before GL reads it.
		texBuff.put(texCoords);
		((Buffer) texBuff).position(0);
	}

	/**
	 * Expects a strip of frames images side by side, each width x height, and only logs a size
	 * mismatch. For 3 frames of 48, a 150-wide bitmap passes, since 150 / 48 is 3 in integer
	 * division. Each frame is cut out and written at offset 0, 0 of its own texture, leaving the
	 * rest of the square black. Any exception, including a resource that does not decode, is
	 * caught and logged.
	 */
	void loadFromRes(Context context, int id) {
		// load bitmap from resources
		try {
			InputStream istr = context.getResources().openRawResource(id);
			Bitmap bmp = BitmapFactory.decodeStream(istr);
			if (bmp.getWidth() / width != frames)
				DebugInfo.msg("Texture Load: incorrect bitmap width !!");
			if (bmp.getHeight() != height)
				DebugInfo.msg("Texture Load: incorrect bitmap height !!");
			// With one frame no init runs here, so the upload goes into whichever texture is bound
			// at this point.
			if (frames == 1)
				GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, bmp);
			else {
				for (frame = 0; frame < frames; frame++) {
					Bitmap bmp2 = Bitmap.createBitmap(bmp, frame * width, 0,
							width, height);
					init(false);
					GLUtils.texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, bmp2);
					error = parent.gl.glGetError();
					if (error != GL10.GL_NO_ERROR)
						DebugInfo
								.msg("Texture Load - texSubImage2d GLError: "
										+ error + " ("
										+ GLU.gluErrorString(error) + ")");
					bmp2.recycle();
				}
			}
			bmp.recycle();
			frame = 0;
			istr.close();
		} catch (Exception e) {
			DebugInfo.err("Texture load error", e);
		}
	}

	void bind() {
		parent.gl.glBindTexture(GL10.GL_TEXTURE_2D, names[frame]);
		error = parent.gl.glGetError();
		if (error != GL10.GL_NO_ERROR)
			DebugInfo.msg("Bind Texture GLError: " + error + " ("
					+ GLU.gluErrorString(error) + ")");
	}

	/**
	 * Binds the current frame, then sets linear sampling, or nearest with disableFilter, plus edge
	 * clamping and modulate mode, so texels are multiplied by the current GL colour. It also sets
	 * the crop rectangle for the draw-texture path.
	 */
	public void init(boolean disableFilter) {
		bind();
		if (disableFilter) {
			parent.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			parent.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		} else {
			parent.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			parent.gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
		parent.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		parent.gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		parent.gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE);
		error = parent.gl.glGetError();
		if (error != GL10.GL_NO_ERROR)
			DebugInfo.msg("InitTexture GLError: " + error + " ("
					+ GLU.gluErrorString(error) + ")");
		// The crop starts at row height with a height of -height, so the draw-texture call reads
		// the image rows in reverse order and covers only the width x height image, not the black
		// padding.
		crop[0] = 0;
		crop[1] = height;
		crop[2] = width;
		crop[3] = -height;
		if (parent.useDrawTex)
			((GL11) parent.gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		error = parent.gl.glGetError();
		if (error != GL10.GL_NO_ERROR)
			DebugInfo.msg("Texture Load - crop GLError: " + error + " ("
					+ GLU.gluErrorString(error) + ")");
	}

	/**
	 * Draws with whatever texture is currently bound, since it does not bind. The draw-texture
	 * path takes window coordinates x, y and scales the cropped image to sWidth x sHeight.
	 */
	public void draw() {
		if (visible) {
			if (parent.useDrawTex) {
				((GL11Ext) parent.gl).glDrawTexiOES(x, y, 0, sWidth, sHeight);
				error = parent.gl.glGetError();
				if (error != GL10.GL_NO_ERROR)
					DebugInfo.msg("DrawTexture GLError: " + error + " ("
							+ GLU.gluErrorString(error) + ")");
			} else {
				// Strip order is (x, y), (x + sWidth, y), (x, y + sHeight), (x + sWidth, y +
				// sHeight). With texCoords, the corners at y get v = s, the last image row, and
				// those at y + sHeight get v = 0, the first row.
				vertices[0] = x;
				vertices[1] = y;
				vertices[2] = x + sWidth;
				vertices[3] = y;
				vertices[4] = x;
				vertices[5] = y + sHeight;
				vertices[6] = x + sWidth;
				vertices[7] = y + sHeight;
				// Rewinding after put lets the same buffer be refilled on every draw; without it
				// the next put would overflow its ten floats.
				vBuff.put(vertices);
				((Buffer) vBuff).position(0);
				parent.gl.glVertexPointer(2, GL11.GL_FLOAT, 0, vBuff);
				parent.gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texBuff);
				parent.gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
				error = parent.gl.glGetError();
				if (error != GL10.GL_NO_ERROR)
					DebugInfo.msg("DrawArrays GLError: " + error + " ("
							+ GLU.gluErrorString(error) + ")");
			}
		}
	}

	/**
	 * The hit area grows by 2 pixels on every side: with x = 10 and sWidth = 48, X from 8 to 59
	 * counts as inside.
	 */
	boolean isInside(int X, int Y) {
		return !((X < x - 2) | (X >= x + sWidth + 2) | (Y < y - 2) | (Y >= y
				+ sHeight + 2));
	}

	/**
	 * Returns true only when the state changes from released to pressed; a second press without a
	 * release returns false. X and Y are relative to the texture's x, y.
	 */
	boolean press(int X, int Y) {
		if (!pressed) {
			pressed = true;
			return true;
		}
		return false;
	}

	boolean release() {
		if (pressed) {
			pressed = false;
			return true;
		}
		return false;
	}

	/**
	 * True only while pressed and with moveEvents switched on.
	 */
	boolean move(int X, int Y) {
		return moveEvents & pressed;
	}

	@Override
	protected void finalize() throws Throwable {
		parent.remove(this);
		super.finalize();
	}
}

/*
 * Holds every Texture drawn through one GL context, together with the useDrawTex choice they all
 * read, and routes pointer events to them. ptrDown records in down which texture a pointer hit, so
 * ptrMove and ptrUp reach that same texture until the pointer lifts.
 */
package cz.syravio.rc.Marvin;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

public class TextureList extends ArrayList<Texture> {
	private static final long serialVersionUID = 5415927000994153878L;
	public GL10 gl;
	public boolean useDrawTex;
	public Hashtable<Integer, Texture> down = new Hashtable<Integer, Texture>();

	public TextureList(GL10 aGl, boolean aUseDrawTex) {
		super();
		gl = aGl;
		useDrawTex = aUseDrawTex;
	}

	/**
	 * The first visible, touch-enabled texture in list order that contains the point takes it, and
	 * press gets coordinates relative to that texture.
	 */
	public boolean ptrDown(int ptrID, int x, int y) {
		boolean r = false;
		for (Texture t : this) {
			if (t.visible && t.touchEvents) {
				if (t.isInside(x, y)) {
					down.put(ptrID, t);
					t.press(x - t.x, y - t.y);
					r = true;
					break;
				}
			}
		}
		return r;
	}

	public boolean ptrUp(int ptrID, int x, int y) {
		boolean r = false;
		Texture t = down.get(ptrID);
		if (t != null) {
			down.remove(ptrID);
			t.release();
			r = true;
		}
		return r;
	}

	public boolean ptrMove(int ptrID, int x, int y) {
		boolean r = false;
		Texture t = down.get(ptrID);
		if (t != null && t.moveEvents) {
			r = true;
			t.move(x - t.x, y - t.y);
		}
		return r;
	}

}

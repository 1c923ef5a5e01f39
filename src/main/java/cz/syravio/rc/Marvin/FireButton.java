/*
 * On-screen fire button: pressing sets the fire bit in ZxLib.joyStatus at full brightness,
 * releasing clears it and fades back.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.graphics.Bitmap;

public class FireButton extends Texture {
	boolean fading;
	int alpha=0x8000;
	
	public FireButton(TextureList aParent) {
		super(aParent,1,128,128,Bitmap.Config.ARGB_8888);
	}
	public void load(Context context) {
		loadFromRes(context,R.drawable.fire2);
	}

	@Override
	boolean press(int x,int y) {
		if(super.press(x,y)) {
			fading=false;
			alpha=0xFFFF;
			ZxLib.joyStatus|=ZxLib.jFire;
		}	
		return true;
	}
	
	@Override
	boolean release() {
		if(super.release()) {
			fading=true;
			ZxLib.joyStatus&=~ZxLib.jFire;
		}
		return true;
	}
	
	@Override
	public void draw() {
		if(!visible) return;
		bind();
		// glColor4x uses 16.16 fixed point, so 0x8000 is 0.5; fading from 0xFFFF by 3000 per draw
		// stops after 11 draws at 32535.
		parent.gl.glColor4x(alpha,alpha,alpha,alpha);
		super.draw();
		if(fading) {
			alpha-=3000;
			if(alpha<=0x8000) fading=false;
		}
	}
}

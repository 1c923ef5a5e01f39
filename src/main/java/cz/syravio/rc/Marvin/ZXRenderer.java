/*
 * Draws the emulated screen and the touch controls with OpenGL ES 1.x and sizes them for the
 * current orientation. onSurfaceCreated sets fixed GL state and builds the screen texture, the
 * joystick, the fire button and, when enabled, nine on-screen keys, all on the shared TextureList.
 * onSurfaceChanged then positions them, so it relies on those objects and on landscape, which
 * ZXView sets while measuring. onDrawFrame sets an orthographic pixel projection every frame, with
 * the origin at the bottom left, and draws the screen first, then the overlay controls. The pref
 * fields are read when the surface is created or resized, not per frame.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ZXRenderer implements GLSurfaceView.Renderer {
	int error;
	int sWidth, sHeight;
	Context ctx;
	public boolean fastScreen;
	Texture zxTexture; 
	public TextureList txl;
    public boolean landscape;
    Joystick joy;
    FireButton fireB;
    public boolean prefsKeysVisible = true;
    public boolean prefsJoyVisible;
    public boolean prefsFireVisible = true;
    public int firePos = 0;
    /**
     * Codes for the nine on-screen keys, one per slot of the three-column grid; keyCodeToString
     * picks a keyMap row from the high byte and a character from the low bits, so 0x301 labels its
     * key '2'.
     */
    public int prefsKeys[] = {0x400, 0x300, 0x301, 0x302, 0x303, 0x304, 0x700, 0x701, 0x600};
    
    UserKeys keys;
    UserKey k1;
    
    public ZXRenderer(Context _ctx ) {
    	ctx = _ctx;
    } 
    
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	DebugInfo.msg(" Creating  surface ");
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,
                  GL10.GL_FASTEST);
        gl.glClearColor(0,0,0,1);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);        
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        DebugInfo.msg("Surface created GL " + gl.glGetString(GL10.GL_VERSION) );
        // TextureList is told whether the draw_texture extension exists; without it, textured
        // quads need vertex and texture-coordinate arrays, so those client states are enabled once
        // here.
        boolean drawTexSupport = extensions.contains("draw_texture");
                
        DebugInfo.msg ((drawTexSupport ? "Supports" : "Doesn't support")+
                " DrawTexture");
      
        if (!drawTexSupport) {
        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        }
        
        txl = new TextureList(gl,drawTexSupport);
        try {
        	zxTexture = new Texture(txl, 1, 272, 204, Bitmap.Config.RGB_565 );
        	zxTexture.touchEvents = false;
            
        	joy = new Joystick(txl);
        	joy.loadFromRes(ctx, R.drawable.joystick);
        	joy.frame = 4;
        	// Visibility uses landscape as it stands at creation, so in portrait the joystick and
        	// fire button stay hidden until the surface is rebuilt.
        	joy.visible=landscape && prefsJoyVisible;
        	
        	
        	fireB = new FireButton(txl);
        	fireB.load(ctx);
        	fireB.visible = landscape && prefsFireVisible;
        	
        	// Each UserKey is handed keys, and the layout and draw loops later walk keys, so when
        	// prefsKeysVisible is false no key is created or drawn.
        	keys = new UserKeys();
        	if (prefsKeysVisible)
        		for (int k=0;k<9;k++ ) {
        			k1 = new UserKey(txl,keys);
        			k1.key = prefsKeys[k];
        			k1.Load(ctx,  keyCodeToString(k1.key));
        		}
        } catch (Exception ex){
        	DebugInfo.err("Cannot create textures",ex);
        }
    }

	public void onSurfaceChanged(GL10 gl, int width, int height) {
        DebugInfo.msg("Surface changed to " + Integer.toString(width) + "x"+
        		Integer.toString(height));
        try {
        	sWidth=width;
        	sHeight=height;
            gl.glViewport(0, 0, width, height);
            /*
             * Set our projection matrix. This doesn't have to be done
             * each time we draw, but usually a new projection needs to
             * be set when the viewport is resized.
             */
    
            float ratio = (float) width / height;
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // This projection is replaced by an orthographic one at the start of every frame.
            gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
            
            if (landscape) {
            	// Landscape keeps a 4:3 screen at full height; for example, 1280x720 gives a width
            	// of 960, placed at x=320 against the right edge when the joystick shows, or
            	// centred at x=160 otherwise.
            	zxTexture.sWidth = 4 * sHeight / 3;
            	zxTexture.sHeight = sHeight;
            	zxTexture.x = 
            		joy.visible ?  
            				sWidth - zxTexture.sWidth :
            					(sWidth - zxTexture.sWidth) / 2;
            	fireB.sWidth = sWidth / 10;
            	fireB.sHeight = fireB.sWidth;
            	// With the fire button on and room to the left of the screen, the screen moves
            	// left by a third of the button width: a 128-wide button gives 42, so x=320
            	// becomes 278.
            	if (prefsFireVisible &&  zxTexture.x >= fireB.sWidth)
            		zxTexture.x-=(fireB.sWidth / 3);

            	zxTexture.y = 0;
            	
            	joy.sWidth = sWidth /4;
            	// The joystick is a quarter of the width and 25/20 as tall, for example 320 by
            	// 400.
            	joy.sHeight = joy.sWidth * 25 / 20;

            	fireB.x = sWidth - fireB.sWidth - 4;
            	
            	// y grows upward, so 1 puts the button at the top edge, 2 centres it and 3 sets it
            	// near the bottom; any other value leaves y unchanged.
            	if (firePos == 1)
            		fireB.y = sHeight - fireB.sHeight;
            	else if (firePos == 2)
            		fireB.y = sHeight / 2 - fireB.sHeight / 2; 
            	else if (firePos ==3)
            		fireB.y = 2;
            	
            	int spc = sHeight / 50;
            	
            	// user keys in a grid of three columns, laid out upwards from the bottom
            	for (int k=0;k<keys.size();k++) {
            		k1 = keys.get(k);
            		k1.sWidth = sHeight / 10;
            		k1.sHeight = sHeight /10;
            		// Keys are sHeight/10 square with gaps of sHeight/50; at a height of 720, key
            		// 4 is in column 1, row 1: x=14+86=100 and y=720-72-42-86=520.
            		k1.x =  spc + (k1.sWidth + spc ) * (k % 3);
					k1.y = sHeight - k1.sHeight - 
							spc * 3 - 
							(k1.sHeight + spc) * (k / 3);
					
            	}
            } else {
				zxTexture.x = 0;
				zxTexture.sWidth = sWidth;
				zxTexture.y = 0;
				// Portrait uses the full width and 4/5 of it as height, the same size
				// ZXView.onMeasure gives the view; the on-screen keys are hidden.
				zxTexture.sHeight = 4 * sWidth / 5;
				for (int k = 0; k < keys.size(); k++) {
					keys.get(k).visible = false;
				}
            }        	
            // Runs after every resize, once the texture's size and position are final.
            zxTexture.init(fastScreen);
        } catch (Exception ex) {
        	DebugInfo.err("Error setting up GLSurface",ex);
        }
	}
	
	int lastFrame = 0;
    public void onDrawFrame(GL10 gl) {
    	
        lastFrame = ZxLib.frameToShow;
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glEnable(GL10.GL_BLEND);
        // Blending with GL_ONE and one minus source alpha lets the controls' alpha show the screen
        // beneath them.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // glColor4x takes 16.16 fixed point, so 1<<16 is full white and leaves texture colours
        // unchanged under GL_MODULATE.
        gl.glColor4x(1<<16, 1<<16, 1<<16, 1<<16);
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Pixel coordinates with the origin at the bottom left; ZXView flips touch y to match.
        gl.glOrthof(0, sWidth, 0,sHeight, 0,1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);        	
        zxTexture.bind();
        zxTexture.draw();
        ZxLib.getFrameTexture(ZxLib.frameToShow);
        if (joy.visible) {
        	joy.bind();
        	// 13<<12 is 0.8125 in fixed point, which dims and fades the joystick; this colour
        	// stays in effect for the controls drawn after it in the same frame.
        	gl.glColor4x(13<<12, 13<<12, 13<<12, 13<<12);
        	joy.draw();
        }
        
        if (fireB.visible) 
        		fireB.draw();

        // Keys are drawn only in landscape, the only layout that positions them.
        if (landscape) 
        	for (int i=0;i<keys.size();i++) {
        		keys.get(i).draw();
        	}
        
        gl.glDisable(GL10.GL_BLEND);

    }

    /**
     * Looks up a key's label: bits 8 to 10 pick the keyMap row and bits 0 to 2 the character, and
     * marker characters become short names; for example, 0x600 finds '*' and returns "Ent", and
     * 0x701 finds '-' and returns "SS".
     */
    public String keyCodeToString(int keyCode) {
    	   String keyMap[] = {
    	    		"+ZXCV",
    	    		"ASDFG",
    	    		"QWERT",
    	    		"12345",
    	    		"09876",
    	    		"POIUY",
    	    		"*LKJH",
    	    		" -MNB"
    	    };
    	   char res  = keyMap[(keyCode >> 8) & 7].charAt(keyCode & 7);
    	   return  res == '*' ? "Ent" :
    		   res == '+' ? "CS" :
    			   res == '-' ? "SS" :
    				   res == ' ' ? "SP" :
    					   "" + res;
    }
 

}

/*
 * Hosts the emulator renderer and turns touches into control input. onMeasure fixes the view size
 * and tells the renderer its orientation. onTouchEvent flips each pointer's y into the renderer's
 * bottom-up pixel space and hands downs, ups and moves to the renderer's TextureList. It then
 * checks for a vertical swipe that shows or hides the soft keyboard, and opens the options menu
 * for a tap that no control took. Touch handling reads renderer.sHeight and renderer.joy, so it
 * assumes the surface has been created and sized.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.Date;

public class ZXView extends GLSurfaceView {
    final ZXRenderer renderer;
    MainActivity mainAct;
    EventGetCoords egc;
    LinearLayout parent;
    
    ZXView(Context context) {
        super(context);
        mainAct = (MainActivity)context;
        DebugInfo.msg("Creating new view");
        // Coordinates are read through EventGetCoordsMultiTouch when multi-touch is supported;
        // both variants serve the same calls in onTouchEvent.
        if (EventGetCoords.multiTouch())
        	egc = new EventGetCoordsMultiTouch();
        else
        	egc = new EventGetCoords();
        renderer = new ZXRenderer(context);
        setRenderer(renderer);
        setKeepScreenOn(prefsDontSleep);
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	try {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	int w =View.MeasureSpec.getSize(widthMeasureSpec);
        	// Portrait height is 4/5 of the width, which onSurfaceChanged mirrors for the screen
        	// texture.
        	setMeasuredDimension(w, w * 4/5);
        	renderer.landscape = false;
        } else {
        	
        	setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
		   renderer.landscape = true;
    	}
    } catch (Exception ex) {
    	// If measuring fails, the default measure is used and landscape keeps its previous value.
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	DebugInfo.msg("ERROR: " + ex.getMessage());  
    }    	
    }
    
    public boolean prefsSwipeEnabled;
    int swdX,swdY;
    long swdMs;

    public boolean prefsDontSleep;
    
    /**
     * Returns true when the event is consumed as part of a swipe: every DOWN outside the joystick,
     * and an UP that ends a quick vertical stroke. For example, a down at y=100 and an up at y=180
     * within 300 ms with 10 px of sideways drift gives dy=80 and toggles the keyboard.
     */
    public boolean detectSwipe(MotionEvent e) {
    	if (!prefsSwipeEnabled) 
    		return false;
    	int action = e.getAction();
    	int act = action & MotionEvent.ACTION_MASK;
    	int x = Math.round(e.getX()); 
    	// Flipped so that y grows upward, making a positive dy an upward swipe.
    	int y = renderer.sHeight - Math.round(e.getY());
    	
    	// Touches on a visible joystick never start or end a swipe.
    	if (renderer.joy.visible && renderer.joy.isInside(x, y))
    		return false;
    	
    	if (act == MotionEvent.ACTION_DOWN) {
    		swdX = x;
    		swdY = y;
    		swdMs = new Date().getTime();
    		
    		return true;
    	}
    	if (act == MotionEvent.ACTION_UP) {
    		long msec = (new Date().getTime() - swdMs);
    		if (msec < 500) {
    			int dy = y- swdY;
    			if (Math.abs(x-swdX) < 50) {
    				if (dy > 50) {
    					// swipe up shows the soft keyboard
    			        InputMethodManager imm =(InputMethodManager)renderer.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    				 	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED , InputMethodManager.HIDE_IMPLICIT_ONLY);
    				 	return true;
    				} else if (dy < -50) {
    					// swipe down hides it
    			        InputMethodManager imm =(InputMethodManager)renderer.ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
    				 	imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    				 	return true;
    				}
    			} 
    		} 	
    	}
    	return false;
    }
    
    public boolean onTouchEvent(MotionEvent e) {
    	boolean result = false;
    	boolean eventProc = false;
    	int action = e.getAction();
    	int act = action & MotionEvent.ACTION_MASK;
    	// Index of the pointer this event is about, compared with the loop index below; every
    	// other pointer is reported as a move.
    	int actId = action >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        for (int i=0;i<egc.getCnt(e);i++) {
        	int id = egc.getId(e, i);
        	int x = Math.round(egc.getX(e, i)); 
        	int y = renderer.sHeight - Math.round(egc.getY(e, i));
        	if (i==actId && (act==MotionEvent.ACTION_DOWN || act==MotionEvent.ACTION_POINTER_DOWN)) {
        		// result becomes true if any control claimed any pointer.
        		result |= renderer.txl.ptrDown(id, x, y);
        	} else {
        		if (i==actId && (act==MotionEvent.ACTION_UP || act==MotionEvent.ACTION_POINTER_UP )) {
        			result |= renderer.txl.ptrUp(id, x,y);
        		} else {
        		    result |= renderer.txl.ptrMove(id, x,y);
        		}	
        	}
        }	
        
        
        // A consumed swipe event skips the menu check, so the UP of a swipe never opens the menu.
        if (detectSwipe(e))
        	eventProc = true;
        else      	
        if (!result) {
        	// a tap outside any control opens the options menu; its DOWN is kept so the UP comes
        	eventProc = act == MotionEvent.ACTION_DOWN;
        	if (act == MotionEvent.ACTION_UP) {
    			// openPanel receives a synthetic menu key press as the event that opened it.
    			KeyEvent menuKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
    			mainAct.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, menuKey);
    		}
        }  else eventProc=true;
        
        
        return eventProc;
    } 

}

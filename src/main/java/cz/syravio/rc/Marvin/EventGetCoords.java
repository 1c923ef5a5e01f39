/*
 * Single-pointer view of touch events: coordinates ignore the index, the count is 1 and the id 0.
 * multiTouch() checks by reflection for MotionEvent.getX(int).
 */
package cz.syravio.rc.Marvin;

import android.view.MotionEvent;

public class EventGetCoords {
	static boolean multiTouch() {
    	try {
			MotionEvent.class.getMethod("getX",int.class);
	    	return true;
    	}
    	catch(Exception ex) {
    		DebugInfo.msg("No multitouch: "+ex.getMessage());
    		return false;
    	}
	}
	
	float getX(MotionEvent event,int ptr) {
		return event.getX();
	}

	float getY(MotionEvent event,int ptr) {
		return event.getY();
	}
	
	public int getCnt(MotionEvent event) {
		return 1;
	}
	
	public int getId(MotionEvent event,int i) {
		return 0;
	}
}

/*
 * Forwards the pointer index to MotionEvent's indexed methods, which need API level 5; create it
 * only when EventGetCoords.multiTouch() returns true.
 */
package cz.syravio.rc.Marvin;

import android.annotation.TargetApi;
import android.view.MotionEvent;

@TargetApi(5)
public class EventGetCoordsMultiTouch extends EventGetCoords {
	float getX(MotionEvent event,int ptr) {
		return event.getX(ptr);
	}

	float getY(MotionEvent event,int ptr) {
		return event.getY(ptr);
	}
	
	public int getCnt(MotionEvent event) {
		return event.getPointerCount();
	}
	
	public int getId(MotionEvent event,int i) {
		return event.getPointerId(i);
	}
}

/*
 * List of entries whose findPos returns the first index with a name starting at or after c, else
 * the last index (-1 when empty).
 */
package cz.syravio.rc.Marvin;

import java.util.ArrayList;

class AppList extends ArrayList<App> {
	private static final long serialVersionUID = 1L;
	String s;
	
	int findPos(char c) {
		for(int i=0;i<size();i++) {
			s=get(i).name; 
			if(s.length()==0) s=" ";
			if(s.charAt(0)>=c) return i;
		}
		return size()-1;
	}
}

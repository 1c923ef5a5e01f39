/*
 * Holds the two text views of one list row, looked up once.
 */
package cz.syravio.rc.Marvin;

import android.view.View;
import android.widget.TextView;

class Tv2 {
	public TextView v1, v2;

	public Tv2(View parent) {
		v1 = (TextView) parent.findViewById(R.id.listTxt1);
		v2 = (TextView) parent.findViewById(R.id.listTxt2);
	}
}

/*
 * An ImageView subclass that adds nothing beyond its constructor.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.widget.ImageView;

public class TapeButton extends ImageView {
	public TapeButton(Context context) {
		super(context);
	}
}

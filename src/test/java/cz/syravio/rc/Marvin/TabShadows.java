/*
 * Registers shadows for TabActivity, TabHost and TabHost.TabSpec that add no methods of their own,
 * so the real framework code runs for these classes.
 */
package cz.syravio.rc.Marvin;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/** Pass-through shadows (robolectric.properties): the real TabActivity and TabHost code runs. */
public class TabShadows {
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}

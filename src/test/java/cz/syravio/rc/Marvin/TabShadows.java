package cz.syravio.rc.Marvin;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/** Empty pass-through shadows: the real TabActivity, TabHost and TabSpec code runs. */
public class TabShadows {
	@Implements(TabActivity.class)
	public static class ShadowTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class ShadowTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}
}

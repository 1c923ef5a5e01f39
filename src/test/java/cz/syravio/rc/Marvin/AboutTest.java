package cz.syravio.rc.Marvin;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@Test
	public void firstRunShowsAboutPage() {
		About a = Robolectric.buildActivity(About.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(a.getString(R.string.marvinTitle), ((TextView) a.findViewById(R.id.TextView011)).getText().toString());
		a.findViewById(R.id.bAboutOk).performClick();
		assertEquals(MainActivity.class.getName(), org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}

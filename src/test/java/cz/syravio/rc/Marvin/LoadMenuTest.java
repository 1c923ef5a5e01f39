/*
 * Checks LoadMenu against files written under external storage's Marvin folder. The helpers read
 * the adapter's File items by name and click an entry by its position. sdTab goes from
 * MainActivity's load menu to LoadMenu, walks into a folder and back, picks a snapshot and hands
 * LoadMenu's result back to MainActivity to check what reached memory; emptyAndUnreadableDir
 * checks the tab chosen and the error shown when Marvin is a plain file.
 */
package cz.syravio.rc.Marvin;

import static cz.syravio.rc.Marvin.TestUtil.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Load from the SD card. */
@RunWith(RobolectricTestRunner.class)
public class LoadMenuTest {
	/**
	 * Only sdTab sets this, so end checks for null.
	 */
	ActivityController<MainActivity> mc;
	File dir = new File(Environment.getExternalStorageDirectory(), "Marvin");

	@After
	public void end() {
		if (mc != null)
			mc.pause().stop().destroy();
	}

	static List<String> names(LoadMenu l) {
		List<String> n = new ArrayList<>();
		ListAdapter a = l.lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			n.add(((File) a.getItem(i)).getName());
		return n;
	}

	static void tap(LoadMenu l, String name) {
		l.lv.performItemClick(null, names(l).indexOf(name), 0);
	}

	@Test
	public void sdTab() throws Exception {
		// The expected list below shows what appears: folders first, then a.z80, b.tap and
		// c.tzx.zip, while notes.txt and d.zip are left out; Tools is a folder only because
		// writing x.txt made it.
		for (String n : new String[] { "b.tap", "a.z80", "c.tzx.zip", "notes.txt", "d.zip", "Tools/x.txt" })
			file("Marvin/" + n, new byte[1]);
		byte[] sna = new byte[49179];
		// One nonzero byte, 27 bytes from the start plus 0x2000, which peek(0x6000) must read back
		// after loading.
		sna[27 + 0x2000] = 9;
		File game = file("Marvin/Games/Jetpac48(1983)[a].sna", sna);
		mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = mc.get();
		m.onOptionsItemSelected(new RoboMenuItem(R.string.menu_load));
		IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
		LoadMenu l = Robolectric.buildActivity(LoadMenu.class, r.intent).setup().get();
		// With entries listed the first tab is current; emptyAndUnreadableDir expects tab 1
		// instead.
		assertEquals(0, l.getTabHost().getCurrentTab());
		List<String> top = Arrays.asList("..", "Games", "Tools", "a.z80", "b.tap", "c.tzx.zip");
		assertEquals(top, names(l));
		tap(l, "Games");
		assertEquals(Arrays.asList("..", game.getName()), names(l));
		tap(l, "..");
		assertEquals(top, names(l));
		tap(l, "Games");
		tap(l, game.getName());
		assertEquals("Jetpac", ZxLib.lastGameName);
		// LoadMenu returns the chosen file's absolute path as the result intent's action.
		assertEquals(game.getAbsolutePath(), shadowOf((Activity) l).getResultIntent().getAction());
		assertTrue(l.isFinishing());
		// The result goes back to MainActivity by hand, with the original request intent.
		shadowOf(m).receiveResult(r.intent, shadowOf((Activity) l).getResultCode(), shadowOf((Activity) l).getResultIntent());
		assertEquals(9, CoreProbe.peek(0x6000));
		assertFalse(m.emul.paused);
	}

	static LoadMenu open() {
		return Robolectric.buildActivity(LoadMenu.class, new Intent(RuntimeEnvironment.getApplication(), LoadMenu.class))
				.setup().get();
	}

	@Test
	public void emptyAndUnreadableDir() throws Exception {
		LoadMenu l = open();
		// After opening, Marvin exists as a folder even though this test wrote nothing into it.
		assertTrue(dir.isDirectory());
		assertEquals(1, l.getTabHost().getCurrentTab());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		dir.delete();
		file("Marvin", new byte[1]); // Marvin is a file, not a folder
		l = open();
		// cannotAccessSD is formatted with the folder's absolute path.
		assertEquals(String.format(l.getString(R.string.cannotAccessSD), dir.getAbsolutePath()),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, l.getTabHost().getCurrentTab());
	}
}

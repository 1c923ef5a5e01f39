package cz.syravio.rc.Marvin;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static cz.syravio.rc.Marvin.TestUtil.click;
import static cz.syravio.rc.Marvin.TestUtil.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The emulator screen, opening files, reset, quick and named saves, POKEs and restoring purchases,
 * on the native core stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {
	ActivityController<MainActivity> c;

	@Before
	public void fresh() {
		MainActivity.FirstRun.loaded = true;
		MainActivity.lastLoaded = "";
		ZxLib.reset(0);
	}

	@After
	public void end() {
		if (c != null)
			c.pause().stop().destroy();
		c = null;
	}

	/** The emulator as About's OK opens it, or (f given) as a file manager opens f */
	MainActivity start(File f) {
		Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(f == null ? null : Uri.fromFile(f), "*/*");
		if (f == null) {
			About a = Robolectric.buildActivity(About.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			a.findViewById(R.id.bAboutOk).performClick();
			i = shadowOf(a).getNextStartedActivity();
		}
		c = Robolectric.buildActivity(MainActivity.class, i).setup();
		return c.get();
	}

	/** n packed .z80 runs of 128 bytes v */
	static void runs(ByteArrayOutputStream o, int n, int v) {
		while (n-- > 0)
			o.write(new byte[] { (byte) 0xED, (byte) 0xED, (byte) 128, (byte) v }, 0, 4);
	}

	/** A packed version 1 .z80: v at 0x4000-0x407F, Sinclair joystick */
	static byte[] z80(int v) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] h = new byte[30];
		h[6] = 1;
		h[12] = 0x20;
		h[29] = (byte) 0xC0;
		o.write(h, 0, 30);
		runs(o, 1, v);
		runs(o, 383, 0);
		o.write(new byte[] { 0, (byte) 0xED, (byte) 0xED, 0 }, 0, 4);
		return o.toByteArray();
	}

	/** A .tap block of data with its checksum */
	static byte[] tap(int... data) {
		byte[] b = new byte[data.length + 3];
		b[0] = (byte) (data.length + 1);
		for (int k = 0; k < data.length; k++)
			b[b.length - 1] ^= b[k + 2] = (byte) data[k];
		return b;
	}

	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(o);
		for (String n : names) {
			z.putNextEntry(new ZipEntry(n));
			z.write(tap(0xFF, 7));
		}
		z.close();
		return o.toByteArray();
	}

	static void menu(MainActivity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** Opens f through the load menu: the path comes back as the result's action */
	static void load(MainActivity a, File f) {
		menu(a, R.string.menu_load);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent(f.getPath()));
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static EditText field(int k) {
		return (EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(k);
	}

	@Test
	public void emulatorRunsPausesAndColdStartRestoresState() {
		MainActivity a = start(null);
		assertTrue(a.layout.getChildAt(0) == a.zxView && a.layout.getChildAt(1) instanceof Keyboard);
		EmulThread t = a.emul;
		TestUtil.idleUntil(() -> t.trk != null, 5000);
		ZxLib.poke(40000, (byte) 77);
		c.pause();
		TestUtil.idleUntil(() -> t.trk == null, 5000);
		assertTrue(new File(a.getFilesDir(), "appState.z80").exists());
		c.resume();
		TestUtil.idleUntil(() -> t.trk != null, 5000);
		end();
		ZxLib.init();
		MainActivity.FirstRun.loaded = false;
		RuntimeEnvironment.setQualifiers("land");
		a = start(null);
		assertEquals(1, a.layout.getChildCount());
		assertEquals(77, CoreProbe.peek(40000));
	}

	@Test
	public void openFileByViewAndLoadMenuNotAgainOnRotation() throws Exception {
		start(file("game.z80", z80(42)));
		assertEquals(42, CoreProbe.peek(0x407F));
		assertEquals(3, ZxLib.joystickType);
		ZxLib.poke(0x4000, (byte) 1);
		RuntimeEnvironment.setQualifiers("land");
		c.recreate();
		assertEquals(1, CoreProbe.peek(0x4000));
		byte[] sna = new byte[49179];
		sna[27 + 0x2000] = 9;
		load(c.get(), file("game.sna", sna));
		assertEquals(9, CoreProbe.peek(0x6000));
		assertEquals(0, CoreProbe.peek(0x4000));
	}

	@Test
	public void tapeAsksModelOrIsReadyAndBadTapesShowErrors() throws Exception {
		byte[] tzx = "ZXTape!\u001a\u0001\u0014\u0010\u00e8\u0003\u0004\u0000\u00ff\u0001\u0002\u00fc\u0030\u0001x"
				.getBytes("ISO-8859-1");
		MainActivity a = start(file("game.tzx", tzx));
		assertEquals(a.getString(R.string.loadTapeAs), shadowOf(dialog()).getTitle());
		click(dialog(), BUTTON_POSITIVE);
		assertTrue(CoreProbe.model() == 1 && CoreProbe.tapePlaying());
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("tapeAuto", false).commit();
		load(a, file("game.tap", tap(0, 1, 2)));
		assertEquals(a.getString(R.string.tapeReady), toast());
		assertFalse(CoreProbe.tapePlaying());
		byte[] bad = tap(0, 1, 2);
		bad[3] = 5;
		load(a, file("bad.tap", bad));
		assertEquals(a.getString(R.string.errCorrupted), message());
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("tapeAuto", true).commit();
		load(a, file("bad.tzx", Arrays.copyOf(tzx, tzx.length - 1)));
		click(dialog(), BUTTON_NEUTRAL);
		assertEquals(0, CoreProbe.model());
		assertEquals(a.getString(R.string.errInvalidFile), message());
	}

	@Test
	public void zipOpensFirstTapeOrSnapshotInside() throws Exception {
		MainActivity a = start(file("game.zip", zip("readme.txt", "dir/game.tap", "other.z80")));
		assertArrayEquals(new String[] { "game.tap" }, a.getCacheDir().list());
		click(dialog(), BUTTON_NEUTRAL);
		assertTrue(CoreProbe.model() == 0 && CoreProbe.tapePlaying());
		load(a, file("none.zip", zip("readme.txt")));
		assertEquals(a.getString(R.string.errNoZipFiles), message());
		load(a, file("bad.zip", tap(1, 2)));
		assertEquals(a.getString(R.string.errCantLoad), message());
	}

	@Test
	public void snapshotOf128kKeepsBanksAndRegistersAndBrokenOnesAreRefused() throws Exception {
		// A packed version 2 .z80 of a 128k: bank b holds b + 1, bank 1 paged at 0xC000, A 0x12,
		// PC 0x1234
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] h = new byte[55];
		h[0] = h[33] = 0x12;
		h[32] = 0x34;
		h[30] = 23;
		h[34] = 3;
		h[35] = 1;
		o.write(h, 0, 55);
		for (int b = 0; b < 8; b++) {
			o.write(new byte[] { 0, 2, (byte) (b + 3) }, 0, 3);
			runs(o, 128, b + 1);
		}
		byte[] z = o.toByteArray();
		MainActivity a = start(file("x.z80", z));
		menu(a, R.string.menu_quickSave);
		ZxLib.reset(0);
		menu(a, R.string.menu_quickLoad);
		int[] want = { 1, 6, 3, 2 };
		int[] got = { CoreProbe.model(), CoreProbe.peek(0x4000), CoreProbe.peek(0x8000), CoreProbe.peek(0xFFFF) };
		assertArrayEquals(want, got);
		byte[] s = Files.readAllBytes(new File(a.getLatestQuickSave()).toPath());
		assertTrue(s[0] == 0x12 && s[32] == 0x34 && s[33] == 0x12);
		load(a, file("short.z80", Arrays.copyOf(z, z.length - 1)));
		assertEquals(a.getString(R.string.errCorrupted), message());
		z[z.length - 6] = (byte) 200;
		load(a, file("bad.z80", z));
		load(a, file("bad.sna", new byte[49178]));
		assertEquals(a.getString(R.string.errCorrupted), message());
		assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
		assertEquals(1, CoreProbe.model());
		assertEquals(2, CoreProbe.peek(0xC000));
	}

	@Test
	public void resetDialogPicksModelAndClearsMemory() {
		MainActivity a = start(null);
		ZxLib.poke(40000, (byte) 5);
		menu(a, R.string.menu_reset);
		click(dialog(), BUTTON_POSITIVE);
		assertEquals(1, CoreProbe.model());
		assertEquals(0, CoreProbe.peek(40000));
		menu(a, R.string.menu_reset);
		click(dialog(), BUTTON_NEUTRAL);
		assertEquals(0, CoreProbe.model());
	}

	@Test
	public void quickSaveKeepsTwentyNewestAndQuickLoadTakesNewest() throws Exception {
		MainActivity a = start(null);
		menu(a, R.string.menu_quickLoad);
		assertEquals(a.getString(R.string.errNoQuickSaves), toast());
		menu(a, R.string.menu_quickSave);
		assertEquals(a.getString(R.string.quickSaved), toast());
		for (int k = 0; k < 20; k++)
			file("Marvin/QuickSave/" + k + ".z80", new byte[1]).setLastModified(k * 1000000L);
		ZxLib.poke(40000, (byte) 5);
		ZxLib.setJoystickType(2, false);
		menu(a, R.string.menu_quickSave);
		File dir = new File(Environment.getExternalStorageDirectory(), "Marvin/QuickSave");
		assertEquals(20, dir.list().length);
		assertFalse(new File(dir, "0.z80").exists());
		assertTrue(new File(a.getLatestQuickSave()).getName().matches("\\d\\d-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.z80"));
		end();
		ZxLib.reset(0);
		a = start(null);
		ZxLib.setJoystickType(0, false);
		menu(a, R.string.menu_quickLoad);
		assertEquals(a.getString(R.string.quickLoaded), toast());
		assertEquals(5, CoreProbe.peek(40000));
		assertEquals(2, ZxLib.joystickType);
	}

	@Test
	public void saveSnapshotUnderTypedNameOrShowItsErrorCode() {
		MainActivity a = start(null);
		menu(a, R.string.menu_save);
		field(0).setText("my game");
		click(dialog(), BUTTON_POSITIVE);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Marvin/SavedStates/my game.z80").isFile());
		menu(a, R.string.menu_save);
		field(0).setText("no/such");
		click(dialog(), BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.errSavingSnap) + "(err #-1)", message());
		menu(a, R.string.menu_save);
		dialog().cancel(); // Back
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("emulation goes on", a.emul.paused);
	}

	@Test
	public void enterPokeOnlyInRange() {
		MainActivity a = start(null);
		String[][] cases = { { "40000", "200", "POKE 40000,200 done" }, { "70000", "1", "Invalid address 70000" },
				{ "", "", "Invalid address -1" }, { "40000", "256", "Invalid value 256" } };
		for (String[] k : cases) {
			menu(a, R.string.enterPoke);
			field(1).setText(k[0]);
			field(3).setText(k[1]);
			click(dialog(), BUTTON_POSITIVE);
			assertTrue(toast(), toast().startsWith(k[2]));
			assertEquals(200, CoreProbe.peek(40000));
		}
	}

	@Test
	public void purchasesRestoredOnceOnAFileStart() throws Exception {
		MainActivity.FirstRun.loaded = false;
		DebugInfo.info.setLength(0);
		File f = file("game.z80", z80(1));
		MainActivity a = start(f);
		TestUtil.idleUntil(
				() -> PreferenceManager.getDefaultSharedPreferences(a).getBoolean("TRANSACTIONS_RESTORED", false), 5000);
		end();
		MainActivity.lastLoaded = "";
		start(f);
		TestUtil.idleUntil(() -> DebugInfo.info.indexOf("Transactions already restored") >= 0, 5000);
		assertEquals(DebugInfo.info.indexOf("Restoring transactions"), DebugInfo.info.lastIndexOf("Restoring transactions"));
	}
}

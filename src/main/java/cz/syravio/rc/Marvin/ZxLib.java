/*
 * Static bridge to the native emulator library, plus Java helpers around it. The library is loaded
 * and init() is called when the class is first initialised; context must be set before any method
 * that reads preferences or assets. Key input goes through setKbd into the native keyboard matrix.
 * handleJoystick turns the direction countdowns and the fire flag either into a Kempston status
 * byte or into presses of the keys in joystickKeys, as chosen by setJoystickType. The poke
 * database is read from an asset on the first search, and snapshots carry the joystick type.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ZxLib {
	public static Context context;
	public static String lastGameName;
	public static native void init();
	public static native void reset(int resetType);
	public static native void step();
	public static native void poke(int Addr, byte val);
	public static native void renderFrame(byte frame);
	public static native void getFrameTexture(byte frameToShow);
    
    static int pokeCnt = 0; 

	/**
	 * Bit 0x8000 also drives matrix entry 0 and bit 0x4000 entry 0x701, then the low 12 bits are
	 * sent as the key itself; for example, 0x8304 sets entries 0 and 0x304 to val.
	 */
	public static void setKbd(int code, int val) {
		if ( (code & 0x8000) != 0)
			setKbdMatrix(0,val);
		if ( (code & 0x4000) != 0)
			setKbdMatrix(0x701,val);	
		setKbdMatrix(code & 0xfff,val);			
	}
	
	
	
	public static void setLastGameName(String value) {
		lastGameName = value;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("LastGameName", value);
        editor.commit();
	}
	
	private static native int[] findPokes(String name);
	
	/**
	 * The native call fills result, which already carries the id.
	 */
	public static PokeGame getPokeById(int id) {
		PokeGame result = new PokeGame();
		result.id = id;
	    getPokeGame(id,result);
	    return result;
	}
	
	public static PokeGame[] findPokeGames(String name) {
		// The database is loaded once; on an IOException pokesLoaded stays false, an empty array
		// is returned, and the next search tries again.
		if (!pokesLoaded) {
			long wt1 = System.nanoTime();
		    try {
		    	loadPokes("pokedb.bin");
		    	pokesLoaded = true;
		    } catch (IOException ex) {
		    	DebugInfo.msg("Loading pokedb failed: "+ ex.getMessage());
		    	return new PokeGame[0];
		    };
		    wt1 = (System.nanoTime() - wt1 ) / 1000000;
			DebugInfo.msg(String.format("Loading pokes took %d ms",wt1));
			DebugInfo.msg(String.format("Pokedb loaded %d games",pokeCnt));
		}
	    // findPokes yields game ids, each expanded through getPokeById.
	    int[] a = findPokes(name);
	    PokeGame[] games = new PokeGame[a.length];
	 
	    for (int i=0;i<a.length;i++) {
	    	games[i] = getPokeById(a[i]);
	    }
		return games;
	}
	
	static byte kup, kdown, kright,kleft;
	static boolean kfire;
	
	static byte jFire = 0x10, jLeft=2, jRight=1, jDown=4,jUp=8, jAllDirections= (byte) (jLeft | jRight | jUp | jDown);
    static byte joyStatus = 0;
	/**
	 * Starts from joyStatus, adds fire when kfire is set, then steps each nonzero counter: a
	 * counter of 3 holds its direction for two calls and clears it on the third, while a zero
	 * counter leaves that bit as joyStatus has it.
	 */
	static void handleJoystick() {
		byte status = joyStatus;
		if (kfire) status |= jFire;
		
		if (kleft>0) {
			if (--kleft==0) status&=~jLeft;
			else status |= jLeft;
		}
		if (kright>0) {
			if (--kright==0) status&=~jRight;
			else status |= jRight;
		}
		if (kdown>0) {
			if (--kdown==0) status&=~jDown;
			else status|=jDown;
		}
		if (kup>0) {
			if (--kup==0) status&=~jUp;
			else status|=jUp;
		}
		// Type 1 hands the whole status byte to setKempston and does not use joystickKeys or
		// lastJoyStatus.
		if (joystickType==1)
			setKempston(status);
		else {
			// keyboard joystick: press or release only the keys whose state changed
			if ((lastJoyStatus & jFire) != (status & jFire)) setKbd(joystickKeys[4], (status & jFire) > 0 ? 0 : 1);
			if ((lastJoyStatus & jDown) != (status & jDown)) setKbd(joystickKeys[3], (status & jDown) >0 ? 0 : 1);
			if ((lastJoyStatus & jUp) != (status & jUp)) setKbd(joystickKeys[2], (status & jUp) >0 ? 0 : 1);
			if ((lastJoyStatus & jRight) != (status & jRight)) setKbd(joystickKeys[1], (status & jRight) >0 ? 0 : 1);
			if ((lastJoyStatus & jLeft) != (status & jLeft)) setKbd(joystickKeys[0], (status & jLeft) >0 ? 0 : 1);
			// Kept so that the next call sends only changes; it is not updated while type 1 is
			// active.
			lastJoyStatus = status;
		}
	}
	/**
	 * Entries are in the order left, right, up, down, fire, matching the indexes handleJoystick
	 * uses.
	 */
	static int[] joystickKeys = { 0x304, 0x402,0x403,0x404,0x400 };  
	static int[] trkCursor = { 0x8304, 0x8402,0x8403,0x8404, 0x400 };
	static int[] trkSinclair = { 0x404, 0x403,0x401,0x402, 0x400 };
	static int[] trkOPQA = { 0x501, 0x500, 0x200, 0x100, 0x702 };
	    	
	static byte  lastJoyStatus;
		
	static int joystickType;
	
	public static void setJoystickType(Integer type,boolean save) {
		// Out-of-range types fall back to 1, which keeps whichever key table was last chosen,
		// since type 1 does not use it.
		joystickType = type < 0 || type > 3 ? 1 : type;
		if (joystickType == 0)
		   joystickKeys = trkCursor;
		else if (joystickType == 3)
		   joystickKeys = trkSinclair;
		else if (joystickType == 2)
			joystickKeys = trkOPQA;
		
		if (save) {
			 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context); 
			 SharedPreferences.Editor edt = settings.edit();
			 edt.putString("joystickType", Integer.toString(joystickType));
			 edt.commit();
		}
	}
	
	
	public static native void setTapeOptions(int tapeAutostart, boolean accel, boolean loading); 
	public static native boolean loadTape(String filename, boolean acceleration); 
	public static native void setKbdMatrix(int row, int val);
	
	public static native void getAudioFrame(short samples[]);
	public static native void activatePoke(int gameId, int pokeIndex);
	
	public native static void setKempston(byte status);

	private native static int loadPokeDB(byte data[], int size);
	private native static boolean getPokeGame(int id, PokeGame game);
	
	public static class PokeGame {
		public String name;
		public int id;
		public String desc;
		public String[] pokeNames;
		public String[] pokeDescs;
	}
	
	public static boolean pokesLoaded=false;
	
	public static boolean loadPokes(String AssetName) throws IOException {
		// Fixed-size buffer: reading stops when it is full or the stream ends, and only size bytes
		// are passed to loadPokeDB.
		byte data[] = new byte[358483];
		int size = 0, r;
		InputStream is = context.getAssets().open(AssetName);
		try {
			// A stream may hand over less than asked for in one read.
			while (size < data.length && (r = is.read(data, size, data.length - size)) > 0)
				size += r;
		} finally {
			is.close();
		}
		pokeCnt = loadPokeDB(data,size);
		// True only when the native loader reports at least one game.
		return pokeCnt>0;
	}
	
	public static byte frameToShow;
    

	public static Integer saveState(String Filename) {
		File f = new File(Filename);
		// Any existing file is removed before the native save.
		if (f.exists()) f.delete(); 
		return saveSnapshot(Filename,joystickType);
	}
	
	public static boolean loadState(String Filename,boolean z80) {
		int joy = loadSnapshot(Filename,z80);
		// A negative result means the native load failed; otherwise, for z80 files, the returned
		// value is used as the joystick type and saved.
		if (joy<0) return false;
		if (z80) setJoystickType(joy, true);
		return true;
	}
	
	private static native int saveSnapshot(String Filename,int joystickType);
	private static native int loadSnapshot(String Filename,boolean z80);
	
	private static native int goResetLoad(boolean go128k);
	
	public static boolean goResetAndLoad(boolean go128k) {
		// Any non-negative native result counts as success.
		return goResetLoad(go128k) >= 0;	
	}
	
	// runs after all static fields above are initialized
	static {
		System.loadLibrary("ZXAndroid");
		init();
	}
	
}

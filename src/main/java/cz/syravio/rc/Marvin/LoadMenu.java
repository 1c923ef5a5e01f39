/*
 * Lets the user pick a snapshot or tape file from a folder on external storage, or open a World of
 * Spectrum tab that launches WosList. The SD tab keeps the current folder in curDir and the listed
 * entries in files; reload rebuilds that list through addDir, sorts it and binds it to the list
 * view. Tapping a folder or the ".." row calls reload again. Tapping a file stores a cleaned game
 * name in ZxLib and finishes with the file's absolute path as the result intent's action. A
 * WosList result with request code 4242 is passed straight back as this activity's own result.
 */
package cz.syravio.rc.Marvin;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LoadMenu extends TabActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	CrashHandler crashHandler = new CrashHandler(this);
	ListView lv;
	ArrayList<File> files;
	File curDir;
	GoogleAnalyticsTracker tracker;
	
	/**
	 * Appends the accepted entries of path to the shared files list without clearing it, so
	 * callers must supply a fresh list first, as reload does. If the folder is missing, one mkdir
	 * attempt is made and any exception from it is ignored. listFiles returns null when the path
	 * cannot be read as a directory, and that case shows a cancelable error dialog naming the path
	 * instead of adding anything.
	 */
	protected void addDir(final String path) {
		File[] dirFiles = null;
		curDir = new File(path);

		final TextView curDirLbl = (TextView)findViewById(R.id.txtSdLoadDir);
		curDirLbl.setText(curDir.getAbsolutePath());

		try {
			if (!curDir.exists()) curDir.mkdir();
		} catch (Exception e) {
		}

		if (curDir.exists() && curDir.isDirectory()) {
			dirFiles = curDir.listFiles(fileFilter);
		}

		if (dirFiles != null) {
			for (File f : dirFiles) {
				files.add(f);
			}
		} else {
			final AlertDialog dlg = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getString(R.string.error) + ":")
					.setCancelable(true)
					.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.setMessage(String.format(getString(R.string.cannotAccessSD), curDir.getAbsolutePath()));
			dlg.show();
		}
	}
	
    /**
     * Order matters: the list is created, filled, sorted, and only then is ".." put at index 0 so
     * sorting cannot move it. For "/" no parent row is added. After this call files.size() counts
     * the ".." row, so a non-root folder with no loadable entries gives a size of 1.
     */
    public void reload(String dir) {
		files = new ArrayList<File>();
		addDir(dir);
		Collections.sort(files, new FileComparator());
		if (!dir.equals("/")) {
			files.add(0, new File(".."));
		}
		final ListAdapter aa = new FileAdapter(this, R.layout.sdlistitem, files);
		lv.setAdapter(aa);
    }
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Debugging
    	DebugInfo.ctx = this;
    	DebugInfo.crashHandler = crashHandler;
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.trackPageView("/LoadMenu");
        
        final TabHost tabHost = getTabHost();
        
        LayoutInflater.from(this).inflate(R.layout.loadapp, tabHost.getTabContentView(), true);

        tabHost.addTab(tabHost.newTabSpec("SD")
                .setIndicator(getString(R.string.sdCard),
                		new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                                R.drawable.sd)) )
                .setContent(R.id.sdload_layout));

        tabHost.addTab(tabHost.newTabSpec("WOS")
                .setIndicator("World of Spectrum", 
                		new BitmapDrawable(BitmapFactory.decodeResource(getResources(),
                                R.drawable.globe)) )
                .setContent(R.id.wos_layout));
        
        lv = (ListView)findViewById(R.id.sdload_list);
        lv.setFastScrollEnabled(true);
        
		// Buttons
        this.findViewById(R.id.bWosDemo).setOnClickListener(this);
        this.findViewById(R.id.bWosEdu).setOnClickListener(this);
        this.findViewById(R.id.bWosGames).setOnClickListener(this);
        this.findViewById(R.id.bWosMisc).setOnClickListener(this);
        this.findViewById(R.id.bWosText).setOnClickListener(this);
        this.findViewById(R.id.bWosUtils).setOnClickListener(this);
        this.findViewById(R.id.bSearch).setOnClickListener(this);
        
        // Starts in the Marvin folder on external storage; addDir creates it if it is missing.
        reload(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Marvin");
        lv.setOnItemClickListener(this);
        // A size of 1 means only the ".." row is present, so there is nothing to load locally and
        // the World of Spectrum tab (index 1) is shown instead, with the soft keyboard kept
        // hidden.
        if (files.size() == 1) {
        	getTabHost().setCurrentTab(1);
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Shows each entry by name only, coloring directories light blue and everything else white;
     * rows reuse convertView when the list recycles them.
     */
    public class FileAdapter extends ArrayAdapter<File> {
        protected List<File> f;
        
        public FileAdapter(final Context context, final int tvRes, final List<File> objects) {
			super(context, tvRes, objects);
			f = objects;
		}
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
            if(row==null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.sdlistitem, parent, false);
            } 

            TextView label = (TextView)row.findViewById(R.id.stxt);
            File rf = f.get(position);
            label.setText(rf.getName());
            if (rf.isDirectory()) {
                label.setTextColor(0xffa0a0ff);
            } else {
                label.setTextColor(0xffffffff);
            }
            
            return row;			
		}
    }
	
	
	/**
	 * Puts directories before files; within each group names are ordered by String.compareTo,
	 * which is case-sensitive, so "Zebra" sorts before "apple".
	 */
	public class FileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			return (f1.isDirectory() == f2.isDirectory()) ? f1.getName().compareTo(f2.getName()) : 
				f1.isDirectory() ? -1 : 1;
		}
	}
	
	FileFilter fileFilter = new FileFilter() {
		public boolean accept(File file) {
			// flterujeme soubory na ty, co toho umi nacist alespon neco.
			final String filename = file.getName().toLowerCase();
			// Directories always pass so the user can browse into them; files pass only with one
			// of the listed suffixes, matched case-insensitively.
			return file.isDirectory() || filename.endsWith(".sna") |
					filename.endsWith(".z80") | filename.endsWith(".tap") | 
					filename.endsWith(".tzx") | filename.endsWith(".tzx.zip")
					| filename.endsWith(".tap.zip") | filename.endsWith(".z80.zip");
		}
	};
	
	FilenameFilter ff = new FilenameFilter() {
		public boolean accept(File dir, String file) {
			final String filename = file.toLowerCase();
			return filename.endsWith(".sna") | filename.endsWith(".z80") | filename.endsWith(".tap") 
					| filename.endsWith(".tzx") | filename.endsWith(".tzx.zip")
					| filename.endsWith(".tap.zip") | filename.endsWith(".z80.zip");
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		final File f = files.get(position);
		// The ".." row exists only at position 0, so checking both the position and the name tells
		// it apart from a real entry.
		if ((position == 0) && (f.getName().equals(".."))) {
			reload(curDir.getParent());
		} else {
			if (f.isDirectory()) {
				reload(f.getAbsolutePath());
			} else {
				String n = f.getName();
				// Čistíme
				int i = n.indexOf(".");
				if (i >= 0) n = n.substring(0, i);
				i = n.indexOf("(");
				if (i >= 0) n = n.substring(0, i);
				i = n.indexOf("[");
				if (i >= 0) n = n.substring(0, i);
				if (n.endsWith("128")) {
					n = n.substring(0, n.length()-3);
				}
				if (n.endsWith("48")) {
					n = n.substring(0, n.length()-2);
				}
				ZxLib.setLastGameName(n);
				
				tracker.trackPageView("/LoadFromSD/" + f.getName());
				// The chosen file's absolute path travels back to the caller in the intent's
				// action, not in its data.
				setResult(RESULT_OK, new Intent().setAction(f.getAbsolutePath()));
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// 4242 is the request code used when starting WosList below; only a successful result from
		// it is forwarded up, and this activity then closes.
		if ((request == 4242) && (result == RESULT_OK)) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public void onClick(View view) {
		String url;
		if (view.getId() == R.id.bSearch) {
			// Search
			final EditText e = (EditText)findViewById(R.id.eSearch);
			final String s = e.getText().toString();
			// The search text is URI-encoded and sent as the regexp parameter of the site's search
			// script.
			url = "infoseek.cgi?regexp=" + Uri.encode(s) + "&model=spectrum&fast=on";
			tracker.trackEvent("Clicks", "WOS_search", s, 0);
		} else {
			// Every other button carries its relative page path in its view tag, which is appended
			// to the site's base URL.
			url = (String) view.getTag();
		}
		startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.worldofspectrum.org/" + url), this, WosList.class), 4242);
	}

}

/*
 * Searches the POKE database held in ZxLib and lists matching games, running the search again each
 * time the search field changes. The field is prefilled with ZxLib.lastGameName, which LoadMenu
 * sets when a file is loaded. Tapping a game opens PokeDetails for its id; when that activity
 * succeeds, its result is passed back and this list closes. Errors during setup or while opening
 * details are reported through DebugInfo.err.
 */
package cz.syravio.rc.Marvin;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PokeDb extends ListActivity implements TextWatcher {
	public ZxLib.PokeGame []games;
	private ListView lv;
	public TextView findGame;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	DebugInfo.ctx = this;
    		DebugInfo.crashHandler = new CrashHandler(this);
            
            setContentView(R.layout.activity_pokedb);
            lv = (ListView)this.findViewById(android.R.id.list);
            findGame = (TextView)findViewById(R.id.editFindGame);
            findGame.addTextChangedListener(this);
            String s = ZxLib.lastGameName;
            if (s != null && s.length() > 0) {
            	findGame.setText(s);
            }
            // The explicit call fills the list even when nothing was prefilled. When a name was
            // set, the listener has already run the search once, so it runs twice.
            afterTextChanged((Editable)findGame.getText());
        	
        } catch (Exception ex) {
        	DebugInfo.err("Error showing PokeDB", ex);
        }		
    }
 
    /**
     * Wraps the game array for the list view; row position is the item id. Rows are reused through
     * the holder kept in the view's tag.
     */
    class PokeAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        ZxLib.PokeGame[] games;
 
        public PokeAdapter(Context context, ZxLib.PokeGame[] aGames) {
            mInflater = LayoutInflater.from(context);
            games = aGames;
        }
 
        public int getCount() {
            return games.length;
        }
 
        public Object getItem(int position) {
            return games[position];
        }
 
        public long getItemId(int position) {
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) {
            Tv2 tv2;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.wlistitem, null);
                tv2 = new Tv2(convertView);
                convertView.setTag(tv2);
            } else {
                tv2 = (Tv2) convertView.getTag();
            }
            
            final ZxLib.PokeGame g = games[position];
            tv2.v1.setText(g.name);
            tv2.v2.setText(g.desc);
            
            return convertView;
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	try {
    		Intent intent = new Intent(PokeDb.this, PokeDetails.class);
    		intent.setAction("cz.syravio.rc.Marvin.GetPokeDetail");
    		// The game id is sent as the URI query, e.g. "/pokeDetail?17", which PokeDetails reads
    		// back with Integer.parseInt.
    		intent.setData(Uri.parse(String.format("/pokeDetail?%d", games[position].id)));
    		startActivityForResult(intent, 4242);
    	} catch (Exception ex) {
    		DebugInfo.err("Error showing Poke detail", ex);
    	}
    }

    @Override
	protected void onActivityResult(int request, int result, Intent data) {
		// A successful PokeDetails result is forwarded unchanged, so the caller of this activity
		// also learns that a POKE was applied.
		if ((request == 4242) && (result == RESULT_OK)) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit replaces games and the adapter, so the click handler always indexes the array
		// currently shown.
		games = ZxLib.findPokeGames(s.toString());
		PokeAdapter a = new PokeAdapter(this, games);
		lv.setAdapter(a);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}

/*
 * Lists the POKEs of one game and applies the chosen one after a yes/no confirmation. The game id
 * comes from the query part of the launching intent's data URI; an empty query closes the
 * activity. A list tap stores its position in lastPosition, and the dialog's callback uses that
 * position with the game id to call ZxLib.activatePoke. It then finishes with RESULT_OK, which
 * PokeDb forwards.
 */
package cz.syravio.rc.Marvin;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class PokeDetails extends ListActivity implements DialogInterface.OnClickListener {
	public ZxLib.PokeGame g;
	public TextView findGame;
	private ListView lv;
	int lastPosition;
	 
	/**
	 * Holds a row's two text views, looked up once when the row is inflated and then kept in the
	 * view's tag.
	 */
	class Tv3 {
        public TextView v1;
        public TextView v2;
        public Tv3(View parent) {
            v1 = (TextView)parent.findViewById(R.id.plistTxt1);
            v2 = (TextView)parent.findViewById(R.id.plistTxt2);
        }
    }
    
    /**
     * One row per entry in pokeNames. pokeDescs is read at the same position, so it needs at least
     * as many entries.
     */
    class PokeDetailAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        ZxLib.PokeGame game;
 
        public PokeDetailAdapter(Context context, ZxLib.PokeGame aGame) {
            mInflater = LayoutInflater.from(context);
            game = aGame;
        }
 
        public int getCount() {
            return game.pokeNames.length;
        }
 
        public Object getItem(int position) {
            return game.pokeNames[position];
        }
 
        public long getItemId(int position) {
            return position;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) {
            Tv3 tv3;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pokelistitem, null);
                tv3 = new Tv3(convertView);
                convertView.setTag(tv3);
            } else {
                tv3 = (Tv3) convertView.getTag();
            }
            
            tv3.v1.setText(game.pokeNames[position]);
            tv3.v2.setText(game.pokeDescs[position]);
            
            return convertView;
        }
    }	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	DebugInfo.ctx = this;
    		DebugInfo.crashHandler = new CrashHandler(this);
    		setContentView(R.layout.activity_poke_details);
    		TextView lbl = (TextView)findViewById(R.id.lblGameName);
    		lv = (ListView)this.findViewById(android.R.id.list);
    		final Uri data = getIntent().getData();
    		final String query = data.getQuery();
    		
    		if ((query==null) || (query.length() == 0)) {
    			finish();
    		} else {
	    		// The query must be a plain integer; a parse failure is caught below and reported
	    		// through DebugInfo.err.
	    		int i = Integer.parseInt(query);
	    		g = ZxLib.getPokeById(i);
	    		lbl.setText("POKEs for " + g.name);
	    		lv.setAdapter(new PokeDetailAdapter(this, g));
    		}

        } catch (Exception ex) {
        	DebugInfo.err("Error showing Poke detail", ex);
        }		
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The position is saved because the confirmation answer arrives later in onClick, which
    	// has no list position of its own.
    	lastPosition = position;
    	YesNoDialog.get(this, "Are you sure to activate " + g.pokeNames[position] + "?", "Yes", "No", true, this);
    }
    
	public void onClick(DialogInterface dialog, int which) {
		// YesNo callback
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Poke 
			ZxLib.activatePoke(g.id, lastPosition);
			Toast.makeText(this, "POKEd " + g.pokeNames[lastPosition], Toast.LENGTH_SHORT).show();
			// RESULT_OK with an empty intent tells PokeDb to close as well.
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}

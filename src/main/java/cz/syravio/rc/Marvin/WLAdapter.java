/*
 * Serves the entries of an AppList to a list view, one wlistitem row per entry, with the entry's
 * name in the row's first text view and its description in the second.
 */
package cz.syravio.rc.Marvin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows the games of a catalogue list, name over description, in wlistitem rows.
 */
class WLAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	AppList al;

	public WLAdapter(Context context, AppList aAl) {
		mInflater = LayoutInflater.from(context);
		al = aAl;
	}

	public int getCount() {
		return al.size();
	}

	public Object getItem(int position) {
		return al.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Tv2 tv2;
		// A recycled row already carries its Tv2 in its tag, so only a fresh row is inflated and
		// tagged.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.wlistitem, null);
			tv2 = new Tv2(convertView);
			convertView.setTag(tv2);
		} else {
			tv2 = (Tv2) convertView.getTag();
		}

		final App a = al.get(position);
		tv2.v1.setText(a.name);
		tv2.v2.setText(a.desc);

		return convertView;
	}
}

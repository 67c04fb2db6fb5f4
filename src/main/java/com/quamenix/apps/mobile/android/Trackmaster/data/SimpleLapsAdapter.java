/*
 * Shows each lap of a Session as a row with the lap name and the lap time, formatted with
 * FormatUtil's timer format. One row can be marked as disabled, which tints it and makes it
 * unclickable. The row count and items are read straight from the session. After setSession, or
 * after any change to the session, the caller must call fireDataSetChanged for the list to
 * refresh.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.Date;

public class SimpleLapsAdapter extends BaseAdapter {
	private boolean selectable = true;
	private int disabledLapIndex = -1;
	private LayoutInflater inflater;
	private Session session;
	
	public SimpleLapsAdapter(Context context, Session session) {
		this.session = session;
		inflater = LayoutInflater.from(context);
    }

	@Override
	public int getCount() {
		return session.size();
	}
	
	public void setSession(Session session){
		this.session = session;
	}
	
	public void fireDataSetChanged() {
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return session.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ILap lap = (ILap) getItem(position);
 
        //Create a new View for each item referenced by the Adapter
		convertView = inflater.inflate(R.layout.simple_laps_row, null);
		
		// Tint the disabled lap's row
		if(disabledLapIndex >= 0 && position == disabledLapIndex) {
			// The filter multiplies red and blue by 0x33/0xFF, about 20%, and keeps green, which
			// tints the row green. Every call inflates a fresh row, so only the disabled position
			// receives the filter.
			Drawable tileBg = convertView.getBackground();
			tileBg.setColorFilter(new LightingColorFilter(0xFF33FF33, 0x000000));
		}
		
		TextView lapNoView = (TextView) convertView.findViewById(R.id.lap_no);
		TextView lapTimeView = (TextView) convertView.findViewById(R.id.lap_time);
		lapNoView.setText(lap.getLapName());
		// getLapTime is wrapped in a Date so that the shared timer format can render it.
		lapTimeView.setText(FormatUtil.getTimerFormat().format(new Date(lap.getLapTime())));
		
		return convertView;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
	    return false;
	}

	@Override
	public boolean isEnabled(int position) {
	    // The disabled position is never clickable, and every other row follows selectable. With
	    // the default of -1 no position matches. areAllItemsEnabled returns false, which makes the
	    // list ask this method row by row.
	    return position == disabledLapIndex ? false : selectable;
	}

	public int getDisabledLapIndex() {
		return disabledLapIndex;
	}

	public void setDisabledLapIndex(int disabledLapIndex) {
		this.disabledLapIndex = disabledLapIndex;
	}
}

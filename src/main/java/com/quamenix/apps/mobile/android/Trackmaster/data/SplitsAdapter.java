/*
 * Shows the splits of a session's current lap as list rows, each with its name, converted speed
 * and distance, split time and elapsed time. The splits are copied out of the lap in the
 * constructor and again in requery, which also makes the list redraw. A selectable flag decides
 * whether the list treats rows as enabled.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.ArrayList;
import java.util.Date;

public class SplitsAdapter extends BaseAdapter {
     
    /**
     * A copy of the lap's splits as of the last load; later changes to the lap are seen only after
     * requery.
     */
    private ArrayList<Split> splits = new ArrayList<Split>();
    private LayoutInflater inflater;
    private Session session;
    private Context context;
    private boolean selectable = true;

    public SplitsAdapter(Context context, Session session) {
		this.session = session;
    	this.context = context;
        inflater = LayoutInflater.from(context);
        splits.addAll(session.getCurrentLap().getSplits());
    }
    
    public void requery() {
    	splits.clear();
    	splits.addAll(session.getCurrentLap().getSplits());
    	this.notifyDataSetChanged();
    }
 
    @Override
    public int getCount() {
        return splits.size();
    }
 
    @Override
    public Object getItem(int position) {
        return splits.get(position);
    }
 
    /**
     * Row ids are just positions, so they do not follow a split across a requery.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
     
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Split split = splits.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.splits_row, null);
        }
        TextView splitNoView = (TextView) convertView.findViewById(R.id.split_no);
        splitNoView.setText(split.getName());
        TextView speedView = (TextView) convertView.findViewById(R.id.speed);
        // Speed and distance are passed through the conversion helpers with the context before
        // formatting, speed with its own format and distance with two decimals.
        float speed = ConversionUtil.convertToSpeed(context, split.getSpeed());
        speedView.setText(FormatUtil.getSpeedFormat().format(speed));
        TextView distanceView = (TextView) convertView.findViewById(R.id.distance);
        float distance = ConversionUtil.convertToDistanceLarge(context, split.getDistance());
        distanceView.setText(FormatUtil.getTwoDecimalFormat().format(distance));
        TextView splitTimeView = (TextView) convertView.findViewById(R.id.split_time);
        // Both times are wrapped in Date, which reads them as milliseconds, and printed with the
        // timer format.
        splitTimeView.setText(FormatUtil.getTimerFormat().format(new Date(split.getSplitTime())));
        TextView elapsedTimeView = (TextView) convertView.findViewById(R.id.elapsed_time);
        elapsedTimeView.setText(FormatUtil.getTimerFormat().format(new Date(split.getElapsedTime())));       
        return convertView;
    }

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	/**
	 * This and isEnabled return the same flag for every row, so rows are either all enabled or all
	 * disabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
	    return selectable;
	}

	@Override
	public boolean isEnabled(int position) {
	    return selectable;
	}
}

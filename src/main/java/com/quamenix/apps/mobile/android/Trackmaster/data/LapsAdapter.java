/*
 * Shows a Session's laps as list rows, optionally followed by a best theoretical lap and a best
 * rolling lap, all read through ILap. Each extra that has been set adds one row, and getItem maps
 * the positions past the session's laps onto them. Rows for the best lap and for the extras get a
 * green tint, and extras are never enabled.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.Date;

public class LapsAdapter extends BaseAdapter {
    private Session session;
    private LayoutInflater inflater;
    private Context context;
    private boolean selectable = true;
    private BestRollingLap bestRollingLap = null;
    private BestTheoreticalLap bestTheoreticalLap = null;
    /**
     * Position of the lap to highlight; -1 highlights none.
     */
    private int bestLap = -1;

    public LapsAdapter(Context context, Session session) {
        this.session = session;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setBestLap(int bestLap) {
        this.bestLap = bestLap;
    }

    @Override
    public int getCount() { 
        if (bestRollingLap != null && bestTheoreticalLap != null) {
            return session.size() + 2;
        }   
        else if ((bestRollingLap == null && bestTheoreticalLap == null)) {
            return session.size();
        }
        else {
            return session.size() + 1;
        } 
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void fireDataSetChanged() {
        notifyDataSetChanged();
    }

    /**
     * The theoretical lap comes before the rolling lap. With only one extra set, it takes position
     * session.size().
     */
    public Object getItem(int position) {
        if (bestTheoreticalLap != null && position == session.size()) {
            return bestTheoreticalLap;
        }
        else if (bestRollingLap != null && position == session.size()) {
            return bestRollingLap;
        }
        else if (bestRollingLap != null && position == (session.size() + 1)) {
            return bestRollingLap;
        }
        else {
            return session.get(position);
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ILap lap = (ILap)this.getItem(position);
        // Inflates a new row on every call and ignores the recycled view passed in.
        view = inflater.inflate(R.layout.laps_row, null);

        if ((this.bestLap >= 0 && this.bestLap == position) || lap instanceof BestRollingLap
                || lap instanceof BestTheoreticalLap) {
            // Multiplies the background's red and blue channels by 0x33/0xFF and keeps green,
            // adding nothing, which leaves a green tint.
            LightingColorFilter colorFilter = new LightingColorFilter(0xFF33FF33, 0);

            view.getBackground().setColorFilter(colorFilter);
        }

        TextView lapNoView = (TextView)view.findViewById(R.id.lap_no);
        TextView topSpeedView = (TextView)view.findViewById(R.id.top_speed);
        TextView avgSpeedView = (TextView)view.findViewById(R.id.avg_speed);
        TextView distanceView = (TextView)view.findViewById(R.id.distance);
        TextView lapTimeView = (TextView)view.findViewById(R.id.lap_time);

        lapNoView.setText(lap.getLapName());

        // Raw speeds and the distance go through ConversionUtil with the context before they are
        // formatted.
        float topSpeed = ConversionUtil.convertToSpeed(context, lap.getTopSpeed());
        topSpeedView.setText(FormatUtil.getSpeedFormat().format(topSpeed));

        float avgSpeed = ConversionUtil.convertToSpeed(context, lap.getAverageSpeed());
        avgSpeedView.setText(FormatUtil.getSpeedFormat().format(avgSpeed));

        float distance = ConversionUtil.convertToDistanceLarge(context, lap.getDistance());
        distanceView.setText(FormatUtil.getTwoDecimalFormat().format(distance));

        // Date treats the lap time as milliseconds; it is used here only to format the value as a
        // timer.
        lapTimeView.setText(FormatUtil.getTimerFormat().format(new Date(lap.getLapTime())));

        return view;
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
        // Rows at or past session.size() are the extras and are always disabled, which is why
        // areAllItemsEnabled returns false. Lap rows follow selectable.
        if (position >= session.size()) {
            return false;
        }

        return selectable;
    }

    public void setBestRollingLap(BestRollingLap bestRollingLap) {
        this.bestRollingLap = bestRollingLap;
    }

    public void setBestTheoreticalLap(BestTheoreticalLap bestTheoreticalLap) {
        this.bestTheoreticalLap = bestTheoreticalLap;
    }
}

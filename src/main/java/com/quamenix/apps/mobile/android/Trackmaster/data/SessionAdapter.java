/*
 * Lists every session, loaded shallowly from the database, as rows with a name, the session's size
 * and a delete icon, with an optional leading "start new session" row. With that option on, every
 * position shifts by one: position 0 is the text row with id -1, and position p maps to session
 * p-1. Delete-icon clicks are forwarded to the listener set through setOnClickListener, with the
 * row position as the view tag. requery reloads the list and refreshes the view.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SessionAdapter extends BaseAdapter implements View.OnClickListener  {
    /**
     * Refilled in place by retrieveSessions and never reassigned.
     */
    private ArrayList<Session> sessions = new ArrayList<Session>();
    private LayoutInflater inflater;
    private boolean showLaps = true;
    private boolean newSessionOption = false;
    private String newSessionString;
    private boolean canDelete = true;
    private Typeface typeface;
    private View.OnClickListener onClickListener;

    /**
     * Queries sessions at once, so the database must be open when the adapter is built.
     */
    public SessionAdapter(Context context, SQLiteDatabase db) {
        retrieveSessions(db);
        inflater = LayoutInflater.from(context);
        newSessionString = context.getResources().getString(R.string.logger_start_new_session);
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public boolean isShowLaps() {
        return showLaps;
    }

    public void setShowLaps(boolean showLaps) {
        this.showLaps = showLaps;
    }

    public boolean isNewSessionOption() {
        return newSessionOption;
    }

    public void setNewSessionOption(boolean newSessionOption) {
        this.newSessionOption = newSessionOption;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void requery(SQLiteDatabase db) {
        retrieveSessions(db);
        notifyDataSetChanged();
    }

    private void retrieveSessions(SQLiteDatabase db) {
        sessions.clear();
        sessions.addAll(Session.getAllSessionsShallow(db));
    }

    /**
     * Removes each session from the database but leaves the in-memory list and the rows unchanged
     * until requery runs.
     */
    public void deleteAllSessions(SQLiteDatabase db) {
        Iterator<Session> iter = sessions.iterator();
        while (iter.hasNext()) {
            Session session = iter.next();
            session.delete(db);
        }
    }

    @Override
    public int getCount() {
        if (newSessionOption) {
            return sessions.size() + 1;
        }
        else {
            return sessions.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (newSessionOption && position == 0) {
            return newSessionString;
        }
        else if (newSessionOption && sessions.size() > 0){
            return sessions.get(position - 1);
        }
        else if (sessions.size() > 0){
            return sessions.get(position);
        }

        // Reached only when there are no sessions and the position is not the new-session row.
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (newSessionOption && position == 0) {
            // -1 marks both the new-session row and the empty case.
            return -1;
        }
        else if (newSessionOption && sessions.size() > 0){
            return sessions.get(position - 1).getId();
        }
        else if (sessions.size() > 0){
            return sessions.get(position).getId();
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.session_mgt_row, null);
        }
        else {
            v = convertView;
        }
        TextView sessionView = (TextView)v.findViewById(R.id.session_name);
        TextView sessionLapsView = (TextView)v.findViewById(R.id.session_laps);

        if (typeface != null) {
            sessionView.setTypeface(typeface);
            sessionLapsView.setTypeface(typeface);
        }

        ImageView deleteView = (ImageView)v.findViewById(R.id.session_delete);
        if (canDelete) {
            // The tag is the adapter position, including the new-session offset, so a listener
            // must subtract one when that option is on. The new-session row also gets the icon,
            // with tag 0, when deletion is on.
            deleteView.setTag(position);
            deleteView.setOnClickListener(this);
        }
        else {
            deleteView.setVisibility(View.GONE);
        }

        // Visibility is set both ways because rows are recycled, and a row last used for the
        // new-session line had its count hidden.
        if (!showLaps) {
            sessionLapsView.setVisibility(View.GONE);
        }
        else {
            sessionLapsView.setVisibility(View.VISIBLE);
        }

        if (newSessionOption && position == 0) {
            sessionView.setText(newSessionString);
            sessionLapsView.setVisibility(View.GONE);
        }
        else {
            if (newSessionOption) {
                sessionView.setText(sessions.get(position - 1).getName());
                sessionLapsView.setText(Integer.toString(sessions.get(position - 1).size()));
            }
            else {
                sessionView.setText(sessions.get(position).getName());
                sessionLapsView.setText(Integer.toString(sessions.get(position).size()));
            }
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // Forwards the click only when a listener has been set; otherwise the click is ignored.
        if (onClickListener != null) {
            onClickListener.onClick(v);
        }
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}

/*
 * Backs a list view with one row per setup, loaded from the database by Setup.getAllSetupsShallow
 * and held in an in-memory list that answers getCount, getItem and getItemId. Each row shows the
 * setup's name, a select image drawn checked or empty from the setup's selected flag, and a delete
 * image. Both images carry their row position as a tag and send clicks to this adapter's onClick,
 * which forwards them by view id to the listener the caller registered, so that listener can read
 * the tag to find the row. After changing the database, call requery so the list and the view are
 * rebuilt.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SetupAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater inflater;
    /**
     * The only data source for the list view; it is filled in the constructor and refilled by
     * requery.
     */
    private ArrayList<Setup> setups = new ArrayList<Setup>();
    
    private View.OnClickListener onDeleteListener;
    
    private View.OnClickListener onSelectListener;

    public SetupAdapter(Context context, SQLiteDatabase db) {
        super();
        setups.addAll(Setup.getAllSetupsShallow(db));
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Removes each setup's database rows but leaves the in-memory list as it is, so call requery
     * afterwards or the view keeps showing the deleted setups.
     */
    public void deleteAllSetups(SQLiteDatabase db) {
    	Iterator<Setup> iter = setups.iterator();
    	while(iter.hasNext()) {
        	Setup setup = iter.next();
        	setup.delete(db);
        }
    }
    
    /**
     * Clear the existing list of setups and re-query them from 
     * the database. Notify the change to the observers
     * and re-display the UI list.
     */
    public void requery(SQLiteDatabase db) {
        setups.clear();
        setups.addAll(Setup.getAllSetupsShallow(db));
        notifyDataSetChanged();
    }

    public int getCount() {
        return setups.size();
    }

    public Object getItem(int i) {
        // On an empty list this returns null instead of throwing; on a non-empty list, an index
        // out of range still throws.
        return setups.size() > 0 ? setups.get(i) : null;
    }

    public long getItemId(int i) {
        // Returns -1 when the list is empty, matching the null that getItem gives.
        return setups.size() > 0 ? setups.get(i).getId() : -1L;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

    	Setup setup = (Setup)this.getItem(position);
    	
        // Recycled rows may still show another setup, so the name, image state, tag and listeners
        // below are all set again on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.setup_mgt_row, null);
        }
        
        TextView textView = (TextView)convertView.findViewById(R.id.setup_mgt_name);
        textView.setText(setup.getName());
         
        ImageView selectedView = (ImageView)convertView.findViewById(R.id.setup_mgt_selected);
        // The position in the tag lets the select listener tell which row was tapped, because both
        // images send their clicks to this one adapter.
        selectedView.setTag(position);
        if (setup.isSelected()) {
        	// The image's drawable picks its picture from this state set, checked for the selected
        	// setup and empty for the others.
        	selectedView.setImageState(new int[] { android.R.attr.state_checked }, true);
        } 
        else {
        	selectedView.setImageState(new int[] { android.R.attr.state_empty }, true);
        }
        selectedView.setOnClickListener(this);
        
        // Set the position of the delete view in the tag 
        // so we can identify the list item
        ImageView deleteView = (ImageView)convertView.findViewById(R.id.setup_mgt_delete);
        deleteView.setTag(position);
        deleteView.setOnClickListener(this);
        
        return convertView;
    }

	/**
	 * Chooses the listener by the clicked view's id, so a click is dropped when the matching
	 * listener has not been set.
	 */
	public void onClick(View view) {

		// Handle delete clicks
		if (onDeleteListener != null && view.getId() == R.id.setup_mgt_delete) {
			onDeleteListener.onClick(view);
		}

		// Handle select clicks
		else if (onSelectListener != null && view.getId() == R.id.setup_mgt_selected) {
			onSelectListener.onClick(view);
		}
	}

	public View.OnClickListener getOnDeleteListener() {
		return onDeleteListener;
	}

	public void setOnDeleteListener(View.OnClickListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}

	public View.OnClickListener getOnSelectListener() {
		return onSelectListener;
	}

	public void setOnSelectListener(View.OnClickListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}
}

/*
 * Feeds a list view with split marker sets loaded from the database, one row per set showing its
 * name, a selection image and a delete image. The adapter keeps its own copy of the sets, filled
 * in the constructor and replaced by requery, which then tells the list to redraw. Clicks on
 * either image come back to this adapter, which passes them on to the delete or select listener
 * set by the owner. Each image carries its row position as a tag, so that listener can find the
 * set through getItem.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SplitMarkerSetAdapter extends BaseAdapter implements OnClickListener {
	
	/**
	 * Holds the adapter's own copy of the sets; it changes only through the constructor and
	 * requery, not when the database changes.
	 */
	private ArrayList<SplitMarkerSet> splitMarkerSets = new ArrayList<SplitMarkerSet>();
	private OnClickListener onDeleteListener;
	private OnClickListener onSelectListener;
	private LayoutInflater inflater;

	public SplitMarkerSetAdapter(Context context, SQLiteDatabase db) {
		splitMarkerSets.addAll(SplitMarkerSet.getAllMarkerSets(db));
		inflater = LayoutInflater.from(context);		
	}

	/**
	 * Deletes every set currently held from the database but leaves this list as it is, so requery
	 * is needed afterwards for the rows to disappear.
	 */
	public void deleteAllMarkerSets(SQLiteDatabase db) {
		Iterator<SplitMarkerSet> iter = splitMarkerSets.iterator();
		while (iter.hasNext()) {
			SplitMarkerSet splitMarkerSet = iter.next();
			splitMarkerSet.delete(db);
		}
	}
	
	public void requery(SQLiteDatabase db) {
		splitMarkerSets.clear();
		splitMarkerSets.addAll(SplitMarkerSet.getAllMarkerSets(db));
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return splitMarkerSets.size();
	}

	/**
	 * Returns null instead of indexing when there are no sets, and getItemId gives -1 in the same
	 * case.
	 */
	@Override
	public Object getItem(int index) {
		return splitMarkerSets.size() > 0 ? splitMarkerSets.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return splitMarkerSets.size() > 0 ? splitMarkerSets.get(index).getId() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SplitMarkerSet splitMarkerSet = (SplitMarkerSet) getItem(position);
		// Rows are recycled, so the text, image state, tag and listener are set again on every
		// call; otherwise a reused row would show or report an earlier position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.split_marker_mgt_row, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.split_marker_mgt_name);
		textView.setText(splitMarkerSet.getName());
		ImageView selectedView = (ImageView) convertView.findViewById(R.id.split_marker_mgt_selected);
		selectedView.setTag(Integer.valueOf(position));
		if (splitMarkerSet.isSelected()) {
			selectedView.setImageState(new int[] {android.R.attr.state_checked}, true);
		} else {
			selectedView.setImageState(new int[] {android.R.attr.state_empty}, true);
		}
		selectedView.setOnClickListener(this);
		ImageView deleteView = (ImageView) convertView.findViewById(R.id.split_marker_mgt_delete);
		deleteView.setTag(Integer.valueOf(position));
		deleteView.setOnClickListener(this);
		return convertView;
	}
	
	/**
	 * A click on the delete image with no delete listener set falls through to the select check,
	 * which does not match its id, so the click is dropped.
	 */
	@Override
	public void onClick(View view) {
		if (onDeleteListener != null && view.getId() == R.id.split_marker_mgt_delete) {
				onDeleteListener.onClick(view); 
		} else if (onSelectListener != null && view.getId() == R.id.split_marker_mgt_selected) {
			onSelectListener.onClick(view);
		} 
	}

	public OnClickListener getOnDeleteListener() {
		return onDeleteListener;
	}

	public void setOnDeleteListener(OnClickListener onDeleteListener) {
		this.onDeleteListener = onDeleteListener;
	}

	public OnClickListener getOnSelectListener() {
		return onSelectListener;
	}

	public void setOnSelectListener(OnClickListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

}

/*
 * Shows a list of strings, one label per row, with each position as its id; rows are inflated once
 * and reused by setting the label again.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.List;

/**
 * Lists plain strings, one row each.
 */
public class BasicListAdapter extends BaseAdapter {

	private List<String> items;
	private LayoutInflater inflater;

	public BasicListAdapter(Context context, List<String> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position serves as the id, so duplicate strings still get separate ids.
		return index;
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		if (view == null) {
			view = inflater.inflate(R.layout.basic_list_row, null);
		}
		// A reused row keeps its old label until this call overwrites it.
		TextView label = (TextView) view.findViewById(R.id.list_item_label);
		label.setText(items.get(position));
		return view;
	}
}

/*
 * Adapts a list of geocoder addresses to list rows. Each row has four fixed text lines, which
 * getView fills from the address's lines and hides when they are unused.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.List;

/**
 * Lists geocoder results, one row per address with up to four of its address lines.
 */
public class AddressAdapter extends BaseAdapter {

	private static final int[] LINE_IDS = {R.id.address_row_line0, R.id.address_row_line1,
			R.id.address_row_line2, R.id.address_row_line3};

	private List<Address> addresses;
	private LayoutInflater inflater;

	public AddressAdapter(Context context, List<Address> addresses) {
		this.addresses = addresses;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int index) {
		return addresses.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids stay stable only while the list is unchanged.
		return index;
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		// Rows are inflated once and then reused, so every line's text and visibility are reset on
		// each call.
		if (view == null) {
			view = inflater.inflate(R.layout.address_search_list_row, null);
		}
		Address address = addresses.get(position);
		for (int i = 0; i < LINE_IDS.length; i++) {
			TextView line = (TextView) view.findViewById(LINE_IDS[i]);
			String text = i <= address.getMaxAddressLineIndex() ? address.getAddressLine(i) : null;
			line.setText(text);
			line.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
		return view;
	}
}

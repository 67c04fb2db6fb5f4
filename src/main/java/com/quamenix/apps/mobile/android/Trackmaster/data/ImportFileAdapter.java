/*
 * Backs an adapter view with the files ImportFileSearch.listFiles returns for the given mode, one
 * row per file showing its name. The list is fetched at construction and again on refresh, which
 * then tells the view to redraw.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.io.File;
import java.util.ArrayList;

public class ImportFileAdapter extends BaseAdapter {

	private int mode;
	private ArrayList<File> files;
	private LayoutInflater inflater;
	private Typeface typeface;
	
	public ImportFileAdapter(Context context, int mode) {
		this.mode = mode;
		files = ImportFileSearch.listFiles(mode);		
		inflater = LayoutInflater.from(context);
	}

	public void refresh() {
		files = ImportFileSearch.listFiles(mode);
		
		super.notifyDataSetChanged();
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}
	
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns null for an empty list; otherwise an out-of-range index throws from
		// ArrayList.get.
		if (files.size() > 0) {
			return files.get(index);
		}
		return null;
	}

	@Override
	public long getItemId(int index) {
		// The position serves as the id, so ids change when refresh reorders the files.
		return index;
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		// Reuses a recycled row when one is given and inflates a new row only otherwise.
		if (view == null) {
			view = inflater.inflate(R.layout.kmz_file_list_row, null);
		}
		TextView nameView = (TextView)view.findViewById(R.id.kmz_file_list_name);
		// Without a typeface, the row keeps the font from its layout.
		if (typeface != null) {
			nameView.setTypeface(typeface);
		}
		File file = files.get(position);		
        nameView.setText(file.getName());
        return view;	
    }
}

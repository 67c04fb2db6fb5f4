/*
 * Feeds a list view with the vehicles from the database, one row per vehicle showing its name, a
 * selection image and a delete image. The vehicles are copied into the adapter in the constructor
 * and reloaded by requery, which then makes the list redraw. Clicks on either image are routed
 * here and handed to the delete or select listener set by the owner. Each image is tagged with its
 * row position, so that listener can fetch the vehicle with getItem.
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
import java.util.List;

public class VehicleAdapter extends BaseAdapter implements OnClickListener {
	
	private ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
	private OnClickListener onDeleteListener;
	private OnClickListener onSelectListener;
	private LayoutInflater inflater;

	public VehicleAdapter(Context context, SQLiteDatabase db) {
		List<Vehicle> vehicles = Vehicle.getAllVehicles(db);
		if (vehicles.size() > 0) {
			this.vehicles.addAll(vehicles);
		}
		inflater = LayoutInflater.from(context);		
	}

	/**
	 * Removes each held vehicle from the database, unlinking its sessions, but leaves this list
	 * untouched; call requery to update the rows.
	 */
	public void deleteAllVehicles(SQLiteDatabase db) {
		Iterator<Vehicle> iter = vehicles.iterator();
		while (iter.hasNext()) {
			Vehicle vehicle = iter.next();
			vehicle.delete(db);
		}
	}
	
	public void requery(SQLiteDatabase db) {
		vehicles.clear();
		vehicles.addAll(Vehicle.getAllVehicles(db));
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return vehicles.size();
	}

	/**
	 * When the list is empty this returns null, and getItemId returns -1.
	 */
	@Override
	public Object getItem(int index) {
		return vehicles.size() > 0 ? vehicles.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return vehicles.size() > 0 ? vehicles.get(index).getId() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Vehicle vehicle = (Vehicle) getItem(position);
		// A recycled row is reused as it is, so every view in it is refilled and re-tagged below
		// to match this position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.vehicle_mgt_row, null);
		}
		TextView textView = (TextView) convertView.findViewById(R.id.vehicle_mgt_name);
		textView.setText(vehicle.getVehicle());
		ImageView selectedView = (ImageView) convertView.findViewById(R.id.vehicle_mgt_selected);
		selectedView.setTag(Integer.valueOf(position));
		if (vehicle.isSelected()) {
			selectedView.setImageState(new int[] {android.R.attr.state_checked}, true);
		} else {
			selectedView.setImageState(new int[] {android.R.attr.state_empty}, true);
		}
		selectedView.setOnClickListener(this);
		ImageView deleteView = (ImageView) convertView.findViewById(R.id.vehicle_mgt_delete);
		deleteView.setTag(Integer.valueOf(position));
		deleteView.setOnClickListener(this);
		return convertView;
	}
	
	/**
	 * Clicks are told apart by view id; a click whose matching listener is null is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (onDeleteListener != null && view.getId() == R.id.vehicle_mgt_delete) {
				onDeleteListener.onClick(view); 
		} else if (onSelectListener != null && view.getId() == R.id.vehicle_mgt_selected) {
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

/*
 * Asks the user to pick one entry from a spinner under a label, with OK and Cancel buttons. The
 * caller supplies the adapter and the starting position. Listeners are registered through the
 * setters before a button is pressed, and the chosen position is read with
 * getSelectedItemPosition.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public class OkCancelSpinnerDialog extends Dialog implements android.view.View.OnClickListener { 

	private View.OnClickListener okListener, cancelListener;	
	private Button okButton;
	private Button cancelButton;
	private Spinner spinnerView;
	
	public OkCancelSpinnerDialog(Context context, int titleId, int labelId, ArrayAdapter adapter, int selection) { 
		super(context);
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.ok_cancel_spinner_dialog);
		setTitle(titleId);
		TextView textLabel = (TextView) findViewById(R.id.dialog_spinner_label);
		textLabel.setText(labelId);
		
		spinnerView = (Spinner) findViewById(R.id.dialog_spinner_edit);		
		okButton = (Button) findViewById(R.id.dialog_ok_button);
		cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
		
		// This changes the caller's adapter, so any other spinner sharing it gets the same
		// drop-down row layout.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spinnerView.setAdapter(adapter);
		// The selection is an index into the adapter's items, so it is applied only after
		// setAdapter, since the spinner has no items before that.
		spinnerView.setSelection(selection);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
				
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
	}
	
	public View.OnClickListener getOkListener() {
		return this.okListener;
	}
	
	public void setOkListener(View.OnClickListener listener) {
		this.okListener = listener;
	}
	
	public View.OnClickListener getCancelListener() {
		return this.cancelListener;
	}
	
	public void setCancelListener(View.OnClickListener listener) {
		this.cancelListener = listener;
	}
	
	/**
	 * Closes first in every case, and a press does nothing more when its listener was never set.
	 */
	public void onClick(View v) {
		dismiss();
		if (v == okButton && okListener != null) {
			okListener.onClick(v);
		} else if (v == cancelButton && cancelListener != null) {
			cancelListener.onClick(v);
		}
		
	}
	
	public int getSelectedItemPosition() {
		return spinnerView.getSelectedItemPosition();
	}
	
}

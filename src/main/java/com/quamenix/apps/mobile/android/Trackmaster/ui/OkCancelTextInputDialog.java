/*
 * Asks for free text under a label, with OK and Cancel buttons. Listeners are attached through the
 * setters after construction. The dialog closes on either press before dispatching, and the
 * entered text is read with getTextInput.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public class OkCancelTextInputDialog extends Dialog implements android.view.View.OnClickListener { 

	private View.OnClickListener okListener, cancelListener;	
	private EditText textInput;
	private Button okButton;
	private Button cancelButton;
	
	public OkCancelTextInputDialog(Context context, int titleId, int labelId) { 
		super(context);
	    // The platform requires window features to be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.ok_cancel_text_input_dialog);
		setTitle(titleId);
		TextView textLabel = (TextView) findViewById(R.id.dialog_textfield_label);
		textLabel.setText(labelId);
		
		textInput = (EditText) findViewById(R.id.dialog_textfield_edit);		
		okButton = (Button) findViewById(R.id.dialog_ok_button);
		cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
		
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
	 * Dismisses before dispatching, so a listener sees the dialog already closed; with a null
	 * listener the press only closes it.
	 */
	public void onClick(View v) {
		dismiss();
		if (v == okButton && okListener != null) {
			okListener.onClick(v);
		} else if (v == cancelButton && cancelListener != null) {
			cancelListener.onClick(v);
		}
		
	}
	
	/**
	 * Returns the field's current contents as a String, which is empty when nothing was typed.
	 */
	public String getTextInput() {
		return textInput.getText().toString();
	}
	
}

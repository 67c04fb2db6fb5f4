/*
 * Modal dialog with a label, a spinner, a text field, and OK and Cancel buttons. The caller
 * supplies the spinner adapter and initial selection, optionally sets initial text and listeners,
 * and after a press reads the choice through getSelectedItemPosition and getTextInput. Either
 * button dismisses the dialog before its listener runs.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public class OkCancelSpinnerTextInputDialog extends Dialog implements android.view.View.OnClickListener {

	private Spinner spinnerView;
	private EditText textInput;
	private Button okButton;
	private Button cancelButton;
	private android.view.View.OnClickListener okListener;
	private android.view.View.OnClickListener cancelListener;
	
	/**
	 * requestWindowFeature has to come before setContentView, as Android rejects feature requests
	 * once content is set; the icon drawable is applied last, once the layout exists. The caller's
	 * adapter has its drop-down layout changed in place.
	 */
	public OkCancelSpinnerTextInputDialog(Context context, int titleResId, int messageResId, ArrayAdapter spinnerArray, int selectedItemPosition) {
		super(context);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.ok_cancel_spinner_text_input_dialog);
		setTitle(titleResId);
		TextView tv = (TextView) findViewById(R.id.dialog_spinner_label);
		tv.setText(messageResId);
		spinnerView = (Spinner) findViewById(R.id.dialog_spinner_edit);
		textInput = (EditText) findViewById(R.id.dialog_textfield_edit);
		okButton = (Button) findViewById(R.id.dialog_ok_button);
		cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
		spinnerArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerView.setAdapter(spinnerArray);
		spinnerView.setSelection(selectedItemPosition);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
	}

	public String getTextInput() {
		return textInput.getText().toString();
	}
	
	public void setTextInput(String textInput) {
		this.textInput.setText(textInput);
	}

	public android.view.View.OnClickListener getOkListener() {
		return okListener;
	}

	public void setOkListener(android.view.View.OnClickListener okListener) {
		this.okListener = okListener;
	}

	public android.view.View.OnClickListener getCancelListener() {
		return cancelListener;
	}

	public void setCancelListener(android.view.View.OnClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	@Override
	public void onClick(View v) {
		// Dismissing first means a null listener still closes the dialog. The views keep their
		// values, so a listener can still read the text and selection.
		this.dismiss();
		if (v == okButton && okListener != null) {
			okListener.onClick(v);
		}
		else if (v == cancelButton && cancelListener != null) {
			cancelListener.onClick(v);
		}
	}
	
	public int getSelectedItemPosition() {
		return spinnerView.getSelectedItemPosition();
	}
}

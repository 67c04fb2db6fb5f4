/*
 * Shows an information message with a single OK button and the platform's info icon. The two
 * constructors differ only in taking the message as a string resource id or as ready text. Both
 * wire the button to this dialog, which closes and then calls the optional OK listener.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public class OkInfoDialog extends Dialog implements android.view.View.OnClickListener { 

	private View.OnClickListener okListener;	
	private Button okButton;
	
	public OkInfoDialog(Context context, int titleId, int messageId, View.OnClickListener okListener) { 
		super(context);
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.ok_dialog);
		setTitle(titleId);
		TextView confirmText = (TextView) findViewById(R.id.dialog_text);
		confirmText.setText(messageId);
		
		okButton = (Button) findViewById(R.id.dialog_ok_button);		
		okButton.setOnClickListener(this);
		this.okListener = okListener;	
		
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
	} 
	
	/**
	 * Use this form for text built at run time, such as a formatted message, which has no resource
	 * id.
	 */
	public OkInfoDialog(Context context, int titleId, String message, View.OnClickListener okListener) { 
		super(context);
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.ok_dialog);
		setTitle(titleId);
		TextView confirmText = (TextView) findViewById(R.id.dialog_text);
		confirmText.setText(message);
		
		okButton = (Button) findViewById(R.id.dialog_ok_button);		
		okButton.setOnClickListener(this);
		this.okListener = okListener;	
		
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
	} 
	
	/**
	 * With a null listener the press only closes the dialog.
	 */
	public void onClick(View v) {
		dismiss();
		if (v == okButton && okListener != null) {
			okListener.onClick(v);
		}
		
	}
	
}

/*
 * Shows a titled message with OK and Cancel buttons in a custom layout, with the app's alert icon
 * on the left. The dialog itself listens to both buttons, closes on either press, then passes the
 * click to the matching listener given to the constructor.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public class OkCancelAlertDialog extends Dialog implements android.view.View.OnClickListener { 

	private View.OnClickListener okListener, cancelListener;	
	private Button okButton;
	private Button cancelButton;
	
	public OkCancelAlertDialog(Context context, int titleId, int messageId, View.OnClickListener okListener, View.OnClickListener cancelListener) { 
		super(context);
	    // Window features must be requested before the content view is set, or the platform
	    // throws.
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.ok_cancel_dialog);
		setTitle(titleId);
		TextView confirmText = (TextView) findViewById(R.id.dialog_text);
		confirmText.setText(messageId);
		
		okButton = (Button) findViewById(R.id.dialog_ok_button);
		cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
		
		okButton.setOnClickListener(this);
		this.okListener = okListener;
		cancelButton.setOnClickListener(this);
		this.cancelListener = cancelListener;
		
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
	} 
	
	/**
	 * Either listener may be null, and that button then only closes the dialog.
	 */
	public void onClick(View v) {
		dismiss();
		if (v == okButton && okListener != null) {
			okListener.onClick(v);
		} else if (v == cancelButton && cancelListener != null) {
			cancelListener.onClick(v);
		}
		
	}
	
}

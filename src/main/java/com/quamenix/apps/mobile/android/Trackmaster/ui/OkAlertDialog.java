/*
 * Shows a titled message dialog with a single OK button. Pressing it closes the dialog and then
 * calls an optional listener. The message can come from a string resource or from a runtime
 * string. Each constructor builds the same layout on its own.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

/**
 * Simple Ok Dialog
 * 
 */
public class OkAlertDialog extends Dialog implements android.view.View.OnClickListener {

    private Button okButton;
    private View.OnClickListener okListener;

    /**
     * With no listener, pressing OK only closes the dialog.
     */
    public OkAlertDialog(Context context, int title, int message) {
        super(context);
        // A window feature must be requested before setContentView installs the layout.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.ok_dialog);
        setTitle(title);
        TextView confirmText = (TextView) findViewById(R.id.dialog_text);
        confirmText.setText(message);
        okButton = (Button) findViewById(R.id.dialog_ok_button);
        okButton.setOnClickListener(this);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
    }

    /**
     * Same as the two-argument form, but it also stores a listener to call after the dialog
     * closes. A null listener behaves like the constructor without one.
     */
    public OkAlertDialog(Context context, int title, int message, View.OnClickListener okListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.ok_dialog);
        setTitle(title);
        TextView confirmText = (TextView) findViewById(R.id.dialog_text);
        confirmText.setText(message);
        okButton = (Button) findViewById(R.id.dialog_ok_button);
        okButton.setOnClickListener(this);
        this.okListener = okListener;
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
    }

    /**
     * Takes the message as a string instead of a resource id, for text built at run time.
     */
    public OkAlertDialog(Context context, int title, String message, View.OnClickListener okListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.ok_dialog);
        setTitle(title);
        TextView confirmText = (TextView) findViewById(R.id.dialog_text);
        confirmText.setText(message);
        okButton = (Button) findViewById(R.id.dialog_ok_button);
        okButton.setOnClickListener(this);
        this.okListener = okListener;
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
    }

    public void onClick(View v) {
        // The dialog closes on every click before the listener, if any, is called.
        dismiss();
        if (v == okButton) {
            if (okListener != null) {
                okListener.onClick(v);
            }
        }
    }

}

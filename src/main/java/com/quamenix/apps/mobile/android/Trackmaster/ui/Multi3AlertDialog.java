/*
 * Shows a titled message dialog with three buttons, each routed to its own optional click
 * listener. Pressing any button closes the dialog first, then calls that button's listener if one
 * was set. The numbered setters for text, icon, text size and listener each act on one button and
 * can be used any time after construction.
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
 * 3 Button Alert Dialog
 * 
 */
public class Multi3AlertDialog extends Dialog implements android.view.View.OnClickListener {

    private Button button1;
    private Button button2;
    private Button button3;
    private View.OnClickListener button1Listener;
    private View.OnClickListener button2Listener;
    private View.OnClickListener button3Listener;

    public Multi3AlertDialog(Context context, int title, int message) {
        super(context);
        // A window feature must be requested before setContentView, so the order of these two
        // calls matters.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.multi3_dialog);
        setTitle(title);
        TextView confirmText = (TextView) findViewById(R.id.dialog_text);
        confirmText.setText(message);
        button1 = (Button) findViewById(R.id.dialog_button1_button);
        button2 = (Button) findViewById(R.id.dialog_button2_button);
        button3 = (Button) findViewById(R.id.dialog_button3_button);
        // All three buttons share this dialog as their click handler, and onClick tells them apart
        // by identity.
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        // The icon can be set only after the content view exists and the feature was requested.
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
    }

    public void setButton1Listener(View.OnClickListener listener) {
        this.button1Listener = listener;
    }
    
    public void setButton1Icon(int resId) {
        // Places the icon in the top slot above the label; the zeros leave the other three slots
        // empty.
        button1.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
    
    public void setButton2Icon(int resId) {
        button2.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
    
    public void setButton3Icon(int resId) {
        button3.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }

    public void setButton1Text(int resId) {
        button1.setText(resId);
    }
    
    public void setButton2Text(int resId) {
        button2.setText(resId);
    }
    
    public void setButton3Text(int resId) {
        button3.setText(resId);
    }
    
    public void setButton1TextSize(int unit, int size) {
        // unit takes a TypedValue unit constant, such as COMPLEX_UNIT_SP or COMPLEX_UNIT_DIP, and
        // size is read in that unit.
        button1.setTextSize(unit, size);
    }
    
    public void setButton2TextSize(int unit, int size) {
        button2.setTextSize(unit, size);
    }
    
    public void setButton3TextSize(int unit, int size) {
        button3.setTextSize(unit, size);
    }
    
    public void setButton2Listener(View.OnClickListener listener) {
        this.button2Listener = listener;
    }
    
    public void setButton3Listener(View.OnClickListener listener) {
        this.button3Listener = listener;
    }
    
    public void onClick(View v) {
        // The dialog closes before the listener runs, so a listener can show another dialog
        // without this one still on screen.
        dismiss();
        if (v == button1) {
            if (button1Listener != null) {
                button1Listener.onClick(v);
            }
        } else if (v == button2) {
            if (button2Listener != null) {
                button2Listener.onClick(v);
            }
        } else if (v == button3) {
            if (button3Listener != null) {
                button3Listener.onClick(v);
            }
        }
    }

}

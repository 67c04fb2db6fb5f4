/*
 * Shows a titled dialog with a text label, a list and two buttons, and passes each user action to
 * an optional callback set by the caller. Picking a list item or pressing either button closes the
 * dialog first, then calls the matching listener if one was set. With no listener set, the action
 * only closes the dialog. The list adapter can be given to the constructor or later through
 * setAdapter.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

/**
 * A simple 2-button dialog with list view
 * 
 */
public class List2Dialog extends Dialog implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

    private Button button1;
    private Button button2;
    private ListView listView;
    private View.OnClickListener button1Listener;
    private View.OnClickListener button2Listener;
    private AdapterView.OnItemClickListener onItemClickListener;
    
    /**
     * CTOR
     * @param context
     * @param title Optional title
     * @param label Optional text label
     * @param listAdapter Optional list adapter
     * @param choiceMode List choice mode
     */
    public List2Dialog(Context context, int title, int label, ListAdapter listAdapter, int choiceMode) {
        super(context);
        
        // A window feature must be requested before the content view is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.list2_dialog);
        setTitle(title);
        TextView textLabel = (TextView) findViewById(R.id.dialog_list_label);
        textLabel.setText(label);
        listView = (ListView) findViewById(R.id.dialog_list);
        // A null adapter leaves the list empty until setAdapter supplies one.
        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        }
        listView.setOnItemClickListener(this);
        // choiceMode takes the ListView choice-mode constants, such as single or multiple choice.
        listView.setChoiceMode(choiceMode);
        // Button 1 is the layout's cancel button and button 2 is its ok button. The numbered
        // setters below act on those two in that order.
        button1 = (Button) findViewById(R.id.dialog_cancel_button);
        button1.setOnClickListener(this);
        button2 = (Button) findViewById(R.id.dialog_ok_button);
        button2.setOnClickListener(this);

        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
    }

    public void setAdapter(ListAdapter listAdapter) {
        listView.setAdapter(listAdapter);
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any item click closes the dialog, so a pick is final. The callback still gets the
        // original parent, view, position and id.
        dismiss();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    public void onClick(View v) {
        // Clicks from views other than the two buttons still close the dialog but call no
        // listener.
        dismiss();
        if (v == button1) {
            if (button1Listener != null) {
                button1Listener.onClick(v);
            }
        } else if (v == button2) {
            if (button2Listener != null) {
                button2Listener.onClick(v);
            }
        }
    }

    public void setButton1Icon(int resId) {
        // The drawable goes in the top slot, above the text. The zeros leave the left, right and
        // bottom slots empty.
        button1.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
    
    public void setButton1Text(int resId) {
        button1.setText(resId);
    }
    
    public void setButton2Icon(int resId) {
        button2.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
    
    public void setButton2Text(int resId) {
        button2.setText(resId);
    }
    
    public void setButton1Listener(View.OnClickListener listener) {
        this.button1Listener = listener;
    }
    
    public void setButton2Listener(View.OnClickListener listener) {
        this.button2Listener = listener;
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}

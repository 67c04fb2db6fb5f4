/*
 * Shows a titled dialog with a text label, a list and a single cancel button, each routed to an
 * optional callback. Picking an item or pressing the button closes the dialog first, then calls
 * the listener set for that action if there is one. The adapter can be given to the constructor or
 * supplied later through setAdapter.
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
 * A simple dialog with list, and just a single button to cancel
 * 
 */
public class ListDialog extends Dialog implements android.view.View.OnClickListener, AdapterView.OnItemClickListener {

    private Button button;
    private ListView listView;
    private View.OnClickListener buttonListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    
    /**
     * CTOR
     * @param context
     * @param title Optional title
     * @param label Optional text label
     * @param listAdapter Optional list adapter
     * @param choiceMode List choice mode
     */
    public ListDialog(Context context, int title, int label, ListAdapter listAdapter, int choiceMode) {
        super(context);
        
        // A window feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.list_dialog);
        setTitle(title);
        TextView textLabel = (TextView) findViewById(R.id.dialog_list_label);
        textLabel.setText(label);
        listView = (ListView) findViewById(R.id.dialog_list);
        // With a null adapter the list shows nothing until setAdapter is called.
        if (listAdapter != null) {
            listView.setAdapter(listAdapter);
        }
        listView.setOnItemClickListener(this);
        // choiceMode takes the ListView choice-mode constants, for example single or multiple
        // choice.
        listView.setChoiceMode(choiceMode);
        // The single button is the layout's cancel button. setButtonText and setButtonIcon can
        // relabel it.
        button = (Button) findViewById(R.id.dialog_cancel_button);
        button.setOnClickListener(this);
        
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An item click closes the dialog before the callback receives the position and id, so a
        // selection is final.
        dismiss();
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(parent, view, position, id);
        }
    }
    
    public void setAdapter(ListAdapter listAdapter) {
        listView.setAdapter(listAdapter);
    }

    public void onClick(View v) {
        // The dialog closes on every click it handles, even when no button listener was set.
        dismiss();
        if (v == button) {
            if (buttonListener != null) {
                buttonListener.onClick(v);
            }
        }
    }
    
    public void setButtonIcon(int resId) {
        // Puts the icon in the top slot above the label; 0 leaves the other three slots empty.
        button.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
    
    public void setButtonText(int resId) {
        button.setText(resId);
    }
    
    public void setButtonListener(View.OnClickListener listener) {
        this.buttonListener = listener;
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}

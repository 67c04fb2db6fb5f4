/*
 * Shows the license text from the bundled asset files/eula.txt in a dialog with one agree button.
 * A click on that button closes the dialog and then goes to the listener given to the constructor.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quamenix.apps.mobile.android.Trackmaster.R;

import java.util.Scanner;

/**
 * EULA Dialog
 * 
 */
public class EulaDialog extends Dialog implements android.view.View.OnClickListener {

    private Button okButton;
    private View.OnClickListener okListener;

    public EulaDialog(Context context, View.OnClickListener okListener) {
        super(context);
        
        // Read EULA
        StringBuffer eula = new StringBuffer();
        try {
            // Each line is appended with a newline. If the asset is missing or unreadable, the
            // exception is ignored and the dialog shows whatever was read before the failure,
            // possibly nothing.
            Scanner scanner = new Scanner(context.getResources().getAssets().open("files/eula.txt"));
            while (scanner.hasNext()) {
                eula.append(scanner.nextLine() + "\n");
            }
            scanner.close();
        } catch (Exception e) {
            // ignore
        }

        // A window feature must be requested before setContentView installs the content, so this
        // call comes first.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.eula_dialog);
        setTitle(R.string.eula);
        TextView confirmText = (TextView) findViewById(R.id.dialog_text);
        confirmText.setText(eula.toString());
        okButton = (Button) findViewById(R.id.dialog_agree_button);
        okButton.setOnClickListener(this);

        this.okListener = okListener;
        
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.alert_dialog_icon);
    }

    public void onClick(View v) {
        // The dialog closes on any click it receives. The listener runs only for the agree button
        // and only if one was given.
        dismiss();
        if (v == okButton) {
            if (okListener != null) {
                okListener.onClick(v);
            }
        }
    }

}

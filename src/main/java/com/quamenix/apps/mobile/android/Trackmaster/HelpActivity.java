/*
 * Displays the help layout under its own window title; no state is kept and nothing reacts to
 * input beyond what the layout itself defines.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.os.Bundle;

/**
 * Shows the help text on what the app's screens do.
 */
public class HelpActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitle(R.string.help_activity_title);
	}

}

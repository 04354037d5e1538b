package com.dalrevel.android.pinsafe;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the help text of the screen that started it, given as a string id in "HELP_AREA".
 */
public class Help extends Activity {

	/**
	 * Callers must pass a string resource id in HELP_AREA, since the text view reads the extra as
	 * one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		setTitle(R.string.help_dialog_title);
		((TextView) findViewById(R.id.help_text)).setText(getIntent().getIntExtra("HELP_AREA", 0));
	}
}

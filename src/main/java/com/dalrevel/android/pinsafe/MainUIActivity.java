package com.dalrevel.android.pinsafe;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the main screens: puts About and Help on the options menu and shows About itself; each
 * screen handles Help with its own help area.
 */
public class MainUIActivity extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids come from Home so every screen and its own Help handler agree on them.
		menu.add(Menu.NONE, Home.MENU_ID_ABOUT, Menu.NONE, R.string.menu_about);
		menu.add(Menu.NONE, Home.MENU_ID_HELP, Menu.NONE, R.string.menu_help);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == Home.MENU_ID_ABOUT) {
			Dialog about = new Dialog(this);
			about.setTitle(R.string.menu_about);
			about.setContentView(R.layout.about);
			about.show();
			return true;
		}
		// Help and every other item fall through here; each screen catches Help in its own
		// override.
		return super.onMenuItemSelected(featureId, item);
	}
}

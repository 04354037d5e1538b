/*
 * Main menu screen. Its four buttons open the PIN, settings and options screens or start a
 * security string download. A launch that carries a data URI is turned into a URL task:
 * Utils.getURLPathInfo matches the URI to a PathUrlInfo value, whose getTask builds a provisioning
 * or settings download for this context. As listener for the download, the screen opens Provision
 * when asked and ignores the update result.
 */
package com.dalrevel.android.pinsafe;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dalrevel.android.pinsafe.download.SecurityStringsDownload;
import com.dalrevel.android.pinsafe.download.UrlTaskRunnable;
import com.dalrevel.util.Utils;

public class Home extends MainUIActivity implements View.OnClickListener,
		SecurityStringsDownload.SecurityStringsUpdateListener, SecurityStringsDownload.ProvisionListener {

	// Informtation for menu
	public static final int MENU_ID_ABOUT = 1;
	public static final int MENU_ID_HELP = 2;

	// UI Components
	private Button m_btnEnterPIN;
	private Button m_btnUpdateKeys;
	private Button m_btnSettings;
	private Button m_btnOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// UI components
		m_btnEnterPIN = (Button) findViewById(R.id.enter_pin_button);
		m_btnEnterPIN.setOnClickListener(this);

		m_btnUpdateKeys = (Button) findViewById(R.id.update_keys_button);
		m_btnUpdateKeys.setOnClickListener(this);

		m_btnSettings = (Button) findViewById(R.id.settings_button);
		m_btnSettings.setOnClickListener(this);

		m_btnOptions = (Button) findViewById(R.id.options_button);
		m_btnOptions.setOnClickListener(this);

		// Determine if this has been called by an external event
		Intent caller = getIntent();
		// Only an intent carrying data is handled here; an intent with no data just shows the
		// buttons.
		if (caller != null) {
			Uri uri = caller.getData();
			if (uri != null) {
				// This has been called by an external event/url
				// Find out what its path is
				String uri_string = uri.toString();
				PathUrlInfo pathUrl = Utils.getURLPathInfo(uri_string);
				// A null result means the URI matched no known path, so the user gets a toast and
				// no task runs.
				if (pathUrl == null) {
					// Not a valid url - show an error message
					String msg = "An error has occured - please check the link or contact your system administrator";
					Toast toast = Toast.makeText(this, msg,
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					try {
						// getTask can throw SettingsException when there are no settings. The
						// exception is reported with the no-settings text followed by its message.
						UrlTaskRunnable task = pathUrl.getTask(this);
						task.run();
					} catch (SettingsException e) {
						// There are no settings
						Toast toast = Toast.makeText(this,
								getString(R.string.no_settings_text) + " "
										+ e.getMessage(), Toast.LENGTH_LONG);
						toast.show();

					}
				}
			}
		}
	}

	// This is the top task bar menu
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case Home.MENU_ID_HELP:
            Intent i1 = new Intent( this, Help.class );
            i1.putExtra( "HELP_AREA", R.string.help_area_home_text );
            startActivity( i1 );
			break;

		default:
			break;
		}
		// The super call runs for every item, so help handling adds to the base menu behaviour
		// rather than replacing it.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {
		Intent i = null;

		if (v == m_btnEnterPIN) {
			i = new Intent(this, OTC.class);
		} else if (v == m_btnUpdateKeys) {
			try {
				// The download object gets this activity as its context, update listener and
				// provision listener, and it is not kept; constructing it is all this click does.
				new SecurityStringsDownload(this, this, this);
			} catch (SettingsException e) {
				// There are no settings
				Toast toast = Toast.makeText(this, getString(R.string.no_settings_text) + " " + e.getMessage(), Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (v == m_btnSettings) {
			i = new Intent(this, Settings.class);
		} else if (v == m_btnOptions) {
			i = new Intent(this, Options.class);
		}

		if( i != null ) { 
			startActivity(i);
		}

	}

	@Override
	public void onStringsUpdate(Boolean sucess) {
	}

	@Override
	public void provision() {
		startActivity(new Intent(this, Provision.class));
	}

}

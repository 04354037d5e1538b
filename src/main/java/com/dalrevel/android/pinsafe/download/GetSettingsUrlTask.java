/*
 * Holds a server id and a context; when run, it opens a settings adaptor, has GetServerSettings
 * fetch that server's details into it, then closes the adaptor.
 */
package com.dalrevel.android.pinsafe.download;

import android.content.Context;

import com.dalrevel.android.pinsafe.GetServerSettings;
import com.dalrevel.android.pinsafe.SettingsException;
import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;

public class GetSettingsUrlTask implements UrlTaskRunnable {

    private String idServer;
	private Context context;

    /**
     * Only stores its arguments; nothing is opened or requested until run is called.
     */
    public GetSettingsUrlTask(Context context, String idServer) throws SettingsException {
   		this.idServer = idServer;
   		this.context = context;
    }

	/**
	 * Request the server details for the given server id and store them in
	 * the settings.
	 */
	@Override
	public void run() {
        SettingsDbAdaptor settingsDb = new SettingsDbAdaptor(context);
        settingsDb.open();

        GetServerSettings.requestServerDetailsFromServer(
                idServer,
                context,
                settingsDb);

        settingsDb.close();
	}
}

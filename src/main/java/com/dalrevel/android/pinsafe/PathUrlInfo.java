package com.dalrevel.android.pinsafe;

import android.content.Context;

import com.dalrevel.android.pinsafe.download.GetSettingsUrlTask;
import com.dalrevel.android.pinsafe.download.ProvisionDownload;
import com.dalrevel.android.pinsafe.download.UrlTaskRunnable;

/**
 * Each constant is a single shared instance, so setCode keeps one code per kind for the whole
 * process; it must be set before getTask, which reads it.
 */
public enum PathUrlInfo {
	PROVISION("provision/") {
		public UrlTaskRunnable getTask(Context context) throws SettingsException {
			return new ProvisionDownload(context, this.getCode(), false);
		}
	},
	SETTINGS("getsettings/") {
		public UrlTaskRunnable getTask(Context context) throws SettingsException {
			return new GetSettingsUrlTask( context, this.getCode() );
		}
	};
	
	// Information for path and the server code / credentials
	private String path;
	private String code;

	// Constructor
	private PathUrlInfo(String path) {
		this.path = path;
	}

	// Get the necessary path
	public String getPath() {
		return this.path;
	}

	// Set the necessary code
	public void setCode(String code) {
		this.code = code;
	}

	// Get the necessary code
	public String getCode() {
		return this.code;
	}

	// Get the background runnable task to implement
	public abstract UrlTaskRunnable getTask(Context context) throws SettingsException;
}

/*
 * Declares one run action that may throw SettingsException, for callers to invoke later.
 */
package com.dalrevel.android.pinsafe.download;

import com.dalrevel.android.pinsafe.SettingsException;

public interface UrlTaskRunnable {
	abstract public void run() throws SettingsException;
}

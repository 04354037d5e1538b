/*
 * Checked exception that Settings and Provision catch when settings lookups fail.
 */
package com.dalrevel.android.pinsafe;

public class SettingsException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public SettingsException() {
		super();
	}

	public SettingsException(String message) {
		super(message);
	}
}

package com.dalrevel.android.pinsafe.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalrevel.android.pinsafe.SettingsException;

/**
 * Simple setting database access helper class. Defines the basic CRUD
 * operations for the settings table.
 * 
 * This class inherits from DbAdapter, which fully describes its parts
 */
public class SettingsDbAdaptor extends DbAdaptor {
	
	public SettingsDbAdaptor(Context context) {
		super(context);
	}
	
	/**
	 * Return the settings stored in the settings table, inserting default
	 * values first if there are none
	 * 
	 * @return the cursor pointing to the settings row
	 * @throws SettingsException 
	 */
    public Cursor getSettings() throws SettingsException {
    	Cursor settings = getSettingsValues();
    	// An empty table is seeded with defaults and read again, so callers always receive a
    	// cursor on a settings row or an exception.
    	if (settings == null || !settings.moveToFirst()) {
    		if (settings != null) settings.close();
    		insertDefaultValues();
    		settings = getSettingsValues();
    		if (settings == null || !settings.moveToFirst()) {
                if (settings != null) settings.close();
                throw new SettingsException("No Settings");
        	}
        }
    	return settings;        
    }
    
    private void insertDefaultValues() {
    	setSettings(false, "", "", "https://", 0, "");
    }
    
    /**
     * Query the settings row of the settings table
     * 
     * @return the cursor returned by the query
     */
    private Cursor getSettingsValues() {
    	Cursor settings = 
    		mDb.query(
    			false, 
    			"settings", 
    			new String[] {
    				"_id", 
    				"use_ucid", 
    				"user", 
    				"ucid", 
    				"webservice_url", 
    				"webservice_port", 
    				"webservice_context"
    				} , 
    			"_id" + "= 1",
    			null, 
    			null, 
    			null, 
    			null, 
    			null);
    	return settings;        
    }
	
	/*
	 * Set the main settings table (only a single row :-) )
	 * 
	 * Updates the row if it exists, otherwise inserts it. The UCID is not
	 * written here.
	 */
	public void setSettings(
		Boolean useUCID, 
		String user, 
		String ucid, 
		String webserviceUrl, 
		int webservicePort, 
		String webserviceContext) {
    	// The ucid argument is never stored here, so a provisioned UCID survives a settings
    	// update.
    	ContentValues settings = new ContentValues();
    	settings.put("use_ucid", useUCID);
    	settings.put("user", user);
    	settings.put("webservice_url", webserviceUrl);
    	settings.put("webservice_port", webservicePort);
    	settings.put("webservice_context", webserviceContext);
    	
    	Cursor select = mDb.query(false,
    			"settings", 
    			new String[] {"_id"}, 
    			"_id" + "= 1", 
    			null, 
    			null,
    			null, 
    			null, 
    			null);
    	
    	if(select != null  && select.moveToFirst()) {
    		mDb.update("settings", settings, "_id" + "=" + 1, null);
    	} else {
    		mDb.insert("settings", null, settings);
    	}
    	
    	
    	if (select != null) select.close();
   	}
	
	public void setUseUCID(Boolean useUCID) {
    	ContentValues settings = new ContentValues();
    	settings.put("use_ucid", useUCID);
    	// Only updates row 1, so this has no effect before that row has been created by
    	// setSettings or getSettings.
    	mDb.update("settings", settings, "_id" + "=" + 1, null);
	}
	
	public void setUCID(String ucid) {
    	ContentValues settings = new ContentValues();
    	settings.put("ucid", ucid);
    	mDb.update("settings", settings, "_id" + "=" + 1, null);
	}
	
	public Boolean isProvisioned() {
		Boolean isProvisioned = false;
    	Cursor settings = mDb.query(false, 
        		"settings", 
        		new String[] {"ucid"}, 
        		"_id" + "= 1",
        		null, 
        		null, 
        		null, 
        		null, 
        		null);

    	if(settings != null  && settings.moveToFirst()) {
    		String ucid = settings.getString(settings.getColumnIndexOrThrow("ucid"));
    		// The device counts as provisioned once a non-empty UCID is stored in row 1; the
    		// default row has no UCID at all.
    		if (ucid != null && ucid.length() > 0) isProvisioned = true;    		
    	}
    	if (settings != null) settings.close();
    	    	
    	return isProvisioned;
	}
}

/*
 * Edits the server connection settings kept in one row behind SettingsDbAdaptor: user, web service
 * URL, port, context and whether the server is pre- or post-3.8. onCreate wires the widgets and
 * opens the adaptor. onResume reopens it if needed and loads the stored row into the widgets.
 * onPause compares the widgets with that row; when they differ, or nothing is stored, it empties
 * the UCID, deletes every stored security key and saves the widgets, so provisioning is needed
 * again, and then closes the adaptor. The spinner position stands for the use_ucid flag: position
 * 0 means false, position 1 true.
 */
package com.dalrevel.android.pinsafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalrevel.android.pinsafe.db.SecurityStringsDbAdaptor;
import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;

public class Settings extends MainUIActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {


	private Button mProvisionButton;
	private Button mGetServerSettingsButton;
	private Button mRefreshButton;
	private EditText mWebserviceUrl;
	private EditText mWebservicePort;
	private EditText mWebserviceContext;
	private EditText mUser;
	private Spinner mVersion;
	ArrayAdapter<CharSequence> mVersionsArray;
	private LinearLayout post3_8Layout;
	public static final String DEFAULT_WEBSERVICE_URL = "https://";
	public static final int DEFAULT_WEBSERVICE_PORT = 0;
	public static final int DEFAULT_PIN_LENGTH = 4;
	public static final int MIN_PIN_LENGTH = 4;
	public static final int MAX_PIN_LENGTH = 8;
	
	/**
	 * Spinner positions; POST_3_8_INDEX also means UCID mode and shows the post-3.8 fields.
	 */
	public static final int PRE_3_8_INDEX = 0;
	public static final int POST_3_8_INDEX = 1;
	
	/**
	 * Held in memory rather than in a widget; it is null only briefly in onPause and is turned
	 * back into an empty string before being read, so string calls on it do not fail.
	 */
	private String mUCID;
	private SettingsDbAdaptor mSettingsDbAdaptor = null;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mUCID = new String();
        
        setContentView(R.layout.settings);
        
        post3_8Layout = (LinearLayout) findViewById(R.id.settings_3_8);
        
        mProvisionButton = (Button) findViewById(R.id.provision_button);
        mProvisionButton.setOnClickListener(this);
        
        mGetServerSettingsButton = (Button) findViewById(R.id.get_settings_button);
        mGetServerSettingsButton.setOnClickListener(this);
        
        mRefreshButton = (Button) findViewById(R.id.refresh_button);
        mRefreshButton.setOnClickListener(this);
        
        mUser = (EditText) findViewById(R.id.settings_user); 
        mWebserviceUrl = (EditText) findViewById(R.id.settings_webservice_url);
        mWebservicePort = (EditText) findViewById(R.id.settings_webservice_port);
        mWebserviceContext = (EditText) findViewById(R.id.settings_webservice_context);
        
        mVersion = (Spinner) findViewById(R.id.settings_version_spinner);
        mVersionsArray = ArrayAdapter.createFromResource(this,
        							R.array.versions_array, android.R.layout.simple_spinner_item);
        mVersionsArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVersion.setAdapter(mVersionsArray);
        mVersion.setOnItemSelectedListener(this);
        
        mSettingsDbAdaptor = new SettingsDbAdaptor(this);
        // Opened here and closed in onPause; onResume reopens it when closed, so getSettings reads
        // through an open adaptor after each resume.
        mSettingsDbAdaptor.open();
    }
    
    public void onPause()
    {
    	super.onPause();
    	
    	// If we have changed any details, delete all the current keys and store the settings.
    	if (haveSettingsChanged() || noSettingsCurrentlyStored())
    	{
    		// The UCID is cleared and the keys deleted before the save, so the stored row ends up
    		// with an empty UCID and no keys from before the change remain.
    		mUCID = null;	// empty the UCID
    		RemoveAllSecurityKeys();
    		saveSettingsToDb();
    		Toast toast = Toast.makeText(Settings.this, "Settings Updated. Provision Required", Toast.LENGTH_SHORT);
    		toast.show();
    	}
    	// Closing only when open avoids a double close; onResume makes the matching check before
    	// reopening.
    	if(mSettingsDbAdaptor.isOpen() == true)
    		mSettingsDbAdaptor.close();
    }
    
    public void onResume()
    {
    	super.onResume();
    	if(mSettingsDbAdaptor.isOpen() == false)
    		mSettingsDbAdaptor.open();
    	getSettings();
    }

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	        case Home.MENU_ID_HELP:
	            Intent i = new Intent(this, Help.class);
	            i.putExtra("HELP_AREA", R.string.help_area_settings_text);
	            startActivity(i);
	            break;
	
	    }
	
	    return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id){
		setVersionUI(pos);
	}

	private void setVersionUI(int index)
	{
		// Indexes other than the two known ones leave the layout's visibility as it is.
		switch( index )
		{
		case PRE_3_8_INDEX:
			post3_8Layout.setVisibility(View.GONE);
			break;
		case POST_3_8_INDEX:
			post3_8Layout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// You must implement this, but we don't need it
		
	}

	//Methods
	private void getSettings(){
		try
		{
			Cursor settings = mSettingsDbAdaptor.getSettings();
			Boolean useUCID = false;
			// Any non-zero use_ucid counts as post-3.8, e.g. stored 1 selects position 1 and shows
			// the extra fields.
			if( settings.getInt(settings.getColumnIndexOrThrow("use_ucid") ) != 0 )
			{
				useUCID = true;
			}
			
			int index = useUCID ? POST_3_8_INDEX : PRE_3_8_INDEX;
			mVersion.setSelection(index);
			setVersionUI( index );
			mUser.setText(settings.getString(settings.getColumnIndexOrThrow("user")));
			mUCID = settings.getString(settings.getColumnIndexOrThrow("ucid"));
			// A null ucid becomes empty so the length check below and the equalsIgnoreCase in
			// haveSettingsChanged do not fail on null.
			if(mUCID == null ) mUCID = new String();
			mWebserviceUrl.setText(settings.getString(settings.getColumnIndexOrThrow("webservice_url")));
			mWebservicePort.setText(Integer.toString(settings.getInt(settings.getColumnIndexOrThrow("webservice_port"))));
			mWebserviceContext.setText(settings.getString(settings.getColumnIndexOrThrow("webservice_context")));
			// Example: post-3.8 with a stored ucid shows "Re-Provision"; post-3.8 with an empty
			// ucid, or any pre-3.8 row, shows the normal provision label.
			if(useUCID == true && mUCID.length() > 0){
				mProvisionButton.setText("Re-Provision");	
			} else {
				mProvisionButton.setText(R.string.provision_button);
			}
			settings.close();
		}
		catch(SettingsException e)
		{
			// With no stored row only URL and port get defaults; the other fields keep whatever
			// they already show.
			mWebserviceUrl.setText(DEFAULT_WEBSERVICE_URL);
			mWebservicePort.setText(Integer.toString(DEFAULT_WEBSERVICE_PORT));
		}
	}
	/**
	 * Saves straight away when nothing is stored; otherwise it asks about undoing only when the
	 * widgets differ from the row, and does nothing when they match.
	 */
	private void refreshSettings(){
		if(noSettingsCurrentlyStored()){
			saveSettingsToDb();
		}
		else{
			if (haveSettingsChanged()){
				promptUserToContinue();
			}
		}
	}
	
	//Prompt the user if they want to carry on
	private void promptUserToContinue(){
		//Prompt them
		AlertDialog.Builder promptContinue = new AlertDialog.Builder(this);
		promptContinue.setTitle("Undo Changes");
		promptContinue.setMessage("Any unsaved changes will be lost. Undo?");
		// Undo discards unsaved edits by reloading the stored row into the widgets; Cancel leaves
		// the edits in place.
		promptContinue.setPositiveButton("Undo", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			//Undo
			getSettings();
		  	}});
		promptContinue.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  	}});
		promptContinue.show();
	}
	
	//remove all the keys
	private void RemoveAllSecurityKeys(){
		// Uses its own adaptor, opened and closed around the delete, separate from
		// mSettingsDbAdaptor.
		SecurityStringsDbAdaptor keysAdap = new SecurityStringsDbAdaptor(this);
		keysAdap.open();
		keysAdap.deleteAllKeys();
		keysAdap.close();
	}
	
	/**
	 * Returns true at the first field that differs from the stored row, skipping the remaining
	 * text checks. Text compares ignore case, so changing "Alice" to "alice" counts as unchanged.
	 * The port column is read as text and compared with the field's text, so "0443" differs from a
	 * stored 443. With no stored row it returns false.
	 */
	private boolean haveSettingsChanged(){
		boolean bSomethingChanged = false;
		
		//Check the selected version index (pre or post 3.8)
		//Check that something hasn't changed
		try{
			Cursor settings = mSettingsDbAdaptor.getSettings();
			
			//Check user
			if(mUser.getText().toString().equalsIgnoreCase(settings.getString(settings.getColumnIndexOrThrow("user") )) == false) bSomethingChanged = true;
			
			//Check ucid
			if(bSomethingChanged == false) if(mUCID.equalsIgnoreCase(settings.getString(settings.getColumnIndexOrThrow("ucid") )) == false) bSomethingChanged = true;
			
			//Check service url
			if(bSomethingChanged == false) if(mWebserviceUrl.getText().toString().equalsIgnoreCase(settings.getString(settings.getColumnIndexOrThrow("webservice_url") )) == false) bSomethingChanged = true;
			
			//Check port
			if(bSomethingChanged == false) if(mWebservicePort.getText().toString().equalsIgnoreCase(settings.getString(settings.getColumnIndexOrThrow("webservice_port") )) == false) bSomethingChanged = true;
			
			//Check context
			if(bSomethingChanged == false) if(mWebserviceContext.getText().toString().equalsIgnoreCase(settings.getString(settings.getColumnIndexOrThrow("webservice_context") )) == false) bSomethingChanged = true;

			//Check version
			int olduserUCID = settings.getInt(settings.getColumnIndexOrThrow("use_ucid"));
			// The stored flag is compared directly with the spinner position, e.g. stored 1 equals
			// POST_3_8_INDEX and stored 0 equals PRE_3_8_INDEX.
			if(bSomethingChanged == false) if(mVersion.getSelectedItemPosition() != olduserUCID) bSomethingChanged = true;
			settings.close();
		}
		catch(SettingsException e)
		{
			//In this case there are no settings so no need to show dialogue - it will get saved
		}
		
		return bSomethingChanged;
	}
	
	//Checks if any data has been saved in the db.
	private boolean noSettingsCurrentlyStored(){
		// Starts as blank and turns non-blank at the first stored text field that is not the empty
		// string; the version flag is not looked at.
		boolean bNotBlank = false;
		
		//Check whether anything is stored
		try{
			Cursor settings = mSettingsDbAdaptor.getSettings();

			//Check user
			if(settings.getString(settings.getColumnIndexOrThrow("user") ).equals("") == false) bNotBlank = true;
			
			//Check ucid
			if(bNotBlank == false) if(settings.getString(settings.getColumnIndexOrThrow("ucid") ).equals("") == false) bNotBlank = true;
			
			//Check service url
			if(bNotBlank == false) if(settings.getString(settings.getColumnIndexOrThrow("webservice_url") ).equals("") == false) bNotBlank = true;
			
			//Check port
			if(bNotBlank == false) if(settings.getString(settings.getColumnIndexOrThrow("webservice_port") ).equals("") == false) bNotBlank = true;
			
			//Check context
			if(bNotBlank == false) if(settings.getString(settings.getColumnIndexOrThrow("webservice_context") ).equals("") == false) bNotBlank = true;

			settings.close();
		}
		catch(SettingsException e)
		{
			//In this case there are no settings so return true
		}
		// True when every checked field reads as the empty string or when getSettings throws
		// SettingsException.
		return !bNotBlank;
	}
	
	//This uiactivity is the recipient for all active buttons on the settings page  
	@Override
	public void onClick(View v) {
		// Each button is matched by identity, so at most one of these three checks can match a
		// given view.
		if(v == mProvisionButton){
			//Show the provisioning screen (Popup) and let the user enter the provisioning number.
			Intent i = new Intent(this, Provision.class);
	        startActivity(i);
		}
		//The get new settings button.
		if(v == mGetServerSettingsButton){
			//Show the pop up and attempt to get the information from the server.
			Intent i = new Intent(this, GetServerSettings.class);
	        startActivity(i);
		}
		//the refresh button
		if(v == mRefreshButton){
			// The refresh button always shows the undo prompt, even when nothing has changed,
			// unlike refreshSettings.
			promptUserToContinue();
		}
	}
	
	private void saveSettingsToDb() {
		int port = DEFAULT_WEBSERVICE_PORT;
		try{
			// Anything that does not parse keeps port 0, e.g. "" or "80a"; Integer.parseInt
			// accepts a leading sign, so "-1" is saved as -1.
			port = Integer.parseInt(mWebservicePort.getText().toString());
		} catch(NumberFormatException e)
		{
			// Not a valid number, keep the default port
		}
		// Any position other than PRE_3_8_INDEX enables UCID mode.
		Boolean useUCID = mVersion.getSelectedItemPosition() == PRE_3_8_INDEX ? false : true;
		
		if(mUCID == null )	mUCID = new String();
		
		// The UCID is written through setUCID and again as part of setSettings below.
		mSettingsDbAdaptor.setUCID(mUCID);
		
		//Save the settings into the db
		mSettingsDbAdaptor.setSettings( useUCID, mUser.getText().toString(), mUCID, mWebserviceUrl.getText().toString(),
										port , mWebserviceContext.getText().toString() );
	}
}

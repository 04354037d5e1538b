/*
 * Lets the user type a server ID, looks up that server's connection details and stores them in the
 * settings database. The settings adaptor is opened in onCreate and closed in onDestroy. It is
 * passed into requestServerDetailsFromServer, which is static and can be called with any context
 * and adaptor. Done runs validation and then the lookup; Cancel closes the screen without saving.
 */
package com.dalrevel.android.pinsafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;
import com.dalrevel.android.pinsafe.request.GetServerSettingsRequest;
import com.dalrevel.util.Utils;

public class GetServerSettings extends Activity implements View.OnClickListener {
	
	//region Member Variables
	//UI Elements
	private Button m_CancelButton;
	private Button m_DoneButton;
	private EditText m_ServerIDEdit; 
	
	//Local variables
	private SettingsDbAdaptor m_settings = null;
	// endregion
	@Override
	public void onCreate( Bundle savedInstanceData) {
		
		super.onCreate( savedInstanceData );
		setContentView( R.layout.get_server_settings );
		
		//Instantiate UI elements
		m_CancelButton = ( Button ) findViewById( R.id.gss_cancel );
		m_CancelButton.setOnClickListener( this );
		
		m_DoneButton = ( Button ) findViewById( R.id.gss_done );
		m_DoneButton.setOnClickListener( this );
		
		m_ServerIDEdit = (EditText) findViewById( R.id.enter_server_id );
		
		m_settings = new SettingsDbAdaptor( this );
		m_settings.open();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_settings.close();
	}

	@Override
	public void onClick( View v ) {
		if( v == m_CancelButton ) {
			// Cancel
			finish();
		} else if( v == m_DoneButton ) {
			// have information ?
			FindServerDetails();
		}
		
	}
	
	private void FindServerDetails() {
		String _id = m_ServerIDEdit.getText().toString();
		// The screen stays open on a failed lookup so that its error dialog is seen.
		if (validateServerId( _id ) && requestServerDetailsFromServer( _id, GetServerSettings.this, m_settings )) {
			finish();
		}
	}
	
	private boolean validateServerId( String id ) {
		return validateServerId( id, false );
	}
	
	/**
	 * Runs the same check as the private overload but with dialogs suppressed, returning only the
	 * pass or fail result.
	 */
	public boolean testingValidateServerId( String id ) {
		return validateServerId( id, true );
	}
	
	/**
	 * Only the length is tested. An empty ID gives the blank message, and any other length but
	 * ten, e.g. a nine-character ID, gives the ten-number message. With suppressMessages set no
	 * dialog is built and only the boolean comes back.
	 */
	private boolean validateServerId( String id, boolean suppressMessages ) {
		boolean bNoErrorsExist = true;
		
		if( id.length() == 0 ) {
			if( !suppressMessages ) {
				showError( "Server ID Cannot be blank - please enter code and try again.",
						this );
			}
			bNoErrorsExist = false;
		} else if (id.length() != 10) {
			if( !suppressMessages ) {
				showError( "Server ID should contain 10 numbers - please check and try again.",
						this );
			}
			bNoErrorsExist = false;
		}
		
		return bNoErrorsExist;
	}
	
	/**
	 * Builds a one-button dialog titled Error on the given context; the Ok button has no listener,
	 * so pressing it only dismisses the dialog.
	 */
	private static void showError( String message, Context context ) {
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( "Error" );
		builder.setPositiveButton( "Ok", null );
		
		//Add message to display
		builder.setMessage( message );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/** @return true when the server details were found and saved */
	public static boolean requestServerDetailsFromServer( String id, Context context, SettingsDbAdaptor settings ) {
		GetServerSettingsRequest request = new GetServerSettingsRequest( id );
		String errorString = request.run();
		if( errorString != "" ) {
			showError( errorString, context );
			return false;
		} else {
			// Obtained result
			// get parameters and save in database
			String responseString = request.getReturnedString();
			String hostname = Utils.getItemFromTagName( "hostname", responseString );
			String port = Utils.getItemFromTagName( "port", responseString );
			String strUsingSsl = Utils.getItemFromTagName( "usingSSL", responseString );
			String connectionType = Utils.getItemFromTagName( "connectionType", responseString );
			
			boolean bUsingSsl = strUsingSsl.equalsIgnoreCase( "YES" );
			String hostURL;
			if( bUsingSsl ) {
				hostURL = "https://" + hostname;
			} else {
				hostURL = "http://" + hostname;
			}
			
			//get previous settings 
			String useUCID;
			String username;
			String UCID;
			
			// The stored UCID flag, user name and UCID are read back first, so setSettings
			// rewrites them unchanged and only the host URL, port and connection type change.
			try {
				Cursor c = settings.getSettings();
				useUCID = c.getString( c.getColumnIndex( "use_ucid" ) );
				username = c.getString( c.getColumnIndex( "user" ) );
				UCID = c.getString( c.getColumnIndex( "ucid" ) );
				c.close();
			} catch( SettingsException e ) {
				showError( "An error occured: " + e.getMessage(), context );
				e.printStackTrace();
				return false;
			}
			
			// The stored use_ucid text counts as true only when it is 1.
			Boolean bUseUCID = useUCID.equalsIgnoreCase( "1" );
			settings.setSettings( bUseUCID, username, UCID, hostURL, 
					Integer.parseInt( port ), connectionType );
			return true;
		}
	}

}

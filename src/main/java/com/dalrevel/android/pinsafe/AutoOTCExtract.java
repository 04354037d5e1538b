/*
 * Shows and edits the stored PROMPT_FOR_PIN policy, which OTC consults before it shows a key of
 * ten or more characters. On creation the checkbox starts disabled. updateForPolicy then enables
 * it only when ALLOWED_TO_SET_AUTO_EXTRACT_OTC is true, ticks it from PROMPT_FOR_PIN and sets the
 * matching message. A tick change rewrites the whole policy table with the new value.
 */
package com.dalrevel.android.pinsafe;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrevel.android.pinsafe.db.PolicyOptionsDbAdaptor;

import java.util.Hashtable;

public class AutoOTCExtract extends Activity
{
	//UI Components 
	private TextView		m_txtIsPolicyAllowed = null;
	private CheckBox		m_chkPromptFromPin = null;
		
	 
	@Override 
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.autootcextract );
		
		//UI components
		m_txtIsPolicyAllowed	= ( TextView ) findViewById( R.id.txt_isPolicyAllowed );
		m_chkPromptFromPin  	= ( CheckBox ) findViewById( R.id.cbx_promptForPIN ); 
		
		//Defaults
		m_chkPromptFromPin.setEnabled( false );
		m_txtIsPolicyAllowed.setText( "<Blank>" );
		
		//Set up state from database
		updateForPolicy();
	}
	
	private void updateForPolicy()
	{
		//check current policy then set check box accordingly
		PolicyOptionsDbAdaptor dbAdap = new PolicyOptionsDbAdaptor( this );
		dbAdap.open();
		
		m_chkPromptFromPin.setEnabled( dbAdap.PermissionIsTrue( PolicyOptionsDbAdaptor.ALLOWED_TO_SET_AUTO_EXTRACT_OTC ) );
		m_chkPromptFromPin.setChecked( dbAdap.PermissionIsTrue( PolicyOptionsDbAdaptor.PROMPT_FOR_PIN ) );
		
		if( dbAdap.PermissionIsTrue( PolicyOptionsDbAdaptor.ALLOWED_TO_SET_AUTO_EXTRACT_OTC ) ) //can change
		{
			m_txtIsPolicyAllowed.setText( "You are allowed to change this policy" );
		}else
		{
			m_txtIsPolicyAllowed.setText( "You are not allowed to change this policy" );
		}
		
		dbAdap.close();
	}
	
	public void onCheckboxClicked( View view )
	{
		CheckBox checkedBox  = ( CheckBox ) view;
		
		// Only the PIN checkbox is acted on; any other view routed here is ignored.
		if( ( checkedBox != null ) && ( checkedBox == m_chkPromptFromPin ) )
		{
			//overwrite configured value with actual state
			PolicyOptionsDbAdaptor dbAdap = new PolicyOptionsDbAdaptor( AutoOTCExtract.this );
			dbAdap.open();
			// The full stored table is read and saved back so that the other policy entries keep
			// their values. Only the PROMPT_FOR_PIN entry changes, and it is stored as the text
			// TRUE or FALSE.
			Hashtable<Integer,String> curPolicy = dbAdap.getCurrentlyStoredPolicyTable();
			String s = m_chkPromptFromPin.isChecked() ? "TRUE":"FALSE";
			curPolicy.put( PolicyOptionsDbAdaptor.PROMPT_FOR_PIN , s);
			dbAdap.save( curPolicy);	//update database 
			dbAdap.close();
		}

	}

}

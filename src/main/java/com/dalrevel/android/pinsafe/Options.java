/*
 * Lists two security policies and opens the matching screen when one is tapped: AutoOTCExtract for
 * the first, AllowStringBrowsing for the second.
 */
package com.dalrevel.android.pinsafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class Options extends Activity implements AdapterView.OnItemClickListener {
	
	// user defined options
	public static final int SEC_AUTO_EXTRACT_OTC = 0;
	public static final int SEC_ALLOW_STRING_BROWSING = 1;
		
	//UI Components
	private ListView m_listOfSecurityPolicies = null;
	
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		//init UI
		setContentView( R.layout.options );
		
		m_listOfSecurityPolicies = ( ListView ) findViewById( R.id.list_policies );
		m_listOfSecurityPolicies.setOnItemClickListener( this );
		
		//list of ids
		String[] values = new String[] { "Auto extract OTC", "Allow String Browsing" };
		
		// The item order in values must match SEC_AUTO_EXTRACT_OTC and SEC_ALLOW_STRING_BROWSING,
		// because onItemClick maps the tapped position by those values.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, 
				android.R.layout.simple_list_item_1, android.R.id.text1, values );
		
		m_listOfSecurityPolicies.setAdapter( adapter );
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view,
			int position, long id ) {
		
		Intent i = null;
		
		// Only clicks from the policy list at position 0 or 1 start a screen; anything else leaves
		// i null.
		if( parent == m_listOfSecurityPolicies ) {
			if( position == SEC_AUTO_EXTRACT_OTC ) {
				i = new Intent( this, AutoOTCExtract.class );
			} else if( position == SEC_ALLOW_STRING_BROWSING ) {
				i = new Intent( this, AllowStringBrowsing.class );
			} 
		}
		
		if( i != null ) {
			startActivity( i );
		}
		
	}

}

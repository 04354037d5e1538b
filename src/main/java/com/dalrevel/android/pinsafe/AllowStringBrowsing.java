/*
 * Shows, read-only, whether the string browsing policy is on. onCreate inflates the layout, then
 * updateForPolicy opens the policy database, turns ALLOW_STRING_BROWSING into a message and closes
 * the database again. OTC reads the same flag to decide whether its previous button appears.
 */
package com.dalrevel.android.pinsafe;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.dalrevel.android.pinsafe.db.PolicyOptionsDbAdaptor;

public class AllowStringBrowsing extends Activity
{
	// UI Components
	private TextView		m_txtIsPolicyAllowed	= null;



	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.allowstringbrowsing );

		// UI components
		m_txtIsPolicyAllowed	= ( TextView ) findViewById( R.id.txt_isPolicyAllowed );
			
		m_txtIsPolicyAllowed.setText( "<Blank>" );
		updateForPolicy();
	}
	
	private void updateForPolicy()
	{
		// The adaptor is opened and closed within this call, so no connection is held while the
		// screen stays up.
		PolicyOptionsDbAdaptor dbAdap = new PolicyOptionsDbAdaptor( this );
		dbAdap.open();
		
		if( dbAdap.PermissionIsTrue( PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING ) )
		{
			m_txtIsPolicyAllowed.setText( "You are not allowed to change this policy but it is currently enabled" );
		}else
		{
			m_txtIsPolicyAllowed.setText( "You are not allowed to change this policy but it is currently disabled" );
		}
		
		dbAdap.close();
		
	}
	
}

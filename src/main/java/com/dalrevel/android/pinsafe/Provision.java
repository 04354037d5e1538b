/*
 * Collects a provisioning code from the user and, once it passes validation, hands it to
 * ProvisionDownload together with this activity. The Done button, the keyboard's Done action and a
 * hardware Enter key all lead to next(), the one place where the code is checked and sent. A
 * waiting flag is set just before the download object is built and cleared through
 * SetWaitingForProvision. While it is set, next() ignores further requests and Done stays
 * disabled.
 */
package com.dalrevel.android.pinsafe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrevel.android.pinsafe.download.ProvisionDownload;

public class Provision extends MainUIActivity implements View.OnClickListener{
	
	private EditText mProvisionCode;
	private Button mDoneButton;
	private Button mCancelButton;
	private TextView mTitle;
	private int mTitleTextID = R.string.provision;
	private int mHelpID = R.string.help_area_provision_text;
	/**
	 * True from the moment a valid code is submitted; within this class it is cleared again only
	 * when building the download throws SettingsException.
	 */
	private boolean bIsWaitingForProvisionReq = false;
	/**
	 * Keeps the Done button's enabled state the inverse of the flag; the null check lets this run
	 * before onCreate has found the button.
	 */
	public void SetWaitingForProvision(boolean bIsWaiting){
		bIsWaitingForProvisionReq = bIsWaiting;
		if( mDoneButton != null) mDoneButton.setEnabled(!bIsWaitingForProvisionReq);
	}
	public void ClearProvisionCode(){
		if(mProvisionCode != null) mProvisionCode.setText("");
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.provision);
		
		mCancelButton = (Button) findViewById(R.id.gss_cancel);
		mCancelButton.setOnClickListener(this);
		
		mDoneButton = (Button) findViewById(R.id.gss_done);
		mDoneButton.setOnClickListener(this);
		
		mTitle = (TextView) findViewById(R.id.enter_provision_title);
		mTitle.setText(mTitleTextID);
		
		mProvisionCode = (EditText) findViewById(R.id.enter_provision);
		
		//This is for when the user presses done on the editText
		mProvisionCode.setOnEditorActionListener(new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	next();
	                handled = true;
	            }
	            return handled;
			}
			
		});
		//This is for when the user hits enter
		mProvisionCode.setOnKeyListener( 
			new View.OnKeyListener() {
				@Override
				public boolean onKey( android.view.View v, int keyCode, KeyEvent event ) {
					boolean bHandled = false;
					// Reacting to ACTION_DOWN alone means one Enter press, which also produces an
					// ACTION_UP, calls next() once; returning true consumes the key.
					if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_ENTER ) ) {
						next();
		                bHandled = true;
		            }
					return bHandled;
			   }
			}
		);
		mProvisionCode.requestFocus();
		}
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Every return to the foreground starts with an empty field, so a code typed earlier is
    	// not shown again.
    	mProvisionCode.setText("");
    }

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	        case Home.MENU_ID_HELP:
	            Intent i = new Intent(this, Help.class);
	            i.putExtra("HELP_AREA", mHelpID);
	            startActivity(i);
	            break;
	    }

	    // After starting Help, the item is still passed on to the superclass.
	    return super.onMenuItemSelected(featureId, item);
	}
	
	public void onClick(View v){
		if(v == mCancelButton)	{
			finish();
		}
		
		if(v == mDoneButton) {
			next();
		}
	}
	
	private void next(){
		if(bIsWaitingForProvisionReq == true) {
			//We are already doing a provision, ignore all other requests.
			return;
		}
		// Hide input
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Done before validation, so the keyboard is hidden even when the code is rejected with a
		// toast.
		imm.hideSoftInputFromWindow(mProvisionCode.getWindowToken(), 0);
		
		
		String provisionCode = mProvisionCode.getText().toString();

		// Empty input is rejected first; any other length must be exactly 10, e.g. "12345" gives 5
		// and shows the length toast, and spaces count as characters.
		if(provisionCode.equalsIgnoreCase("") == true) {
			//Prompt user to enter a code
			Toast toast = Toast.makeText(this, "Please enter a provision code before attempting to provision.", Toast.LENGTH_LONG);
			toast.show();
		} else if (provisionCode.length() != 10) 
		{
			Toast toast = Toast.makeText(this, "Provision code must be 10 characters long, Please check and try again.", Toast.LENGTH_LONG);
			toast.show();
		}
		else {
			try {
				// Set before the download is built, so a second Done or Enter arriving meanwhile
				// returns early at the top of next().
				bIsWaitingForProvisionReq = true;
				ProvisionDownload getUCID = new ProvisionDownload(Provision.this, provisionCode,true);
				getUCID.run();
			} catch (SettingsException e) {
				//Show pop up
				Toast toast = Toast.makeText(this, getString(R.string.no_settings_text) + " " + e.getMessage(), Toast.LENGTH_LONG);
				toast.show();
				// Nothing was sent, so nothing is pending and Done stays usable.
				SetWaitingForProvision(false);
			}
		}
	}
}

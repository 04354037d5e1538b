/*
 * Shows one security string at a time from the local key store and copies the displayed text to
 * the clipboard. The user can step forward, step back when the browsing policy permits, or fetch a
 * fresh set. Three adaptors (keys, local settings, policy) are opened in onCreate, closed in
 * onPause and reopened in onResume, which then calls updateKey so the screen fills each time it
 * returns. updateKey picks the key and, for long keys, may ask for a PIN before updateViews
 * renders mCode with its sequence number. An empty key triggers a SecurityStringsDownload, whose
 * callback refreshes the count and browse state.
 */
package com.dalrevel.android.pinsafe;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrevel.android.pinsafe.db.LocalSettingsDbAdaptor;
import com.dalrevel.android.pinsafe.db.PolicyOptionsDbAdaptor;
import com.dalrevel.android.pinsafe.db.SecurityStringsDbAdaptor;
import com.dalrevel.android.pinsafe.download.SecurityStringsDownload;
import com.dalrevel.util.Utils;

import java.util.Arrays;

public class OTC extends MainUIActivity implements View.OnClickListener,
		SecurityStringsDownload.SecurityStringsUpdateListener, SecurityStringsDownload.ProvisionListener {
	// Members

	private TextView mOTC;
	private TextView mKeysRemaining;
	private Button mNextButton;
	private Button mUpdateKeysButton;
	private Button mPrevButton;
	private RelativeLayout mOTCContainer;

	private char[] mCode;
	private String mKey;
	/**
	 * Holds one more than the adaptor's last retrieved key ID, so getDisplayCode subtracts one
	 * again; -1 marks that no key has been fetched yet.
	 */
	private long mKeyID = -1; // i.e. unknown

	private SecurityStringsDbAdaptor mKeysDbAdaptor;
	private LocalSettingsDbAdaptor mLocalDbAdaptor;

	private ClipboardManager mClipBoard;
	private PolicyOptionsDbAdaptor mPolicyDbAdaptor;
	/**
	 * Cached ALLOW_STRING_BROWSING value, read in onCreate and again after a successful download;
	 * updateKeysRemaining uses it to show or hide the previous button.
	 */
	private boolean mbCanBrowseKeys = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mClipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		setContentView(R.layout.otc);

		// Initialise views
		mOTCContainer = (RelativeLayout) findViewById(R.id.otc_code_container);
		mOTC = (TextView) findViewById(R.id.otc_code);
		mOTC.setTypeface(Typeface.MONOSPACE);
		mOTCContainer.setVisibility(View.VISIBLE);
		mKeysRemaining = (TextView) findViewById(R.id.widget_key_view);
		mNextButton = (Button) findViewById(R.id.widget_next_button);
		mNextButton.setOnClickListener(this);
		mPrevButton = (Button) findViewById(R.id.otc_previous_button);
		mPrevButton.setOnClickListener(this);

		mUpdateKeysButton = (Button) findViewById(R.id.otc_update_keys_button);
		mUpdateKeysButton.setOnClickListener(this);

		// Database connections
		mKeysDbAdaptor = new SecurityStringsDbAdaptor(this);
		mKeysDbAdaptor.open();

		mPolicyDbAdaptor = new PolicyOptionsDbAdaptor(this);
		mPolicyDbAdaptor.open();

		mLocalDbAdaptor = new LocalSettingsDbAdaptor(this);
		mLocalDbAdaptor.open();

		// Update policies
		if ((mPolicyDbAdaptor != null) && (mPolicyDbAdaptor.isOpen()) == true) {
			// Check if browsing keys is allowed
			boolean bSecurityPolicyValue = mPolicyDbAdaptor
					.PermissionIsTrue(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING);
			// Without browsing permission the previous button is disabled and hidden. If the
			// policy database did not open, this check is skipped and mbCanBrowseKeys keeps its
			// false default.
			if (!bSecurityPolicyValue) {
				mPrevButton.setEnabled(false);
				mPrevButton.setVisibility(View.INVISIBLE);
			} else {
				mbCanBrowseKeys = true;
			}
		}

	}

	private void updateKey() {
		updateKey(true);
	}

	private void updateKey(boolean isForward) {
		if (isForward) {
			mKey = mKeysDbAdaptor.getNextKey();
		} else {
			mKey = mKeysDbAdaptor.getPrevKey();
		}

		// A missing key becomes the empty string. Its length of 0 sends it straight to
		// updateViews, where it starts a download.
		if (mKey == null) {
			mKey = "";
		}

		mKeyID = mKeysDbAdaptor.getLastRetrievedKeyID() + 1; // offset from 0
		// to 1

		// Need to determine if prompting for a PIN is needed before
		// sending the OTC to the screen

		// Shorter than 10 characters: no PIN prompt
		if (mKey.length() < 10) {
			// Display the string as it is
			mCode = mKey.toCharArray();
			updateViews();
		} else {
			// Read security policy to determine if it needs to be prompted
			boolean bPromtForPIN = this.needToPromptForPin();

			// Only keys of ten or more characters reach this point. When the policy asks for a
			// PIN, the method returns at once and mCode is set later by the dialog's buttons.
			if (bPromtForPIN) {
				promptForPinDisplayOTC();
			} else {
				// Display the OTC string in a familiar format
				mCode = ("1234567890   \n" + mKey).toCharArray();
				updateViews();
			}
		}
	}

	private void promptForPinDisplayOTC() {
		// A pin prompt dialog

		AlertDialog.Builder pinPrompt = new AlertDialog.Builder(this);
		pinPrompt.setTitle("Enter PIN:");
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER); // Numeric input
		// The PIN is entered as digits only, at most ten of them, and masked as it is typed.
		input.setFilters( new InputFilter[] { new InputFilter.LengthFilter( 10 ) } );
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pinPrompt.setView(input);

		pinPrompt.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String pin = input.getText().toString();
				// The entered PIN, which may be empty, is handed with the key to Utils to work out
				// the code that is shown.
				mCode = Utils.GetCodeFromStringUsingPin(mKey, pin).toCharArray();
				updateViews();
			}
		});

		pinPrompt.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling falls back to the same digit-row display used when no PIN is
						// required.
						mCode = ("1234567890   \n" + mKey).toCharArray();
						updateViews();
					}
				}
		);

		AlertDialog dialog = pinPrompt.show();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private boolean needToPromptForPin() {

		boolean bSecurityPolicyValue = false;

		// If the policy database cannot be opened the answer is false, so the key is shown without
		// a PIN prompt.
		if (!mPolicyDbAdaptor.isOpen()) {
			mPolicyDbAdaptor.open();
			if (!mPolicyDbAdaptor.isOpen())
				return bSecurityPolicyValue; // FALSE
		}

		bSecurityPolicyValue = mPolicyDbAdaptor.PermissionIsTrue(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN);
		return bSecurityPolicyValue;

	}

	public void onPause() {
		super.onPause();
		if (mKeysDbAdaptor.isOpen()) {
			mKeysDbAdaptor.close();
		}

		if (mLocalDbAdaptor.isOpen()) {
			mLocalDbAdaptor.close();
		}

		if (mPolicyDbAdaptor.isOpen()) {
			mPolicyDbAdaptor.close();
		}
	}

	public void onResume() {
		super.onResume();
		if (!mLocalDbAdaptor.isOpen()) {
			mLocalDbAdaptor.open();
		}

		if (!mKeysDbAdaptor.isOpen()) {
			mKeysDbAdaptor.open();
		}

		if (!mPolicyDbAdaptor.isOpen()) {
			mPolicyDbAdaptor.open();
		}

		// After reopening, a key is fetched only if the keys database is open. updateKey asks for
		// getNextKey rather than redisplaying the old mKey.
		if ((mKeysDbAdaptor != null) && (mKeysDbAdaptor.isOpen()) == true) {
			updateKey();
		}
	}

	// This is the top task bar menu
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case Home.MENU_ID_HELP:
            Intent i1 = new Intent( this, Help.class );
            i1.putExtra( "HELP_AREA", R.string.help_area_otc_text );
            startActivity( i1 );
			break;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onClick(View v) {

		if (v == mNextButton) {
			// The old code and count are cleared before fetching, so nothing stale stays visible
			// while a PIN dialog is open.
			blankViews();
			updateKey();
		} else if (v == mPrevButton) {
			blankViews();
			updateKey(false);
		} else if (v == mUpdateKeysButton) {
			// Go back to start in order to get new security strings
			resetCurrentIndex();
			promptForStringsUpdate();
		}
	}

	private void resetCurrentIndex() {
		// Need to reset to base or its not going to work properly with new
		// strings

		if (!mLocalDbAdaptor.isOpen()) {
			mLocalDbAdaptor.open();
			if (!mLocalDbAdaptor.isOpen())
				return;
		}

		try {
			mLocalDbAdaptor.setCurIndex(-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void promptForStringsUpdate() {
		try {
			new SecurityStringsDownload(this, this, this);
		} catch (SettingsException e) {
			// There are no settings
			Toast toast = Toast.makeText(
					this,
					getString(R.string.no_settings_text) + " "
							+ e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public void onStringsUpdate(Boolean result) {
		// A failed update leaves the screen as it was. A successful one rereads the browse policy,
		// refreshes the count and clears the old code.
		if (result) {
			if ((mPolicyDbAdaptor != null)
					&& (mPolicyDbAdaptor.isOpen()) == true) {
				// Check browse state
				mbCanBrowseKeys = mPolicyDbAdaptor
						.PermissionIsTrue(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING);
			}

			updateKeysRemaining();
			mOTC.setText("");
		}
	}

	private void updateViews() {
		// An empty or missing key starts a download instead of drawing anything.
		if ((mKey == null) || (mKey.equals(""))) {
			promptForStringsUpdate();
		} else {
			String displayCode = getDisplayCode(mCode);

			mOTC.setText(displayCode);

			// Now in the clipboard also
			mClipBoard.setText(displayCode);
			updateKeysRemaining();

		}

		// Widgets are refreshed in both branches, including when a download was just requested.
		Utils.updateMyWidgets(getApplicationContext(), null);
	}

	private void blankViews() {
		mOTC.setText("");
		mKeysRemaining.setText("");
	}

	@SuppressLint("DefaultLocale")
	private String getDisplayCode(char[] code) {
		// remove commas brackets and so forth from the display string.
		String strippedCode = ((Arrays.toString(code)).replace(", ", ""))
				.replace("[", "").replace("]", "");
		// Append the zero-based sequence number of the string
		long sequenceNum = mKeyID - 1;

		// Arrays.toString turns ['1','2','3'] into "[1, 2, 3]", and removing ", " and the brackets
		// gives "123". With mKeyID 5 the suffix is ",04", so the result is "123,04".
		String sequence = String.format(",%02d", sequenceNum);
		String fullCode = strippedCode + sequence;

		return fullCode;
	}

	private void updateKeysRemaining() {
		int numKeys = mKeysDbAdaptor.getKeyCount();
		int lastIndex = (int) mKeysDbAdaptor.getLastRetrievedKeyID();

		// Counts below ten get a leading zero: 7 shows as 07, while 12 stays 12.
		String strKeysRemain = (numKeys < 10) ? "0" + Integer.toString(numKeys)
				: Integer.toString(numKeys); // Display two digit number...
		// Check browse mode and hide previous button if needed.
		if (mbCanBrowseKeys) {
			// Make sure its showing
			mPrevButton.setVisibility(View.VISIBLE);
			// Previous stays disabled at the first key, that is, when the last retrieved ID is 0
			// or below.
			if (lastIndex < 1) {
				// Already at the start?
				mPrevButton.setEnabled(false);
			} else {
				mPrevButton.setEnabled(true);
			}
		} else {
			mPrevButton.setEnabled(false);
			mPrevButton.setVisibility(View.INVISIBLE);
		}

		mKeysRemaining.setText(strKeysRemain);

	}

	@Override
	public void provision() {
		startActivity(new Intent(this, Provision.class));
	}

}

package com.dalrevel.android.pinsafe.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import com.dalrevel.android.pinsafe.R;
import com.dalrevel.android.pinsafe.SettingsException;
import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;
import com.dalrevel.android.pinsafe.request.HttpRequest;
import com.dalrevel.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Contains common algorithmic code for downloading with xml
 */
public abstract class Download implements DialogInterface.OnDismissListener {
	protected Context mContext = null;
	protected ProgressDialog mProgressDialog = null;

	/**
	 * Store the message so that a failure dialog can be shown with an error
	 * message based on the type of error.
	 */
	protected String mFailureMessage = null;

	/**
	 * user settings are loaded from the database in the constructor. This
	 * reduces the amount of code which needs to be used by subclasses.
	 */
	protected Boolean mUseUCID;
	protected String mUser;
	protected String mUCID;
	protected String mWebserviceUrl;
	protected int mWebservicePort;
	protected String mWebserviceContext;

	@SuppressWarnings("unused")
	private Download() {
		// NOOP - prevent default constructor use
	}

	/**
	 * @param context
	 *            of the app for reading and writing to user settings
	 */
	public Download(Context context) throws SettingsException {
		// All settings are copied into fields and the cursor is closed, so subclasses never need
		// to touch the database.
		this.mContext = context;

		SettingsDbAdaptor settingsDbAdaptor = new SettingsDbAdaptor(mContext);
		settingsDbAdaptor.open();
		
		Cursor settings;
		try {
			settings = settingsDbAdaptor.getSettings();
		} catch (SettingsException e) {
			settingsDbAdaptor.close();
			throw e;
		}
		
		settingsDbAdaptor.close();

		// The flag is stored as an integer, with 0 meaning false.
		if(settings.getInt(settings.getColumnIndexOrThrow("use_ucid")) == 0)
			mUseUCID = false;
		else 
			mUseUCID = true;
		mUser = settings.getString(settings.getColumnIndexOrThrow("user"));
		mUCID = settings.getString(settings.getColumnIndexOrThrow("ucid"));
		// A null UCID is replaced with an empty string, so later length checks cannot throw on it.
		if(mUCID == null)
			mUCID = new String();
		mWebserviceUrl = settings.getString(settings
				.getColumnIndexOrThrow("webservice_url"));
		mWebservicePort = settings.getInt(settings
				.getColumnIndexOrThrow("webservice_port"));
		mWebserviceContext = settings.getString(settings
				.getColumnIndexOrThrow("webservice_context"));
		settings.close();

		// Web Service information needs to be available
		if (mWebserviceUrl.length() == 0) {
			throw new SettingsException("Web Service URL Not Set");
		}
		
		// User must be provided unless the UCID is used
		if (!mUseUCID && mUser.length() == 0 ) 
			throw new SettingsException("User Not Set");
	}

	protected void progressDialog(int stringID) {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(mContext.getString(stringID));
		mProgressDialog.setCancelable(true);
		// This object is notified when the dialog is dismissed, so subclasses can cancel their
		// background work from onDismiss.
		mProgressDialog.setOnDismissListener(this);
		mProgressDialog.show();

	}

	protected void successToast(int messageID) {
		Toast toast = Toast.makeText(mContext, mContext.getString(messageID),
				Toast.LENGTH_LONG);
		toast.show();
	}

	protected void failureDialog() {
		StringBuffer failureMessage = new StringBuffer(mContext.getString(
				R.string.failure_dialog_text));
		// The detail line is added only when an earlier step stored a failure message.
		if (mFailureMessage != null) {
			failureMessage.append(System.getProperty("line.separator"));
			failureMessage.append(System.getProperty("line.separator"));
			failureMessage.append("Message: ");
			failureMessage.append(mFailureMessage);
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setTitle(R.string.failure_dialog_title)
				.setMessage(failureMessage.toString()).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});

		AlertDialog failureDialog = dialogBuilder.create();
		failureDialog.show();
	}

	protected String formUrl() {
		StringBuffer fullUrl = new StringBuffer();
		fullUrl.append(mWebserviceUrl);
		fullUrl.append(":");
		fullUrl.append(Integer.toString(mWebservicePort));
		if (mWebserviceContext.indexOf("/") != 0) {
			fullUrl.append("/");
		}
		fullUrl.append(mWebserviceContext);
		fullUrl.append("/AgentXML");
		return fullUrl.toString();
	}

	/**
	 * Run a formed HttpRequest and return the result
	 * 
	 * @param request
	 */
	protected HttpResponse runHttpRequest(HttpRequest request) {
		HttpResponse response = null;
		try {
			response = request.runRequest();
		} catch (URISyntaxException e) {
			mFailureMessage = e.getMessage();
		} catch (IOException e) {
			mFailureMessage = e.getMessage();
		} catch (IllegalArgumentException e) {
			mFailureMessage = e.getMessage();
		} catch (IllegalStateException e) {
			mFailureMessage = e.getMessage();
		}
		return response;
	}

	/**
	 * Parse the content of the response with the given Xml handler.
	 * 
	 * @param xmlHandler
	 * @param response
	 * @return true if successful otherwise false
	 */
	protected Boolean runXMLParser(DefaultHandler xmlHandler,
			HttpResponse response) {
		boolean retVal = false;
		// A null response from a failed request is not parsed and counts as a failure, leaving the
		// earlier failure message in place.
		if (response != null) {
			try {
				Utils.PassInputStringToXMLreader(xmlHandler, new InputSource(response.getEntity()
						.getContent()));
				retVal = true;
			} catch (UnsupportedEncodingException e) {
				mFailureMessage = e.getMessage();
			} catch (ClientProtocolException e) {
				mFailureMessage = e.getMessage();
			} catch (IOException e) {
				mFailureMessage = e.getMessage();
			} catch (IllegalStateException e) {
				mFailureMessage = e.getMessage();
			} catch (ParserConfigurationException e) {
				mFailureMessage = e.getMessage();
			} catch (SAXException e) {
				mFailureMessage = e.getMessage();
			}
		}
		return retVal;
	}
}

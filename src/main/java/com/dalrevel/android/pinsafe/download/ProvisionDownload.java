/*
 * Provisions the device against the web service. run shows a cancellable spinner and starts a
 * background task with the URL built by the base class, the stored user and the given provision
 * code. The background step parses the reply for a UCID and, when the reply carries a policy
 * document, parses that as well. The UI step stores the UCID, switches use_ucid on, reports
 * success or failure, and can tell the Provision screen it is no longer waiting. Dismissing the
 * spinner cancels the task.
 */
package com.dalrevel.android.pinsafe.download;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;

import com.dalrevel.android.pinsafe.Provision;
import com.dalrevel.android.pinsafe.R;
import com.dalrevel.android.pinsafe.SettingsException;
import com.dalrevel.android.pinsafe.db.SettingsDbAdaptor;
import com.dalrevel.android.pinsafe.request.HttpRequest;
import com.dalrevel.android.pinsafe.request.ProvisionHttpRequest;
import com.dalrevel.android.pinsafe.xml.ProvisionXMLHandler;
import com.dalrevel.android.pinsafe.xml.SecurityPolicyXMLHandler;
import com.dalrevel.util.Utils;

import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProvisionDownload extends Download implements UrlTaskRunnable {

	private String mProvisionCode;
	private boolean mMakeCallbackWhenProvisioned = false;
	protected AsyncTask<String, String, String> mDownloadTask = null;

	/**
	 * @param context
	 *            of the app for reading and writing to user settings
	 * @param provisionCode
	 *            as set by the user
	 * @throws SettingsException 
	 */
	public ProvisionDownload(Context context, String provisionCode, boolean makeCallBackWhenProvisioned) throws SettingsException {
		// The base constructor loads the settings and rejects an empty URL, and rejects an empty
		// user only when use_ucid is off; the check below rejects an empty user in every case.
		super(context);

		this.mProvisionCode = provisionCode;
		this.mMakeCallbackWhenProvisioned = makeCallBackWhenProvisioned;
		
		//Always requires user setting
		if (mUser.length() == 0) throw new SettingsException("User Not Set");
	}

	/**
	 * Start provisioning by running the request to the web-service in the
	 * background.
	 */
	@Override
	public void run() {
		progressDialog(R.string.provision_progress_text);
		String url = formUrl();
		mDownloadTask = new DownloadUCIDTask().execute(url);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing the spinner cancels the task; onPostExecute also dismisses it, but by then
		// the task has finished, so the cancel has no effect.
		if (dialog == mProgressDialog && mDownloadTask != null) {
			mDownloadTask.cancel(true);
		}
	}

	/**
	 * Downloads the UCID and the security policy in the background
	 */
	private class DownloadUCIDTask extends AsyncTask<String, String, String> {

		protected String doInBackground(String... urls) {

			String ucid = null;

			HttpRequest request = new ProvisionHttpRequest(urls[0], mUser, mProvisionCode);
			HttpResponse response = runHttpRequest(request);
			
			ProvisionXMLHandler provisionXMLHandler = new ProvisionXMLHandler();
			Boolean parseSuccess = runXMLParser(provisionXMLHandler, response);
			
			// process the policy xml returned with the response, if any
			if(provisionXMLHandler.getPolicyXMLAsString() != null && !provisionXMLHandler.getPolicyXMLAsString().equalsIgnoreCase("")) {
				// A failure while parsing the policy is only printed; it does not stop the UCID
				// from being returned.
				try {
					SecurityPolicyXMLHandler secPolXMLHandler = new SecurityPolicyXMLHandler(mContext);
					String xmlString = provisionXMLHandler.getPolicyXMLAsString();
					Utils.PassInputStringToXMLreader(secPolXMLHandler, new InputSource(new StringReader(xmlString)));
				} catch (SAXException e) {
					e.printStackTrace();
					
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
				
			// The UCID is taken only when the main reply parsed; a null result makes onPostExecute
			// show the failure dialog with any message the base class recorded.
			if (parseSuccess) {
				ucid = provisionXMLHandler.getUCID();
			}

			return ucid;
		}

		protected void onPostExecute(String ucid) {
			Boolean success = false;
			if (ucid != null) {
				SettingsDbAdaptor settingsDb = new SettingsDbAdaptor(mContext);
				settingsDb.open();
				settingsDb.setUCID(ucid);
				// automatically change the 'Use UCID' setting to avoid need to
				// do it manually
				try {
					// getSettings inserts the default row if none exists and throws
					// SettingsException only when it still finds none.
					Cursor settings = settingsDb.getSettings();
					int useUCID = settings.getInt(settings.getColumnIndexOrThrow("use_ucid"));
					settings.close();
					// use_ucid is written only while it is still 0, so a setting that is already
					// on is left untouched.
					if(useUCID == 0) {
						settingsDb.setUseUCID(true);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SettingsException e) {
					e.printStackTrace();
				}
				
				settingsDb.close();
				success = true;
			}

			mProgressDialog.dismiss();
			if (!success) {
				failureDialog();
			} else {
				successToast(R.string.provision_success);
				
				
			}
			// let the provisioning screen know it is no longer waiting
			if (mMakeCallbackWhenProvisioned) {
				
				// When the flag is set, the context is cast to Provision, so the caller must pass
				// that screen as the context.
				Provision curScreen = ((Provision) mContext);
				if(null != curScreen) {
					curScreen.SetWaitingForProvision(false);
					curScreen.ClearProvisionCode();
				}
				
			}

		}
	}
}

/*
 * Asks the user whether to provision or to fetch fresh security strings, and on consent downloads
 * the strings off the main thread and stores them. The constructor shows one of two yes/no
 * dialogs: the provisioning question when a UCID is in use but empty, otherwise the update
 * question. A Yes on the update question shows a progress dialog and starts DownloadStringsTask.
 * Its background step posts the request and parses the strings and any embedded policy XML. Its
 * main-thread step replaces the stored keys, refreshes widgets, reports to the user and notifies
 * the update listener, while dismissing the progress dialog cancels the task.
 */
package com.dalrevel.android.pinsafe.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dalrevel.android.pinsafe.R;
import com.dalrevel.android.pinsafe.SettingsException;
import com.dalrevel.android.pinsafe.db.SecurityStringsDbAdaptor;
import com.dalrevel.android.pinsafe.request.HttpRequest;
import com.dalrevel.android.pinsafe.request.SecurityStringsHttpRequest;
import com.dalrevel.android.pinsafe.xml.SecurityPolicyXMLHandler;
import com.dalrevel.android.pinsafe.xml.SecurityStringsXMLHandler;
import com.dalrevel.util.Utils;

import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SecurityStringsDownload extends Download {
	/**
	 * Told the outcome each time a download reaches onPostExecute; a cancelled task never reaches
	 * it.
	 */
	private SecurityStringsUpdateListener mSecurityStringsUpdateListener;
	/**
	 * Invoked only from the Yes button of the provisioning dialog.
	 */
	private ProvisionListener mProvisionListener;
	
	/**
	 * Kept so onDismiss can cancel it; null until the user first accepts the update dialog.
	 */
	protected AsyncTask<String, String, String[]> mDownloadTask = null;
	
	//asks to provision first if a UCID is required but not yet set, otherwise offers the strings update
	public SecurityStringsDownload(Context context, SecurityStringsUpdateListener securityStringsUpdateListener, ProvisionListener provisionListener) throws SettingsException {
        super(context);
        mSecurityStringsUpdateListener = securityStringsUpdateListener;
        mProvisionListener = provisionListener;
        
        // The && short-circuits, so mUCID is only measured when UCIDs are in use; it must then be
        // non-null.
        if ((mUseUCID) && (mUCID.length()==0)) {
            this.addProvisionDialog();
        } else {
	        this.addDialog();
        }
	}

	/**
	 * Nothing is downloaded from this dialog; Yes hands control to the provision listener and No
	 * only cancels.
	 */
	public void addProvisionDialog()
    {
    	//Create AlertDialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext); 
	    dialogBuilder.setTitle(R.string.provision_dialog_title).setMessage(R.string.provision_dialog_text)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
	               public void onClick(DialogInterface dialog, int which){
	                   // Proceed with provisioning
	            	   mProvisionListener.provision();
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener(){
	               public void onClick(DialogInterface dialog, int which){
	                   // Close dialog
	                   dialog.cancel();
	               }
	           });
	    
	    AlertDialog provisionDialog = dialogBuilder.create();
	    
	    // Show the provision question
	    provisionDialog.show();
    }
	
	
	/**
	 * The progress dialog and the task both start from the Yes click, which runs on the main
	 * thread as AsyncTask.execute requires.
	 */
	public void addDialog()
    {
    	//Create AlertDialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext); 
	    dialogBuilder.setTitle(R.string.update_keys_dialog_title).setMessage(R.string.update_keys_dialog_text)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
	               public void onClick(DialogInterface dialog, int which){
	                   // Show progress and start downloading the security strings
	            	   progressDialog(R.string.update_keys_progress_text);
	            	   
	            	   String url = formUrl();
		     		   // Each accepted update replaces this reference with a new task, which is
		     		   // the one onDismiss cancels.
		     		   mDownloadTask = new DownloadStringsTask().execute(url);
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener(){
	               public void onClick(DialogInterface dialog, int which){
	                   // Close dialog
	                   dialog.cancel();
	               }
	           });
	    
	    AlertDialog updateDialog = dialogBuilder.create();
	    
	    // Show the update question
	    updateDialog.show();
    }
	
	@Override
    public void onDismiss(DialogInterface dialog) {
		// Only the progress dialog triggers cancellation, and only once a task exists; after
		// cancel AsyncTask calls onCancelled instead of onPostExecute, so no keys are replaced and
		// the listener is not notified.
		if ((dialog == mProgressDialog) && (mDownloadTask != null))
			mDownloadTask.cancel(true);
    }
	
	//async task for obtaining security strings from server
	private class DownloadStringsTask extends AsyncTask<String, String, String[]> {
	    //This gets called first and runs in background
	    protected String[] doInBackground(String... urls) {
			// Stays null unless the strings parse reports success; onPostExecute treats null as
			// failure.
			String[] strings = null;
			
			//create request object
			HttpRequest request = new SecurityStringsHttpRequest(urls[0], mUser, mUseUCID, mUCID);
			
			//run request object (make a request)
			HttpResponse result = runHttpRequest(request);
			
			//parse request and get result
			SecurityStringsXMLHandler xmlHandler = new SecurityStringsXMLHandler();
			Boolean success = runXMLParser(xmlHandler, result);
			
			// Any non-empty policy XML is parsed whether or not the strings parse succeeded, and
			// its parse errors are only printed, so they never change the returned strings.
			if (xmlHandler.getPolicyXMLAsString() != null && !xmlHandler.getPolicyXMLAsString().equalsIgnoreCase("")) {
				try {
					SecurityPolicyXMLHandler secPolXMLHandler = new SecurityPolicyXMLHandler(mContext);
					String xmlString = xmlHandler.getPolicyXMLAsString();
					Utils.PassInputStringToXMLreader(secPolXMLHandler, new InputSource(new StringReader(xmlString)));
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
			
			if (success)
				strings = xmlHandler.getStringArray();
			
			return strings;
	    }

	    //This gets called last and runs on main thread
	    protected void onPostExecute(String[] strings)
	    {
	    	// A null array, from a failed request or parse, skips storing and leads to the failure
	    	// dialog.
	    	Boolean success = false;
	    	if (strings != null)
	    	{
		    	//open database and store strings
		    	SecurityStringsDbAdaptor keysDb = new SecurityStringsDbAdaptor(mContext);	        
		        // The database is opened and closed around one replaceKeys call that takes the
		        // whole array, all on the main thread.
		        keysDb.open();
		        keysDb.replaceKeys(strings);
		        keysDb.close();
	        
		        //Update Widgets if they exist
		        Utils.updateMyWidgets(mContext, null);
	        
		        success = true;
	    	}
	        
	        // Dismissed before any result is shown, on both outcomes.
	        mProgressDialog.dismiss();
	        
	        if (success) {
				// Show success toast
				successToast(R.string.strings_update_success);
			} else {
	        	// Show failure dialog
				failureDialog();
	        }
	        
	        // Notified last, after the user has seen the toast or failure dialog, with the same
	        // flag.
	        mSecurityStringsUpdateListener.onStringsUpdate(success);
	    }
	}

	//listener receiving result of update
	public interface SecurityStringsUpdateListener {
		/**
		 * True only when a downloaded array was stored.
		 */
		void onStringsUpdate(Boolean success);
	}
	//listener to provision if necessary
	public interface ProvisionListener{
		void provision();
	}
}

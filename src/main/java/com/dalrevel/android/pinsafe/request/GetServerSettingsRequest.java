/*
 * Looks up a server's details by id with a plain GET to a directory service and turns the reply
 * into a user-facing message. run builds the URL from the pinsafe.directory.url system property,
 * or its default, plus the id. It reads the whole body and keeps it for getReturnedString, then
 * returns an empty message on success.
 */
package com.dalrevel.android.pinsafe.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetServerSettingsRequest {
	/**
	 * m_returnedString stays null until run has read a body.
	 */
	private String m_returnedString, m_id;
	
	public GetServerSettingsRequest() {
		
	}
	
	public GetServerSettingsRequest(String id) {
		this.m_id = id;
	}
	
	/**
	 * Returns the empty string when the body holds a zero response code, the id error text when it
	 * does not, or an error message on IOException; the body is kept even when the id is
	 * unrecognised.
	 */
	public String run() {
		String message=null;
		try {
			message="";
			HttpClient client = new DefaultHttpClient();
			String serverUrlString = System.getProperty("pinsafe.directory.url", "https://ssd.vendor.example");
			// The id is appended to the query string without URL encoding.
			HttpGet get = new HttpGet(serverUrlString+"/ssdserver/getServerDetails?id="+m_id);
			HttpResponse responseGet = client.execute(get);
			BufferedReader rd = new BufferedReader(new InputStreamReader(responseGet.getEntity().getContent()));
			String response = "";
			// Lines are joined with no separator, so line breaks are dropped before the tag
			// search.
			for (String line=null; (line = rd.readLine()) != null;){
	            response += line;
	        }
			
			//only a zero response code means the id was recognised
			if (response.indexOf("<responseCode>0</responseCode>") == -1) {
				message="The server was unable to identify the id. Please check the id and try again.";
			}
			
			m_returnedString = response;
			
		} catch (IOException e) {
			e.printStackTrace();
			// On IOException m_returnedString keeps whatever it held before.
			message="An error occured: "+e.getMessage();
		}
		
		return message;
	}

	public String getReturnedString(){
		return this.m_returnedString;
	}
}

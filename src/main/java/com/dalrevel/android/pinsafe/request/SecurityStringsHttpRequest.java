/*
 * Sends a SecurityStrings request. The constructor records whether the device is identified by
 * UCID, and runRequest posts an SASRequest holding the version and action plus either the escaped
 * Id or the escaped Username, then returns the raw response.
 */
package com.dalrevel.android.pinsafe.request;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class SecurityStringsHttpRequest extends HttpRequest {
	/**
	 * Chooses the identity element in runRequest; the username is still stored but not sent when
	 * this is true.
	 */
	private Boolean mUseUCID;
	private String mUCID;
	
	public SecurityStringsHttpRequest(String url, String user, Boolean useUCID, String UCID) {
		super(url, user);
		mUseUCID=useUCID;
	    mUCID=UCID;
	    mAction = "SecurityStrings";
	}

    public HttpResponse runRequest() throws URISyntaxException, IOException {
        //assemble http body
        StringBuffer httpBody = new StringBuffer();
        httpBody.append(TAG_XML_VERSION);
        httpBody.append(TAG_REQUEST_OPEN);
        httpBody.append(TAG_VERSION_OPEN);
        httpBody.append(SAS_VERSION);
        httpBody.append(TAG_VERSION_CLOSE);
        httpBody.append(TAG_ACTION_OPEN);
        httpBody.append(mAction);
        httpBody.append(TAG_ACTION_CLOSE);
        // With UCID ab the body is <?xml version="1.0"
        // ?><SASRequest><Version>3.1</Version><Action>SecurityStrings</Action><Id>ab</Id></SASRequest>,
        // with no Username element.
        if (mUseUCID) {
            httpBody.append(TAG_ID_OPEN);
            httpBody.append(escapeXml(mUCID));
            httpBody.append(TAG_ID_CLOSE);
        } else {
            httpBody.append(TAG_USERNAME_OPEN);
            httpBody.append(escapeXml(mUser));
            httpBody.append(TAG_USERNAME_CLOSE);
        }
        httpBody.append(TAG_REQUEST_CLOSE);
        
		// new URI throws URISyntaxException for a malformed mUrl before any connection is
		// attempted.
		HttpPost post = new HttpPost(new URI(mUrl));
        StringEntity entity = new StringEntity(httpBody.toString());
        post.setEntity(entity);
        
        // Blocks on the calling thread, which is why SecurityStringsDownload runs it from
        // doInBackground.
        return mClient.execute(post);
	}
}

/*
 * Sends a Provision request. The constructor fixes the action, and runRequest posts an SASRequest
 * holding the version, action, escaped username and escaped provision code to mUrl, then returns
 * the raw response.
 */
package com.dalrevel.android.pinsafe.request;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ProvisionHttpRequest extends HttpRequest {
	private String mProvisionCode;
	
	public ProvisionHttpRequest(String url, String user, String provisionCode) {
		super(url, user);
	    mProvisionCode = provisionCode;
    	// Set after super(url, user), which leaves mAction null.
    	mAction = "Provision";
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
        httpBody.append(TAG_USERNAME_OPEN);
        httpBody.append(escapeXml(mUser));
        httpBody.append(TAG_USERNAME_CLOSE);
        httpBody.append(TAG_PROVISION_CODE_OPEN);
        httpBody.append(escapeXml(mProvisionCode));
        httpBody.append(TAG_PROVISION_CODE_CLOSE);
        httpBody.append(TAG_REQUEST_CLOSE);
        
		// new URI throws URISyntaxException for a malformed mUrl before any network traffic.
		HttpPost post = new HttpPost(new URI(mUrl));
        // The body is sent with StringEntity's default charset and content type.
        StringEntity entity = new StringEntity(httpBody.toString());
        post.setEntity(entity);
        
        // Blocks on the calling thread until the response arrives or a 60-second timeout fires.
        return mClient.execute(post);
	}
}

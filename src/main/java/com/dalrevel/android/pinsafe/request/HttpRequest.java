/*
 * Base for the app's XML-over-HTTP requests. It holds the target URL and user, shares the
 * SASRequest tag constants and protocol version, and builds one HttpClient per instance in its
 * constructor. Subclasses set mAction and implement runRequest to assemble a body and send it with
 * mClient, using escapeXml for values placed in element text.
 */
package com.dalrevel.android.pinsafe.request;

import com.dalrevel.android.pinsafe.request.selfcert.EasySSLSocketFactory;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class HttpRequest {
    //define XML tags
    protected static final String TAG_XML_VERSION = "<?xml version=\"1.0\" ?>";
    protected static final String TAG_REQUEST_OPEN = "<SASRequest>";
    protected static final String TAG_REQUEST_CLOSE = "</SASRequest>";
    protected static final String TAG_VERSION_OPEN = "<Version>";
    protected static final String TAG_VERSION_CLOSE = "</Version>";
    protected static final String TAG_ACTION_OPEN = "<Action>";
    protected static final String TAG_ACTION_CLOSE = "</Action>";
    protected static final String TAG_USERNAME_OPEN = "<Username>";
    protected static final String TAG_USERNAME_CLOSE = "</Username>";
    protected static final String TAG_PROVISION_CODE_OPEN = "<ProvisionCode>";
    protected static final String TAG_PROVISION_CODE_CLOSE = "</ProvisionCode>";
    protected static final String TAG_ID_OPEN = "<Id>";
    protected static final String TAG_ID_CLOSE = "</Id>";
    
    //protocol version sent in every request
    protected static final String SAS_VERSION = "3.1";
	
 	//types of request (you can only instantiate the child objects)
  	public static final int TYPE_SECURITY_STRINGS = 0;
  	/**
  	 * Plain int type codes; nothing in this class reads them.
  	 */
  	public static final int TYPE_PROVISION = 1;

  	//objects
	protected HttpClient mClient = null;
	protected String mUrl;
	protected String mUser;
 	
 	/**
 	 * Null here until a subclass constructor sets it; subclasses write it between the Action tags
 	 * without escaping.
 	 */
 	protected String mAction = null;
 	
 	protected HttpResponse mResult = null;

 	/**
 	 * Private, so subclasses must call the url and user constructor.
 	 */
 	private HttpRequest() {}
 	
	public HttpRequest(String url, String user) {
	    //setup variables
		mUrl = url;
	    mUser = user;
	    
	    //setup http connection timeout
	    final int HTTP_TIMEOUT_MILLIS = 60000;
	    
        HttpParams httpParams = new BasicHttpParams();
        // 60000 ms applies both to connecting and to each wait for data, so a stalled server fails
        // after one minute per phase.
        HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT_MILLIS);
        
        // Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only http on port 80 and https on port 443 are registered, the latter through
        // EasySSLSocketFactory, so mUrl must use one of these schemes.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
         
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
              
        // Each request object owns its own client and thread-safe connection manager.
        mClient = new DefaultHttpClient(cm, httpParams);
	}
	
	//escape markup characters so values cannot alter the request XML
	protected static String escapeXml(String value) {
		// A null value passes through, and StringBuffer.append then writes the text null.
		if (value == null)
			return null;
		// & is replaced first so the & of the later entities is not escaped again; for example
		// a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Blocking call that builds the body, sends it to mUrl and returns the raw response.
	 */
	public abstract HttpResponse runRequest() throws URISyntaxException, IOException;
}

package com.dalrevel.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.dalrevel.android.pinsafe.PathUrlInfo;
import com.dalrevel.android.pinsafe.SwivelKeyWidget;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Utils {

	/**
	 * Matches the exact tag text only, so a tag with attributes is not found; returns "" when the
	 * start tag is absent, and expects the first end tag to come after the first start tag, as
	 * substring needs endIndex >= startIndex.
	 */
	public static String getItemFromTagName(String tagname,String xmlIn){
		String retVal = "";
		String stTag = "<" + tagname + ">";
		String endTag = "</" + tagname + ">";
		if( xmlIn.indexOf(stTag)==-1 ){ return retVal; }
		int startIndex = xmlIn.indexOf(stTag) + stTag.length();
		int endIndex = xmlIn.indexOf(endTag);
		retVal = xmlIn.substring(startIndex,endIndex);
		return retVal;
	}
	
	public static void updateMyWidgets(Context context, Parcelable entries){
		AppWidgetManager man = AppWidgetManager.getInstance(context);  
		// The ids of every placed SwivelKeyWidget go into the broadcast under WIDGET_IDS_KEY.
		int[] ids = man.getAppWidgetIds(new ComponentName(context, SwivelKeyWidget.class));  
		Intent updateIntent = new Intent();  
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);  
		updateIntent.putExtra(SwivelKeyWidget.WIDGET_IDS_KEY, ids);
		context.sendBroadcast(updateIntent);          
	}
	
	/**
	 * Returns true only when parsing finishes; I/O and state errors are printed and give false,
	 * while configuration and SAX errors are printed and rethrown.
	 */
	public static boolean PassInputStringToXMLreader(DefaultHandler XMLhandler, InputSource xmlSource) throws SAXException, ParserConfigurationException{
    	boolean bResult = false;
    	/* Get a SAXParser from the SAXPArserFactory. */
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // The handlers match on localName, which only a namespace-aware parser fills in.
	    spf.setNamespaceAware(true);
	    SAXParser sp=null;
	    XMLReader xr=null;
	    try{
	    	sp = spf.newSAXParser();
	    	/* Get the XMLReader of the SAXParser we created. */
	    	xr = sp.getXMLReader();
	    	/* Do not resolve external entities, where the parser allows it. */
	    	try {
	    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	} catch (SAXException e) {
	    		// feature not supported by this parser
	    	}
	    	/* Apply the given ContentHandler to the XML-Reader*/
	    	xr.setContentHandler(XMLhandler);
	     
	    	/* Parse the xml-data from the input source. */
	    	xr.parse(xmlSource);
	     
	    	/* Parsing has finished. */
	    	bResult = true;
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    } catch (ClientProtocolException e) {
	    	e.printStackTrace();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } catch (IllegalStateException e) {
	    	e.printStackTrace();
	    } catch (ParserConfigurationException e) {
	    	e.printStackTrace();
	    	throw new ParserConfigurationException(e.getMessage());    	
	    } catch (SAXException e) {
	    	e.printStackTrace();
	    	throw new SAXException(e);
	    }
	     
    	return bResult;
    }

	public static String GetCodeFromStringUsingPin(String codeString , String PIN){
    	String[] aryStrPin = GetStringArrayFromString(PIN);
   		String retVal = "";    	
    	int[] iAryPin = new int[PIN.length()];
    	// PIN digit 1 selects position 0, digit 0 selects position 9
    	for(int i = 0; i < aryStrPin.length; i++){
    		// Example: code "ABCDEFGHIJ" with PIN "1230" gives indices 0, 1, 2 and 9, so the
    		// result is "ABCJ"; a non-digit PIN character makes parseInt throw.
    		int nextNum = Integer.parseInt(aryStrPin[i]) - 1;
    		if( nextNum < 0 ) { nextNum += 10; } 
    		iAryPin[i] = nextNum;
    	}
    	String[] aryStrCode = GetStringArrayFromString(codeString);
		for(int i=0;i<iAryPin.length;i++){
    		retVal += aryStrCode[iAryPin[i]];
    	}

    	return retVal; 		
    }
	
	/**
	 * An empty string gives an empty array.
	 */
	public static String[] GetStringArrayFromString(String in)
    {
        char[] aryChar = in.toCharArray();
        String[] retAry = new String[in.length()];
        for (int i = 0; i < in.length(); i++)
        {
            retAry[i] = Character.toString(aryChar[i]);
        }
        return retAry;
    }
	
    private static String getCodeuriWithoutSchema(String uriWithoutSchema,int location) {
		// Slashes anywhere are dropped, so "/01234/56789" becomes "0123456789" and is kept.
		String code = uriWithoutSchema.substring(location).replace("/", "");
		
		// only a 10 character code is accepted
		if(code.length() != 10){
				code = ""; 	
				}
		return code;
	}

	private static int getIndexAfterHost(String uristring) {
		String httpPath = "/SwivelMobileConnector/";
		String schema = "swivel://";
		int location = -1;
		if (uristring.contains(schema) || uristring.contains(httpPath)) {
			// With only the connector path present, indexOf gives -1, so location becomes 8 and
			// the caller drops the first 8 characters.
			location = uristring.indexOf(schema) + schema.length();
			// A schema found away from the start, with no connector path, is rejected.
			if (!uristring.contains(httpPath) && !uristring.startsWith(schema)) {
				location = -1;
			}

		}
		return location;
	}

	
	public static PathUrlInfo getURLPathInfo(String uristring) {
		int location = getIndexAfterHost(uristring);
		if (location != -1) {
			String uriWithoutSchema = uristring.substring(location);
			PathUrlInfo pathUrlInforesult = null;
			// Constants are tried in declaration order; the first whose path occurs anywhere in
			// the remainder wins, and location moves to just past that path.
			for (PathUrlInfo pathUrl : PathUrlInfo.values()) {
				int index = uriWithoutSchema.indexOf(pathUrl.getPath());
				if (index != -1) {
					location = index + pathUrl.getPath().length();
					pathUrlInforesult = pathUrl;
					break;
				}
			}
			if (pathUrlInforesult == null) {
				return null;
			}
			String code = Utils.getCodeuriWithoutSchema(uriWithoutSchema, location);
			// The code is stored on the shared enum constant, so every holder of it sees this code
			// until a later call overwrites it.
			pathUrlInforesult.setCode(code);
			return pathUrlInforesult;
		}
		return null;

	}
}

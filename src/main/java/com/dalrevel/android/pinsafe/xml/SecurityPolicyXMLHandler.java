package com.dalrevel.android.pinsafe.xml;

import android.content.Context;

import com.dalrevel.android.pinsafe.db.PolicyOptionsDbAdaptor;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Applies policy elements in the format written by the provision handler (id and innerValue
 * attributes) to the stored policy table and saves it.
 */
public class SecurityPolicyXMLHandler extends DefaultHandler {

	private static final int NONE = 0;
	private static final int POLICIES = 1;
	private static final int POLICY = 2;

	private boolean bInsidePolicies = false;

	private PolicyOptionsDbAdaptor m_dbAdap = null;
	private Hashtable<Integer, String> m_tblPolicies = null;
	private Context m_context = null;
	
	// application settings
	private String strPromptForPin = "";
	private String strAllowedToPromptForPin = "";
	private boolean m_bHasProcessedAllowStringBrowsing = false;
	
	
	public SecurityPolicyXMLHandler(Context ctx)
	{
		m_context = ctx;
	}
	
	public void endDocument() throws SAXException {
		
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                              String qName, Attributes atts) throws SAXException {
       
    	if(localName.equalsIgnoreCase("policies")) {
			bInsidePolicies = true;
			// Reset per policies section so a missing allowUserToBrowseStrings entry is detected
			// at its end.
			m_bHasProcessedAllowStringBrowsing = false;
			// Without a context no table is loaded and every policy element is ignored.
			if (m_context != null)
			{
				// An adaptor left open by an unclosed earlier section is closed before it is replaced.
				if (m_dbAdap != null) m_dbAdap.close();
				m_dbAdap = new PolicyOptionsDbAdaptor(m_context);
				m_dbAdap.open();
				m_tblPolicies = m_dbAdap.getCurrentlyStoredPolicyTable();
			}
		} 
		 else if(localName.equalsIgnoreCase("policy")) {
			 if (m_tblPolicies != null)
			 {
				String strAppSettings = atts.getValue("id");
				// A policy without an id attribute makes this throw NullPointerException.
				if (strAppSettings.equalsIgnoreCase("promptForPinOTCExtraction")){
					strPromptForPin = atts.getValue("innerValue");
					// An empty element has no innerValue and counts as not yet read.
					if (strPromptForPin == null) strPromptForPin = "";
				} else if(strAppSettings.equalsIgnoreCase("allowToSetPromptForPin")){
					strAllowedToPromptForPin=atts.getValue("innerValue");
					if (strAllowedToPromptForPin == null) strAllowedToPromptForPin = "";
				}
				
				// both application settings must have been read before they are applied
				if ( (strAppSettings.equalsIgnoreCase("promptForPinOTCExtraction") ||
					  strAppSettings.equalsIgnoreCase("allowToSetPromptForPin")) &&
					   strPromptForPin.equalsIgnoreCase("") == false && strAllowedToPromptForPin.equalsIgnoreCase("") == false) {
					// see if the user has allow to set true and xml as ON. If they
					// have disabled the xml key then ignore the xml key and switch to false
					if ( m_dbAdap.PermissionIsTrue(PolicyOptionsDbAdaptor.ALLOWED_TO_SET_AUTO_EXTRACT_OTC) && 
						 strAllowedToPromptForPin.equalsIgnoreCase("ON")) {
						
						// do nothing we will leave as is,
					}else{ // do setting of two permissions
						if (strPromptForPin.equalsIgnoreCase("ON"))
						{
							m_tblPolicies.put(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN, "TRUE");
						}else{
							m_tblPolicies.put(PolicyOptionsDbAdaptor.PROMPT_FOR_PIN, "FALSE");
						}
						// set allow to set prompt pin
						if (strAllowedToPromptForPin.equalsIgnoreCase("ON"))
						{
							m_tblPolicies.put(PolicyOptionsDbAdaptor.ALLOWED_TO_SET_AUTO_EXTRACT_OTC, "TRUE");
						}else{
							m_tblPolicies.put(PolicyOptionsDbAdaptor.ALLOWED_TO_SET_AUTO_EXTRACT_OTC, "FALSE");
						}
						
						m_dbAdap.save(m_tblPolicies);
					}
					strPromptForPin = "";
					strAllowedToPromptForPin = "";
				}

			
			
				if(atts.getValue("id").equalsIgnoreCase("allowUserToBrowseStrings")){
	      
					m_bHasProcessedAllowStringBrowsing = true;
	      
					String strValue = atts.getValue("innerValue");
				
					// An empty element has no innerValue and counts as not ON.
					if ("ON".equalsIgnoreCase(strValue))
					{
						m_tblPolicies.put(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING, "TRUE");
					}else{
						m_tblPolicies.put(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING, "FALSE");
					}

				}
        
			}
		}
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
   
    	if(localName.equalsIgnoreCase("policies")) {
    	
    		bInsidePolicies = false;

    		// We didn't find it, so string browsing is not allowed
			if (!m_bHasProcessedAllowStringBrowsing) {
				// The table is null here when no context was given, so this end tag would throw
				// NullPointerException.
				m_tblPolicies.put(PolicyOptionsDbAdaptor.ALLOW_STRING_BROWSING, "FALSE");
			}
    		
    		// The table is saved even if nothing changed; the adaptor is then closed and dropped,
    		// so a second policies section reopens it.
    		m_dbAdap.save(m_tblPolicies);
    		m_dbAdap.close();
			m_dbAdap = null;	    	
   
    	} 
    	
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {    	
    	
    }

       	
}

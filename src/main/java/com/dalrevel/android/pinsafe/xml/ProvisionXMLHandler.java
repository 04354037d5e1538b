/*
 * Reads a provisioning reply through SAX callbacks and keeps two results: the text of the Id
 * element and a rewritten copy of the policies section. startElement stores the current element
 * kind, characters routes text by that kind, and endElement closes copied tags and resets the
 * kind. Inside policies, each policies or policy tag is rewritten through an XmlSerializer, with
 * element text stored as an innerValue attribute. endDocument rejects the reply unless the Result
 * text is PASS.
 */
package com.dalrevel.android.pinsafe.xml;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class ProvisionXMLHandler extends DefaultHandler {
	
	private static final int NONE = 0;
	private static final int VERSION = 1;
	private static final int REQUEST_ID = 2;
	private static final int RESULT = 3;
	private static final int ID = 4;
	private static final int POLICIES = 5;
	/**
	 * Set by startElement and read by characters and endElement; it stays POLICIES after a closing
	 * policy tag until the closing policies tag resets it.
	 */
	private int mCurrentElement = NONE;
	
	private String mVersion = null;
	private String mRequestID = null;
	private String mResult = null;
	private String mId = null; 	
	private XmlSerializer m_xmlSerializer = null;
	private StringWriter m_xmlWriter = null;
	private String m_outputString = null;
	
    public void endDocument() throws SAXException {
    	// Compared case-sensitively against the joined Result text, so " PASS " with surrounding
    	// spaces or "pass" also throws.
    	if(!mResult.equals("PASS")){
			throw new SAXException("Provision Failure");
		}
    	
    }

    @Override
    public void startElement(String namespaceURI, String localName,
              String qName, Attributes atts) throws SAXException {
       
    	// Resetting first means text inside any element not matched below is ignored.
    	mCurrentElement = NONE;
		String tagToAdd = "";
		
    	 if (localName.equalsIgnoreCase("version")) {
			mCurrentElement = VERSION;
		 } else if(localName.equalsIgnoreCase("RequestID")) {
			mCurrentElement = REQUEST_ID;
		 } else if(localName.equalsIgnoreCase("Result")) {
			mCurrentElement = RESULT;
		 } else if(localName.equalsIgnoreCase("Id")) {
			 mCurrentElement = ID;
		 } else if(localName.equalsIgnoreCase("policies")) {
			mCurrentElement = POLICIES;
			// A new writer and serializer are made for each policies element, dropping anything
			// copied before; policy tags rely on this having happened first.
			try {
  				m_xmlWriter = new StringWriter();
				m_xmlSerializer = Xml.newSerializer();
				m_xmlSerializer.setOutput(m_xmlWriter);
				m_xmlSerializer.startDocument("UTF-8", true);
			} catch (IllegalArgumentException e) {
	  			e.printStackTrace();
	  		} catch (IllegalStateException e) {
	  			e.printStackTrace();
	  		} catch (IOException e) {
	  			e.printStackTrace();
	  		}
			tagToAdd = "Policies";
		} else if(localName.equalsIgnoreCase("policy")) {
			tagToAdd = "Policy";
			mCurrentElement = POLICIES;
		}
        
		if (tagToAdd.equalsIgnoreCase("") == false) {
	    	try {
	  			m_xmlSerializer.startTag("", tagToAdd);
	  			
	  	        for(int i = 0; i < atts.getLength(); i++) {
	  	          // Attributes are copied by qualified name with an empty namespace.
	  	          m_xmlSerializer.attribute("", atts.getQName(i), atts.getValue(i));
	  	        } 
	  		} catch (IllegalArgumentException e) {
	  			e.printStackTrace();
	  		} catch (IllegalStateException e) {
	  			e.printStackTrace();
	  		} catch (IOException e) {
	  			e.printStackTrace();
	  		}
		}
    }

    public void endElement(String uri, String localName, String qName)
                              throws SAXException {
      
    	// Handle our policies here
    	if (mCurrentElement == POLICIES)
    	{
    		// While in the policies state, only policy or policies may close; any other closing
    		// tag aborts the parse with SAXException.
    		if (localName.equalsIgnoreCase("policy"))
    		{
    			try {
					m_xmlSerializer.endTag("", "Policy");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		} else if (localName.equalsIgnoreCase("policies"))
    		{
    			mCurrentElement = NONE;
    			try {
    				m_xmlSerializer.endTag("", "Policies");
    				m_xmlSerializer.endDocument();
    				
    				// m_outputString is set only here, when the closing policies tag is seen.
    				m_outputString = m_xmlWriter.toString();
    				m_xmlWriter.close();
    			} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    			
    		} else
    			throw new SAXException("Unrecognized element in the Policies section: " + localName);
    	} else
    		mCurrentElement = NONE;
    }

    public void characters(char ch[], int start, int length)
            throws SAXException {
    	
    	if (mCurrentElement == VERSION) {
			mVersion = new String(ch, start, length);
		} else if(mCurrentElement == REQUEST_ID) {
			mRequestID = new String(ch, start, length);
		} else if(mCurrentElement == RESULT) {
			// A value may arrive in several characters calls, so the chunks are joined.
			mResult = (mResult == null ? "" : mResult) + new String(ch, start, length);
		} else if(mCurrentElement == ID) {
			mId = (mId == null ? "" : mId) + new String(ch, start, length);
		} else if(mCurrentElement == POLICIES) {
			try {
				String strValue = new String(ch, start, length);
				// Text becomes an attribute of the tag just opened, so <policy id="x">ON</policy>
				// is copied as a Policy element with id="x" and innerValue="ON".
				m_xmlSerializer.attribute("", "innerValue", strValue);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

   }
    /**
     * Returns the joined Id text, or null if the reply had none.
     */
    public String getUCID(){
    	
		return mId;
	}
    /**
     * Null until a closing policies tag has been processed.
     */
    public String getPolicyXMLAsString(){
    	return m_outputString;
    }
}

package com.meldalia.android.parsing;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the HTML field of a preview to generate the URL of
 * either an IFRAME or a VIDEO.
 * 
 */
public class WebViewHandler extends DefaultHandler{


	private String url = "";

	private boolean sent = false;
	private int type = 0;

	@Override
	public void startDocument() throws SAXException {
		System.out.println("START DOCUMENT");
	}

	@Override
	public void endDocument() throws SAXException {
		System.out.println("END DOCUMENT");
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {

		try {
			if (localName.equals("iframe")) {
				// Type 0 means iframe and 1 means video. A later iframe or video element overrides
				// both type and url.
				type = 0;
				// Takes the src attribute. Without one, getValue returns null.
				url = atts.getValue("", "src");
			}
			if (localName.equals("video")) {
				type = 1;
				url = atts.getValue("", "src");
			}
			if (localName.equals("td")) {
				// Set by any td element and never cleared.
				sent = true;
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) { 
	}

	public String getUrl() {
		return url;
	}

	public int getType(){
		return type;
	}

	public boolean getSent(){
		return sent;
	}



}

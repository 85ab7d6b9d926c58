/*
 * Collects SQL text during a SAX parse: the text of the first query element becomes the create
 * statement, and the text of each later query element becomes one insert statement.
 * Parsing.parsingVirtualTable sets an instance as the content handler and reads both results
 * through the getters after the parse.
 */
package com.meldalia.android.parsing;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler{
	private String createQuery;
	private String tempInsert = null;
	private boolean inQuery = false;
	private boolean inCreateQuery = false;
	/**
	 * Counts the query elements started so far; zero means the next one is the first, whose text
	 * goes to createQuery.
	 */
	private int cont = 0;
	/**
	 * Counts text chunks appended to tempInsert; zero makes the next chunk start a new string
	 * instead of appending.
	 */
	private int tempCont=0;
	private Vector<String> insertQuery = new Vector<String>();
	private boolean inValue = false;

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {

		try {
			if (localName.equals("query") && cont == 0) {
				inCreateQuery = true;
				inValue = true;

				cont++;

			}else if (localName.equals("query")){
				inCreateQuery = false;
				inValue = true;
				cont++;

			}


		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException { 

		if (localName.equals("query")) {
			inValue = false;
		}

		// Runs on every end tag, so a pending insert text is stored once, then cleared and its
		// counter reset for the next query.
		if (tempInsert != null) {
			insertQuery.add(tempInsert);
			tempInsert = null;
			tempCont = 0;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String chars = new String(ch, start, length);

		if (inValue) {
			if (inCreateQuery) {
				createQuery = createQuery == null ? chars : createQuery + chars;
			}else {
				if (tempCont==0) {
					tempInsert = chars;
				}else {
					tempInsert = tempInsert + chars;
				}
				tempCont++;
			}
		}	
	}
	public String getCreateQuery() {
		return createQuery;
	}

	public Vector<String> getInsertQuery() {
		return insertQuery;
	}


}

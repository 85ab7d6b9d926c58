package com.meldalia.android.parsing;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Parsing {
	private static String createQuery;
	private static Vector<String> insertQuery = new Vector<String>();

	public static void parsingVirtualTable(String path) throws Exception {

		//Creamos la factoria
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		//Creamos el parser a través de la factoría
		SAXParser sp = spf.newSAXParser();
		//Creamos un objeto XMLReader a través del parser
		XMLReader xr = sp.getXMLReader();
		//Creamos un objeto de nuestro handler personalizado
		SaxHandler dataHandler = new SaxHandler();
		//Se asigna al XMLReader nuestro handler personalizado
		xr.setContentHandler(dataHandler);
		//No se resuelven entidades externas
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity (DTD or entity reference) resolves to empty input, so
				// parsing never reads files or URLs named inside the document.
				return new InputSource(new StringReader(""));
			}
		});
		//parse the document
		try { 

			// Parse errors are printed and swallowed. The queries below are still taken from
			// whatever the handler collected before the failure.
			FileInputStream in = new FileInputStream(path);
			xr.parse(new InputSource(in));
			in.close();

		} catch (Exception e) {
			System.out.println("parsing error");
			e.printStackTrace();
		}
		createQuery = dataHandler.getCreateQuery();
		insertQuery = dataHandler.getInsertQuery();

	}

	public static String getCreateQuery(String idCatalog) {
		String tableName = "search_" + idCatalog;
		// Built from idCatalog alone, not from the parsed text. For example, idCatalog "12" gives
		// "CREATE VIRTUAL TABLE search_12 USING FTS3(...)".
		String query = "CREATE VIRTUAL TABLE " + tableName + " USING FTS3(pid INTEGER, did INTEGER, text TEXT)";
		return query;
	}	


	/**
	 * Returns the vector from the last parse, or the empty initial vector if no parse has run.
	 */
	public static Vector<String> getInsertQuery(){
		return insertQuery;

	}




}

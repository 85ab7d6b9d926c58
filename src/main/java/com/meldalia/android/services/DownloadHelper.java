/*
 * Downloads and parses the XML that describes catalogs, then fetches and lays out each catalog's
 * files on local storage. getCatalogs lists the available catalogs, marks those with a newer
 * server version and fills the version-control table. downloadCatalog builds a Catalog of pages,
 * placeholders and widgets and caches its XML. downloadDB, downloadZip and downloadPage then fetch
 * zip archives into the folders that FSUtils gives. processImageFile, processPdfFile and
 * generateLandscapeImage write the JPEG variants from the copied files. All requests go through
 * one shared HTTP client held by a singleton, and every public entry point catches its own
 * exceptions and reports failure through its return value.
 */
package com.meldalia.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.meldalia.android.BaseActivity;
import com.meldalia.android.MeldaliaActivity;
import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.database.DatabaseAdapter;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.utils.Decompress;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;
import com.meldalia.android.utils.ManageCookie;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Kept as one process-wide instance so that every caller shares the same HTTP client, the same
 * FSUtils folder layout and the HD flag; obtain it only through getInstance.
 */
public class DownloadHelper {

	/**
	 * Log tag used by every Log call in this class.
	 */
	private static final String TAG = "DownloadHelper";

	/**
	 * Name of the SharedPreferences file where makeLogin stores the credentials after a successful
	 * login.
	 */
	public static final String PREFS_NAME = "CT_PREFERENCES";

	/**
	 * The Context passed to the first getInstance call, kept for the life of the singleton;
	 * getUrlAboutZip casts it to BaseActivity, and it also resolves cache folders, preferences,
	 * resources and the window service.
	 */
	private Context activity;
	
	/**
	 * Source of every catalog, page, image and PDF folder path used when saving and converting
	 * files.
	 */
	FSUtils utils;
	
	/**
	 * Shared client built by getThreadSafeClient, so requests issued from several threads reuse
	 * one connection manager.
	 */
	private DefaultHttpClient client;
	
	/**
	 * Lazily created by getInstance; stays null until the first call.
	 */
	private static DownloadHelper instance;
	
	/**
	 * Defaults to true; only setSupportsHD changes it, and it decides whether
	 * generateLandscapeImage writes the HD tier.
	 */
	private boolean supportsHd = true;
	
	/**
	 * Set afresh by each downloadDB call and closed at the end of that call.
	 */
	DatabaseAdapter dbHelper;

	/**
	 * Private so that instances come only from getInstance; builds the FSUtils helper and the
	 * thread-safe client once.
	 */
	private DownloadHelper(Context activity) {
		this.activity = activity;
		this.utils = new FSUtils(activity);
		this.client = getThreadSafeClient();
	}
	
	
	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance;
	 * the Context passed on later calls is ignored.
	 */
	public static synchronized DownloadHelper getInstance(Context activity) {
		if(instance == null) {
			instance = new DownloadHelper(activity);
		}
		return instance;
	}
	
	
	  /**
	   * Builds a throwaway default client only to borrow its parameters and scheme registry, then
	   * wraps them in a ThreadSafeClientConnManager so the returned client can serve concurrent
	   * requests.
	   */
	  public DefaultHttpClient getThreadSafeClient() {
		    DefaultHttpClient client = new DefaultHttpClient();
		    ClientConnectionManager mgr = client.getConnectionManager();
		    HttpParams params = client.getParams();
		    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
		            mgr.getSchemeRegistry()),params);
		    return client;
	  }

	  
	  
	  /**
	   * Posts the credentials as a form and treats the reply as XML whose root element's text
	   * decides the result; any network or parse exception yields false.
	   */
	  public boolean makeLogin(String stringUrl, String username, String password) {
		  
		  // Stays false unless the server replies with the expected word, so a reply of "no" and a
		  // failed request look the same to the caller.
		  boolean result = false;
		  
		  try {
			  
	            
				// The request goes out without the cookie context used by the other requests in
				// this class.
				HttpPost httppost = new HttpPost(stringUrl);
				
				// Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        // The form field names username and password are what the server reads; changing
		        // them breaks login.
		        nameValuePairs.add(new BasicNameValuePair("username", username));
		        nameValuePairs.add(new BasicNameValuePair("password", password));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        // Execute HTTP Post Request
		        HttpResponse response = client.execute(httppost);
		        
		        // The response body is parsed directly from the stream, so a reply that is not XML
		        // throws and ends in the catch below.
		        InputStream is = response.getEntity().getContent();
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				// parse the catalog document into a tree Document
				Document doc = db.parse(is);
				Element docEl = doc.getDocumentElement();
				
				// The whole text of the root element is compared, so a reply root holding "Yes" or
				// "YES" also counts as a successful login.
				String valueReturned = docEl.getTextContent();
				if(valueReturned.compareToIgnoreCase("yes") == 0) {
					result = true;
		  
					//login ok: salvo in memoria le credenziali
					SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, 0);
			        SharedPreferences.Editor editor = settings.edit();
			        
			        editor.putString("username", username);
			        editor.putString("password", password);
			        editor.commit();
				}
		        
		}

		catch (Exception e) {
			// Failures are only printed; the caller learns of them only through the false result.
			e.printStackTrace();
			result = false;
		}
		  return result;
	  }
	  
	  

	  /**
	   * Copies the stream to catalog.xml in the app cache folder, replacing any earlier copy, so
	   * getCatalogs and getUrlAboutZip can read the list offline.
	   */
	  private void saveData(InputStream is) {
			try {
				File file = new File(activity.getCacheDir(),"catalog.xml");
				OutputStream output = new FileOutputStream(file);

				// Copies in 1024-byte chunks until read reports end of stream with -1.
				byte data[] = new byte[1024];
				int count;

				while ((count = is.read(data)) != -1) {
					output.write(data, 0, count);

				}

				output.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The offline_pref storage flag is set to true after the copy attempt, whether or not
			// it succeeded.
			SharedPreferences prefs = activity.getSharedPreferences("offline_pref", 0);
			SharedPreferences.Editor prefEdit = prefs.edit();
			prefEdit.putBoolean("storage", true);
			prefEdit.commit();
		}
	    
	  
	  
	  /**
	   * Reads the catalog list (online from the given address, offline from the cached
	   * catalog.xml) and, when online, downloads and unpacks the archive named by its first
	   * urlaboutuszip element.
	   */
	  public void getUrlAboutZip (String urlCatalog){
		  try {
			  
			  InputStream is = null;
			  // The stored Context must be a BaseActivity here; otherwise the cast throws and the
			  // exception is only printed.
			  boolean isOnline = ((BaseActivity)this.activity).isOnline();
			  if(isOnline){
				  HttpGet httpGet = new HttpGet(urlCatalog);
				  // Sends the request with the cookie context that ManageCookie builds from the
				  // activity, as all the catalog downloads do.
				  HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
				  is = httpResponse.getEntity().getContent();
			  }
			  else {
					// Offline, the copy that saveData last wrote is used; if none exists the
					// FileInputStream throws and the method ends in the catch.
					File file = new File(activity.getCacheDir(),"catalog.xml");
					is = new FileInputStream(file);
				}
			  
			  	   
			   	   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				   DocumentBuilder db = dbf.newDocumentBuilder();
				   // parse the catalog document into a tree Document
				   Document doc = db.parse(is);
				   // The stream can be closed as soon as parsing ends, because the DOM tree holds
				   // everything read from it.
				   is.close();
				   Element docEl = doc.getDocumentElement();
				   
				   String url = null;
				   
				   // getElementsByTagName searches the whole tree, so the element is found at any
				   // depth.
				   NodeList catalogsList = docEl.getElementsByTagName("urlaboutuszip");
				   
				   if (catalogsList != null && catalogsList.getLength() > 0) {
					   // only the first one is used
					   Element urlaboutus = (Element) catalogsList.item(0);
					   // Takes the text of the element's first child; an empty urlaboutuszip
					   // element has no child and throws here.
					   url =urlaboutus.getFirstChild().getNodeValue();
					}
				   
				   String html = null;
				   
					   // The archive is fetched only when online, since the offline branch has no
					   // network; offline the method only parses the cached list.
					   if (url != null && isOnline == true){	//controllo se e' online
						   System.out.println("********************* url : "+ url + " ***************************");
						   getAboutHtml(url);	
					   }
				   
				   
				   System.out.println("********************* html che ritorno all activity : "+ html + " ***************************");
			  
		  	}
		  	catch (Exception e) {
		  		e.printStackTrace();
		  		}
		  }
	  
	  
	  /**
	   * Compares the server version with the one stored in the version-control database for this
	   * catalog id. A catalog seen for the first time is recorded with its current version and
	   * reports no update. For example, stored 3 and server 4 returns true and sets cp's version
	   * to 4, while server 3 returns false. The stored version itself is not changed here.
	   */
	  private boolean checkUpdateAvailable(Integer version, String catalogId, CatalogPlaceholder cp) {
		  
		  
		  	boolean result = false;
			
			// retrieve previous version from version control db
		  	DatabaseHelper db_helper = new DatabaseHelper(activity);
			// Opens a writable connection because the first sighting of a catalog inserts a row.
			SQLiteDatabase db_conn = db_helper.getWritableDatabase();
			
			Cursor cursor = new VersionControl().getVersionFromCatalog(db_conn, catalogId);
			
			if (cursor.moveToFirst()) {
				// extract vars
				Integer versionStorage = Integer.parseInt(cursor.getString(cursor.getColumnIndex("version")));
				// Only a strictly greater server version counts, so an equal or lower one gives
				// false.
				if (version > versionStorage) {
					result = true;
					cp.setVersion(version);
					
					// Cursor, connection and helper are closed before this early return, as on the
					// common path below.
					if (cursor != null) {
						cursor.close();
					}
					
					db_conn.close();
					db_helper.close();
					
					return result;
				}
			}
			else {
				// add current info to version control db
				new VersionControl().addCatalog(db_conn, catalogId, version);
			}
			if (cursor != null) {
				cursor.close();
			}
			
			db_conn.close();
			db_helper.close();

			return result;
			
		}

	  
	  /**
	   * Downloads the archive at url and hands the whole response to Decompress.uncompress, which
	   * unpacks it for the activity; unpack errors are printed, while request errors go to the
	   * caller.
	   */
	  private void getAboutHtml(String url) throws ClientProtocolException, IOException {

		  HttpGet httpGet = new HttpGet(url);
		  HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
		  try {
		    	Decompress.uncompress(httpResponse, this.activity);
		            
		    } catch (Exception e) {
		      e.printStackTrace();
		    } 
	}
	  
	  
	   
	  /**
	   * Builds the list of visible catalogs from the catalog XML. With param "no_login" it
	   * refreshes the cached catalog.xml when online and then reads that cache; any other param
	   * reads catalog_login.xml from the cache. Each entry records whether a newer version exists,
	   * by comparing with the version-control database. A parse error part way through is logged,
	   * and the catalogs added before it are still returned.
	   */
	  public List<CatalogPlaceholder> getCatalogs(String stringUrl, MeldaliaActivity activity, String param) {
		  
			List<CatalogPlaceholder> catalogs = new ArrayList<CatalogPlaceholder>();
			try {
			
				InputStream is = null;
				
				//leggo il catalogo non_login (online o dalla cache) oppure quello login dalla cache, in base al parametro
				if("no_login".equals(param)){
					// Online, the fresh reply is first written to the cache by saveData, so both
					// online and offline paths parse the same file.
					if(activity.isOnline()){
						HttpGet httpGet = new HttpGet(stringUrl);
					
						HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
					
						saveData(httpResponse.getEntity().getContent());
					}
					// online, the answer saved just now; offline, the last one saved
					File file = new File(activity.getCacheDir(),"catalog.xml");
					is = new FileInputStream(file);
				}
				
				else{
					// catalog_login.xml is only read here; the method expects another part of the
					// app to have written it, and if it is missing the FileInputStream throws and
					// an empty list is returned.
					File file = new File(activity.getCacheDir(),"catalog_login.xml");
					is = new FileInputStream(file);
				}	
				
				
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				// parse the catalog document into a tree Document
				Document doc = db.parse(is);
				is.close();
				Element docEl = doc.getDocumentElement();
				Log.v(TAG,"catalogs childs:" + docEl.getChildNodes().getLength());
				
				String hasUsers = null;
				   //controllo che sul tag hasusers(se sono presenti username e password CT) abbia valore 1
				 if(	docEl.getElementsByTagName("hasusers").item(0) != null)
					 hasUsers =docEl.getElementsByTagName("hasusers").item(0).getFirstChild().getNodeValue();
				 
				 // The login button is shown only for the exact text "1"; an absent tag or any
				 // other value leaves it hidden.
				 if (hasUsers != null && "1".equals(hasUsers)){
					 activity.showLoginButton();
				 }
				 
				NodeList catalogsList = docEl.getElementsByTagName("catalog");
				
				if (catalogsList != null && catalogsList.getLength() > 0) {
		
					// Every catalog element anywhere in the document is processed, in document
					// order.
					for (int i = 0; i < catalogsList.getLength(); i++) {
		
						Element catalog = (Element) catalogsList.item(i);
						// isprotected, name, version and isvisible are required; a missing one
						// throws a NullPointerException, which ends the loop through the outer
						// catch.
						String isProtected =catalog.getElementsByTagName("isprotected").item(0).getFirstChild().getNodeValue();
						String catalogId = catalog.getAttribute("id");
		
						String name = catalog.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
						String version = catalog.getElementsByTagName("version").item(0).getFirstChild().getNodeValue();
						// A version that is not a whole number throws NumberFormatException,
						// ending the loop the same way.
						Integer versionInt = Integer.parseInt(version);
						// Without preview mode these stay "-1", so expire and last preview are
						// stored as -1; in preview mode both tags become required.
						String expiry = "-1";
						String last_preview = "-1";
						if (isPreview() == true) {
							expiry = catalog.getElementsByTagName(
									"expiry").item(0).getFirstChild().getNodeValue();
							last_preview = catalog.getElementsByTagName(
								"last_preview").item(0).getFirstChild().getNodeValue();
						}
						
						String isVisible = catalog.getElementsByTagName("isvisible").item(0).getFirstChild().getNodeValue();
						
						// Only the exact value "0" hides a catalog; any other text, such as "1" or
						// "no", keeps it, and a hidden catalog never reaches checkUpdateAvailable.
						if(!isVisible.equals("0")){
		
							String thumbsmallurl = catalog.getElementsByTagName("thumbsmallurl").item(0).getFirstChild().getNodeValue();
							String thumbbigurl = catalog.getElementsByTagName("thumbbigurl").item(0).getFirstChild().getNodeValue();
							String xmlstructureurl = catalog.getElementsByTagName("xmlstructureurl").item(0).getFirstChild().getNodeValue();
		
							CatalogPlaceholder cp = new CatalogPlaceholder();
							cp.setCatalogVersion(Integer.parseInt(version));
							cp.setExpire(Long.parseLong(expiry));
							cp.setLastPreview(Long.parseLong(last_preview));
							cp.setCatalogCode(catalogId);
							cp.setCatalogName(name);
							// Any value other than the exact string "1" marks the catalog as not
							// protected.
							if("1".equals(isProtected)){// protected catalog
								cp.setIsProtected(true);
							}else{
								cp.setIsProtected(false);
							}
							cp.setThumbBigUrl(thumbbigurl);
							cp.setThumbUrl(thumbsmallurl);
							cp.setStructureUrl(xmlstructureurl);
							        	
							// Runs only for visible catalogs, so a hidden catalog gets no row in
							// the version-control table.
							if (checkUpdateAvailable(versionInt, catalogId, cp)) {
								cp.setUpdate("1");
								cp.setUpdating(false);
							}
							else {
								cp.setUpdate("0");
								cp.setUpdating(false);
							}
		
							// The thumbnail file name is the last path segment of its address; for
							// example a thumbsmallurl ending in "thumbs/c12.jpg" gives "c12.jpg",
							// which is the name downloadCover saves under.
							String[] splitsThumb = thumbsmallurl.split("/");
							cp.setThumbName(splitsThumb[splitsThumb.length-1]);
							
							String[] splitsThumbBig = thumbbigurl.split("/");
							cp.setThumbBigName(splitsThumbBig[splitsThumbBig.length-1]);
		
							catalogs.add(cp);
						}
		
					}
		
				}
			
					
			} catch (Exception e) {
				
				
				// Catches everything, including NullPointerException from missing tags, so the
				// method never throws and always returns a list.
				Log.e(TAG, "parsing error", e);
			}
			
			return catalogs;
		}
	  
		/**
		 * Preview mode is chosen by the is_preview string resource; only the exact text "true"
		 * turns it on.
		 */
		private boolean isPreview() {
			return activity.getString(R.string.is_preview).equals("true");
		}
	
	
		
		
	  /**
	   * Builds the Catalog tree for one catalog id. A catalog.xml already in the catalog folder is
	   * used as is; otherwise the XML is fetched, the stored cookie preferences are cleared and a
	   * copy is saved for the next call. Returns null if the XML cannot be read or lacks a
	   * required catalog field; an error after that point returns the Catalog with the pages added
	   * so far.
	   */
	  public Catalog downloadCatalog(String catalogId,String catalogUrl) {
		  
			Catalog catalog = null;
			Log.w(TAG, catalogUrl);
			try {
				
				/* first if it is there, use catalog as result */  
				File catalogXML = new File(utils.getCatalogPath(catalogId) + File.separator + "catalog.xml");
				// Parsing comes before any use of the document, so a failed fetch or bad XML
				// leaves catalog null.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc;
				
				if (catalogXML.exists()) {
					// Once cached, the file is used even if catalogUrl now points to newer
					// content; removing the catalog folder is what forces a fresh download.
					doc = db.parse(catalogXML);
				} else {
					HttpGet httpGet = new HttpGet(catalogUrl);
					HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
					InputStream is = httpResponse.getEntity().getContent();
					// parse the catalog document into a tree Document
					doc  = db.parse(is);
					// reset the stored cookie
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor prefEditor = prefs.edit();	
					// The two cookie keys are blanked in the default preferences after the first
					// fetch of this catalog.
					prefEditor.putString("cookie_ctasroac_value", "");
					prefEditor.putString("cookie_ctasroac_domain", "");
					prefEditor.putString("", "");
					prefEditor.commit();
					//saving a copy of this catalog xml
					FileOutputStream fstream = new FileOutputStream(catalogXML);
					// The parsed document is written back out by FSUtils, so the saved copy is the
					// serialized tree rather than the raw response bytes.
					utils.printDocument(doc, fstream); 
					fstream.close();
				}
				
				Element docEl = doc.getDocumentElement();
				
				
				
				//CATALOG
				String catalogType = docEl.getAttribute("type");
				// getAttribute returns an empty string for a missing attribute, so a catalog
				// without a type is treated as type 0.
				if(catalogType == null || catalogType.equals("")){
					catalogType = "0";
				}
				// getElementsByTagName searches all descendants, so each of these lookups takes
				// the first match in document order.
				String name = docEl.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
				String pagesCount = docEl.getElementsByTagName("pagesCount").item(0).getFirstChild().getNodeValue();
				String urlskinzip = docEl.getElementsByTagName("urlskinzip").item(0).getFirstChild().getNodeValue();
				String urlxmldbzip = docEl.getElementsByTagName("urlxmldbzip").item(0).getFirstChild().getNodeValue();
				String cover = docEl.getElementsByTagName("cover").item(0).getFirstChild().getNodeValue();
				String coverUrl = docEl.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();
				String urlgeneralresourceszip = null;
				// These two archive addresses are optional and stay null when their tags are
				// absent.
				if(docEl.getElementsByTagName("urlgeneralresourceszip") != null && docEl.getElementsByTagName("urlgeneralresourceszip").getLength() != 0){
					urlgeneralresourceszip = docEl.getElementsByTagName("urlgeneralresourceszip").item(0).getFirstChild().getNodeValue();	
				}
				String urltemplateszip = null;
				if(docEl.getElementsByTagName("urltemplateszip") != null && docEl.getElementsByTagName("urltemplateszip").getLength() != 0){
					urltemplateszip = docEl.getElementsByTagName("urltemplateszip").item(0).getFirstChild().getNodeValue();
				}
				
				catalog = new Catalog();
				catalog.setCatalogId(catalogId);
				// The catalog type and page count must be whole numbers, or the parse throws and
				// the method returns null.
				catalog.setCatalogType(Integer.parseInt(catalogType));
				catalog.setCatalogName(name);
				catalog.setPagesCount(Integer.parseInt(pagesCount));
				catalog.setUrlSkin(urlskinzip);
				catalog.setUrlDb(urlxmldbzip);
				catalog.setUrlTemplates(urltemplateszip);
				catalog.setUrlCover(coverUrl);
				catalog.setUrlGeneralResourcesZip(urlgeneralresourceszip);

				catalog.setCatalogCover(cover);
				
				
				//PAGES
				Element pages = (Element) docEl.getElementsByTagName("pages").item(0);
				NodeList pagesList = pages.getElementsByTagName("page");
	
				if (pagesList != null && pagesList.getLength() > 0) {
					for (int i = 0; i < pagesList.getLength(); i++) {
						Element page = (Element) pagesList.item(i);
	
						String id = page.getAttribute("id");
	
						String type = page.getAttribute("type");
						// As for the catalog, a page without a type attribute counts as type 0.
						if(type == null || type.equals("")){
							type = "0";
						}
						String progressive = page.getAttribute("progressive");
						String number = page.getAttribute("number");
	
						String urlpagezip = page.getElementsByTagName("urlpagezip").item(0).getFirstChild().getNodeValue();
	
						Page aPage = new Page();
						// id, number and progressive must be numeric attributes; a missing one is
						// an empty string and throws NumberFormatException.
						aPage.setPageId(Integer.parseInt(id));
						aPage.setPageType(Integer.parseInt(type));
						aPage.setPageNumber(Integer.parseInt(number));
						aPage.setPageProgressive(Integer.parseInt(progressive));
						aPage.setUrlpagezip(urlpagezip);
	
						// Type 0 pages read their bitmap from the image element; every other type
						// reads the pdf element, and both carry width and height attributes.
						if (type != null && ( (aPage.getPageType().intValue()) == 0)) {
							String imageName = page.getElementsByTagName("image").item(0).getFirstChild().getNodeValue();
	
							Element imageElement = (Element) page.getElementsByTagName("image").item(0);
							String imageWidth = imageElement.getAttribute("width");
							String imageHeight = imageElement.getAttribute("height");
							aPage.setImagePath(imageName);
							aPage.setImageHeight(Integer.parseInt(imageHeight));
							aPage.setImageWidth(Integer.parseInt(imageWidth));
						}else{ // pdf type
							String imageName = page.getElementsByTagName("pdf").item(0).getFirstChild().getNodeValue();
	
							Element imageElement = (Element) page.getElementsByTagName("pdf").item(0);
							String imageWidth = imageElement.getAttribute("width");
							String imageHeight = imageElement.getAttribute("height");
							aPage.setPdfPath(imageName);
							aPage.setPdfHeight(Integer.parseInt(imageHeight));
							aPage.setPdfWidth(Integer.parseInt(imageWidth));
						}
	
						Element placeholders = (Element) page.getElementsByTagName("placeholders").item(0);
						// Placeholders are optional for a page; when the element is absent the
						// page keeps an empty placeholder list.
						if(placeholders != null){
							NodeList placeholdersList = placeholders.getElementsByTagName("placeholder");
	
							if (placeholdersList != null && placeholdersList.getLength() > 0) {
								for (int j = 0; j < placeholdersList.getLength(); j++) {
									Element placeholder = (Element) placeholdersList.item(j);
	
									String did = placeholder.getAttribute("did");
									String placeholderType = placeholder.getAttribute("type");
									// x, y, width and height are required for every placeholder;
									// the others below are optional and stay null when absent.
									String x = placeholder.getElementsByTagName("x").item(0).getFirstChild().getNodeValue();
									String y = placeholder.getElementsByTagName("y").item(0).getFirstChild().getNodeValue();	
									String width = placeholder.getElementsByTagName("width").item(0).getFirstChild().getNodeValue();
									String height = placeholder.getElementsByTagName("height").item(0).getFirstChild().getNodeValue();
									String link = null;
									if(placeholder.getElementsByTagName("link") != null && placeholder.getElementsByTagName("link").getLength() > 0) {
										link = placeholder.getElementsByTagName("link").item(0).getFirstChild().getNodeValue();
									}
									String linktopid = null;
									if(placeholder.getElementsByTagName("linktopid") != null && placeholder.getElementsByTagName("linktopid").getLength() > 0) {
										linktopid = placeholder.getElementsByTagName("linktopid").item(0).getFirstChild().getNodeValue();
									}
									String image = null;
									if(placeholder.getElementsByTagName("image") != null && placeholder.getElementsByTagName("image").getLength() > 0) {
										
										image = placeholder.getElementsByTagName("image").item(0).getFirstChild().getNodeValue();
									}
									
									String linkwidth= null;
									if(placeholder.getElementsByTagName("linkwidth") != null && placeholder.getElementsByTagName("linkwidth").getLength() > 0) {
										linkwidth = placeholder.getElementsByTagName("linkwidth").item(0).getFirstChild().getNodeValue();
									}
									
									String linkheight= null;
									if(placeholder.getElementsByTagName("linkheight") != null && placeholder.getElementsByTagName("linkheight").getLength() > 0) {
										linkheight = placeholder.getElementsByTagName("linkheight").item(0).getFirstChild().getNodeValue();
									}
									
									String bordercolor = null;
									// Unlike the other optional tags, bordercolor is also checked
									// for child nodes, so an empty bordercolor element is skipped
									// instead of throwing.
									if(placeholder.getElementsByTagName("bordercolor") != null && placeholder.getElementsByTagName("bordercolor").getLength() > 0 &&
											placeholder.getElementsByTagName("bordercolor").item(0).getChildNodes().getLength() > 0) {
										bordercolor = placeholder.getElementsByTagName("bordercolor").item(0).getFirstChild().getNodeValue();
									}
									
									String title = null;
									if(placeholder.getElementsByTagName("title") != null && placeholder.getElementsByTagName("title").getLength() > 0) {
										title = placeholder.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
									}
									
									Placeholder aPlaceholder = new Placeholder();
									// A placeholder without a did attribute gets id -1.
									if(did.length() > 0){
										aPlaceholder.setPlaceholderId(Integer.parseInt(did));
									}else{
										aPlaceholder.setPlaceholderId(-1);
									}
									
									aPlaceholder.setType(placeholderType);
									// Position and size must be whole numbers, or the parse throws
									// and processing stops at this placeholder.
									aPlaceholder.setPosition(new Point(Integer.parseInt(x),Integer.parseInt(y)));
									aPlaceholder.setWidth(Integer.parseInt(width));
									aPlaceholder.setHeight(Integer.parseInt(height));
									aPlaceholder.setLink(link);
									
									if(linktopid != null){
										aPlaceholder.setLinkTo(Integer.parseInt(linktopid));
									}
									if(image!=null){
										aPlaceholder.setImagePath(image);	
									}
									// The frame size is always set, to null when its tag is
									// absent, so a missing linkwidth or linkheight leaves no old
									// value behind.
									if(linkwidth!=null){
										aPlaceholder.setFrameWidth(Integer.parseInt(linkwidth));
									}
									else{
										aPlaceholder.setFrameWidth(null);
									}
									if(linkheight != null){
										aPlaceholder.setFrameHeight(Integer.parseInt(linkheight));
									}
									else{
										aPlaceholder.setFrameHeight(null);
									}
									if(bordercolor != null){
										aPlaceholder.setBorderColor(bordercolor);	
									}
									
									if(title!=null)
										aPlaceholder.setTitle(title);
	
									aPage.getPlaceholders().add(aPlaceholder);
								}
							}
						}
	
						Element widgets = (Element) page.getElementsByTagName("widgets").item(0);
						// Widgets are optional per page; each one is read into a Widgets object
						// that is added to the page.
						if(widgets != null){
							NodeList widgetsList = widgets.getElementsByTagName("widget");
							
							if (widgetsList != null && widgetsList.getLength() > 0) {
								for (int j = 0; j < widgetsList.getLength(); j++) {
									Element widget = (Element) widgetsList.item(j);
									
									String act_image = null; 
									String act_x = null;
						            String act_y = null;
						            
									Element activator = (Element) widget.getElementsByTagName("activator").item(0);
									// The activator block is optional; each of its image, x and y
									// values is read only when that child element exists.
									if(  activator  != null){
										NodeList node_act_icon = activator.getElementsByTagName("image");
										NodeList node_act_x = activator.getElementsByTagName("x");
										NodeList node_act_y = activator.getElementsByTagName("y");
										
										Element nodo_ico = (Element) node_act_icon.item(0);
										Element nodo_x = (Element) node_act_x.item(0);
										Element nodo_y = (Element) node_act_y.item(0);
										
										if(activator.getElementsByTagName("image") != null && activator.getElementsByTagName("image").getLength() > 0) {
									        act_image = nodo_ico.getFirstChild().getNodeValue();
									    }
										if(activator.getElementsByTagName("x") != null && activator.getElementsByTagName("x").getLength() > 0) {
											act_x = nodo_x.getFirstChild().getNodeValue();
									    }
										if(activator.getElementsByTagName("y") != null && activator.getElementsByTagName("y").getLength() > 0) {
									        act_y = nodo_y.getFirstChild().getNodeValue();
									    }
									}
									
									
									Element gallery = (Element) widget.getElementsByTagName("gallery").item(0);
									Vector<String> wGallery = null;
									// A gallery collects the text of each image element inside it
									// in document order; without a gallery the list stays null and
									// is not added.
									if(gallery != null){
										wGallery = new Vector<String>();
										NodeList imageGallery = gallery.getElementsByTagName("image");
										for (int z=0; z < imageGallery.getLength(); z++){
											wGallery.add(imageGallery.item(z).getFirstChild().getNodeValue());
										}
									}
									
									
									// did, type, x, y, width and height are read as for
									// placeholders; x, y, width and height are required.
									String did = widget.getAttribute("did");
									String widgetType = widget.getAttribute("type");
									String x = widget.getElementsByTagName("x").item(0).getFirstChild().getNodeValue();
									String y = widget.getElementsByTagName("y").item(0).getFirstChild().getNodeValue();	
									String width = widget.getElementsByTagName("width").item(0).getFirstChild().getNodeValue();
									String height = widget.getElementsByTagName("height").item(0).getFirstChild().getNodeValue();
									
									String imagepath = null;
									if(widget.getElementsByTagName("image") != null && widget.getElementsByTagName("image").getLength() > 0) {
										imagepath = widget.getElementsByTagName("image").item(0).getFirstChild().getNodeValue();
									}
									
									String backgroundcolor = null;
									// backgroundcolor, bordercolor, texthtml, startvideowidget and
									// resizerule are also checked for a first child, so empty
									// elements are skipped instead of throwing.
									if(widget.getElementsByTagName("backgroundcolor") != null && widget.getElementsByTagName("backgroundcolor").getLength() > 0 &&
											widget.getElementsByTagName("backgroundcolor").item(0).getFirstChild() != null) {
										backgroundcolor = widget.getElementsByTagName("backgroundcolor").item(0).getFirstChild().getNodeValue();
									}
									
									String bordercolor = null;
									if(widget.getElementsByTagName("bordercolor") != null && widget.getElementsByTagName("bordercolor").getLength() > 0 &&
											widget.getElementsByTagName("bordercolor").item(0).getFirstChild() != null) {
										bordercolor = widget.getElementsByTagName("bordercolor").item(0).getFirstChild().getNodeValue();
									}
									
									String texthtml = null;
									if(widget.getElementsByTagName("texthtml") != null && widget.getElementsByTagName("texthtml").getLength() > 0 &&
											widget.getElementsByTagName("texthtml").item(0).getFirstChild() != null) {
										texthtml = widget.getElementsByTagName("texthtml").item(0).getFirstChild().getNodeValue();
									}
									
									String title = null;
									if(widget.getElementsByTagName("title") != null && widget.getElementsByTagName("title").getLength() > 0) {
										title = widget.getElementsByTagName("title").item(0).getFirstChild().getNodeValue();
									}
									
									String videoweb = null;
									if(widget.getElementsByTagName("videoweb") != null && widget.getElementsByTagName("videoweb").getLength() > 0) {
										videoweb = widget.getElementsByTagName("videoweb").item(0).getFirstChild().getNodeValue();
									}
									
									String videolocal = null;
									if(widget.getElementsByTagName("videolocal") != null && widget.getElementsByTagName("videolocal").getLength() > 0) {
										videolocal = widget.getElementsByTagName("videolocal").item(0).getFirstChild().getNodeValue();
									}
									
									String videocover = null;
									if(widget.getElementsByTagName("videocover") != null && widget.getElementsByTagName("videocover").getLength() > 0) {
										videocover = widget.getElementsByTagName("videocover").item(0).getFirstChild().getNodeValue();
									}
									
									String videostream = null;
									if(widget.getElementsByTagName("videostream") != null && widget.getElementsByTagName("videostream").getLength() > 0) {
										videostream = widget.getElementsByTagName("videostream").item(0).getFirstChild().getNodeValue();
									}
									
									String startvideo = null;
									if(widget.getElementsByTagName("startvideowidget") != null && widget.getElementsByTagName("startvideowidget").getLength() > 0 &&
											widget.getElementsByTagName("startvideowidget").item(0).getFirstChild() != null) {
										startvideo = widget.getElementsByTagName("startvideowidget").item(0).getFirstChild().getNodeValue();
									}
									
									String resizerule = null;
									if(widget.getElementsByTagName("resizerule") != null && widget.getElementsByTagName("resizerule").getLength() > 0 &&
											widget.getElementsByTagName("resizerule").item(0).getFirstChild() != null) {
										resizerule = widget.getElementsByTagName("resizerule").item(0).getFirstChild().getNodeValue();
									}
									
									boolean paged = false;
									// paged is false when the tag is absent or holds exactly
									// "false"; any other text, such as "no", makes it true.
									if(widget.getElementsByTagName("paged") != null && widget.getElementsByTagName("paged").getLength() > 0) {
										if(widget.getElementsByTagName("paged").item(0).getFirstChild().getNodeValue().equals("false")){
											paged = false;
										}
										else{
											paged = true;
										}
									}
									
									
									
									Widgets aWidget = new Widgets();
									// As with placeholders, a widget without a did attribute gets
									// id -1.
									if(did.length() > 0){
										aWidget.setWidgetId(Integer.parseInt(did));
									}else{
										aWidget.setWidgetId(-1);
									}
									
									aWidget.setType(widgetType);
									aWidget.setPosition(new Point(Integer.parseInt(x),Integer.parseInt(y)));
									aWidget.setWidth(Integer.parseInt(width));
									aWidget.setHeight(Integer.parseInt(height));
									
									// Optional values are set only when present, so a widget keeps
									// the defaults of the Widgets class for absent tags.
									if(imagepath!=null){
										aWidget.setImagePath(imagepath);	
									}
									 
									if(texthtml != null) {
										aWidget.setTextHtml(texthtml);
									}
									
									if(bordercolor != null) {
										aWidget.setBorderColor(bordercolor);	
									}
									
									if(backgroundcolor != null) {
										aWidget.setBackgroundColor(backgroundcolor);
									}
									
									if(title!=null) {
										aWidget.setTitle(title);
									}
									
									if(videoweb!=null){
										aWidget.setVideoWeb(videoweb);
									}
									
									if(videolocal!=null){
										aWidget.setVideoLocal(videolocal);
									}
									if(videocover!=null){
										aWidget.setVideoCover(videocover);
									}
									if(videostream!=null){
										aWidget.setVideoStream(videostream);
									}
									if(startvideo!=null){
										aWidget.setStartVideo(startvideo);
									}
									if(resizerule!=null){
										aWidget.setResizeRule(resizerule);
									}
									
									if(act_x!=null){
										aWidget.setActX(act_x);
									}
									if(act_y!=null){
										aWidget.setActY(act_y);
									}
									if(act_image!=null){
										aWidget.setActImage(act_image);
									}
									
									if(wGallery != null){
										aWidget.addWGalleryPath(wGallery);
									}
									
									// paged is always set, because it has a definite value even
									// when the tag is missing.
									aWidget.setPaged(paged);
									aPage.getWidgets().add(aWidget);
								}
							}
						}
	
	
						// A page is added only after all its placeholders and widgets parsed, so a
						// failing page is never half added.
						catalog.getPages().add(aPage);
					}
				}
				
				
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();	
			} catch (SAXException e) {
				
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// May be null or incomplete after a caught exception; callers need to check before
			// use.
			return catalog;
	  }
	  

	  
	  /**
	   * Saves the cover image into the catalog's HD image folder under the last segment of url,
	   * then writes its thumbnail and low definition copies named cover.jpg; errors are logged and
	   * not returned.
	   */
	  public void downloadCoverPage(Catalog catalog, String url) {
		  
		  try {
		    	// The local file name is the text after the last slash, for example
		    	// "img/front.jpg" gives "front.jpg"; an address ending in a slash fails here.
		    	String filename = url.split("/")[url.split("/").length-1];
		    	HttpGet httpGet = new HttpGet(url);
		    	
		    	HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
		    	InputStream inputStream = httpResponse.getEntity().getContent();
		    	
		        File path = new File(this.utils.getCatalogImagesHdPath(catalog) + File.separator + filename);
		        FileOutputStream fileOutput = new FileOutputStream(path); 
		         
		        byte[] buffer = new byte[1024]; 
		        int bufferLength = 0;
		          
		        while ( (bufferLength = inputStream.read(buffer)) > 0 ) { 
		            fileOutput.write(buffer, 0, bufferLength); 
		        } 
		         
		        fileOutput.close();
		        
		        // Passes null as the page, which processImageFile accepts only because isCover is
		        // true and the page is then never read.
		        processImageFile(catalog, null, path.getAbsolutePath(), true);

		    } catch (Exception e) {
		    	Log.e(TAG, "downloadCoverPage error", e);
		    }  
	  }
	  
	  /**
	   * Saves a catalog thumbnail into the shared thumbs folder and returns its absolute path, or
	   * null on any failure, so a null result is the only error signal.
	   */
	  public String downloadCover(String url) {
		  
			try {
				Log.w(TAG,"DownloadImageTask "+url);
		    	String  filename = url.split("/")[url.split("/").length-1];
		    	HttpGet httpGet = new HttpGet(url);
		    	
		    	HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
		    	InputStream inputStream = httpResponse.getEntity().getContent();
		    	
		        // Files share one folder across catalogs, so two addresses ending in the same file
		        // name overwrite each other.
		        File path = new File(this.utils.getThumbsPath() + File.separator + filename);
		        Log.i(TAG,"Loading thumb file "+path);
		        FileOutputStream fileOutput = new FileOutputStream(path); 
		         
		        byte[] buffer = new byte[1024]; 
		        int bufferLength = 0;
		          
		        while ( (bufferLength = inputStream.read(buffer)) > 0 ) { 
		            fileOutput.write(buffer, 0, bufferLength); 
		        } 
		         
		        fileOutput.close(); 
		        
		        // The returned path is absolute, so callers can decode it directly.
		        return path.getAbsolutePath();

		    } catch (Exception e) {
		    	Log.w(TAG,"DownloadImageTask error",e);
		    	return null;
		    }  
	  }
	  
	  
	/**
	 * Downloads the catalog's database archive into the catalog folder, unpacks it, deletes the
	 * archive, then runs every query element of database.xml against the catalog database in
	 * document order. Returns true only when every step succeeded.
	 */
	public boolean downloadDB(String url, Catalog catalog) {
		try {
			String filename = url.split("/")[url.split("/").length - 1];
			HttpGet httpGet = new HttpGet(url);

			HttpResponse httpResponse = client.execute(httpGet, ManageCookie
					.createHttpContext(activity));
			InputStream inputStream = httpResponse.getEntity().getContent();
			

			File path = utils.getCatalogPath(catalog);
			File file = new File(path, filename);
			FileOutputStream fileOutput = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}

			fileOutput.close();


			// Unpacking must finish before database.xml is read, since that file comes from the
			// archive.
			utils.unzip(path.getAbsolutePath(), filename);
			
			// Only the archive is removed; the unpacked files, including database.xml, stay in the
			// catalog folder.
			file.delete();

			File DataBase = new File(utils.getCatalogPath(catalog)
					+ File.separator + "database.xml");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(DataBase);
			Element docEl = doc.getDocumentElement();

			NodeList queries = docEl.getElementsByTagName("query");
			dbHelper = new DatabaseAdapter(activity);

			// The database opened depends on the catalog, so each catalog has its own.
			dbHelper.openDataBase(catalog);

			for (int j = 0; j < queries.getLength(); j++) {

				Element query = (Element) queries.item(j);
				String sql = query.getTextContent(); 
				// A script that creates the virtual table search first drops any existing one, so
				// running the same database archive again does not fail on that create.
				if (sql.contains("CREATE VIRTUAL TABLE search"))
					dbHelper.createRowWithSQL("DROP TABLE IF EXISTS search");
				dbHelper.createRowWithSQL(sql);

			}

			// Not reached when a query throws, so in that case the adapter is left open and the
			// method returns false.
			dbHelper.close();
			return true;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	  
	  /**
	   * Downloads an archive into path under the last segment of url, unpacks it there and deletes
	   * the archive; returns false when any step throws.
	   */
	  protected boolean downloadZip(String url, File path) {
		  
		  try {
		    	
		    	String filename = url.split("/")[url.split("/").length-1];
		    	HttpGet httpGet = new HttpGet(url);
		    	
		    	HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
		    	InputStream inputStream = httpResponse.getEntity().getContent();
		    	
		        File file = new File(path, filename);
		        FileOutputStream fileOutput = new FileOutputStream(file); 
		         
		        byte[] buffer = new byte[1024]; 
		        int bufferLength = 0;
		          
		        while ( (bufferLength = inputStream.read(buffer)) > 0 ) { 
		            fileOutput.write(buffer, 0, bufferLength); 
		        } 
		         
		        fileOutput.close(); 
		        	
		        // The archive has to be unpacked before it is deleted on the next line, because
		        // unzip reads it from path.
		        utils.unzip(path.getAbsolutePath(), filename);
		        
		        file.delete();
		        
		        return true;
		        
		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		  
		  	return false;
	  }

	  
	  /**
	   * Same download as downloadZip, without unpacking: the file stays in path under the last
	   * segment of url.
	   */
	  protected boolean download(String url, File path) {
		  
		  try {
		    	
		    	String filename = url.split("/")[url.split("/").length-1];
		    	HttpGet httpGet = new HttpGet(url);
		    	
		    	HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
		    	InputStream inputStream = httpResponse.getEntity().getContent();
		    	
		        File file = new File(path, filename);
		        FileOutputStream fileOutput = new FileOutputStream(file); 
		         
		        byte[] buffer = new byte[1024]; 
		        int bufferLength = 0;
		          
		        while ( (bufferLength = inputStream.read(buffer)) > 0 ) { 
		            fileOutput.write(buffer, 0, bufferLength); 
		        } 
		         
		        fileOutput.close(); 	        
		        
		        return true;
		        
		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		  	return false;
	  }

	  
	  /**
	   * Downloads one page's archive into page_N under the catalog pages folder, where N is the
	   * page number, and unpacks it there. A type 0 page's image is then copied to the HD image
	   * folder with thumbnail and low definition versions; a type 1 page's PDF is copied to the
	   * PDF folder with a preview. Other types are only unpacked, and all errors are printed, not
	   * returned.
	   */
	  public void downloadPage(Catalog catalog, Page thePage) {
		  try {
		    	
		    	Log.d(TAG, "Downloading page " + thePage + " into:" 
		    				+ this.utils.getCatalogPagesPath(catalog));		    	
		    	
		    	File pagesPath = this.utils.getCatalogPagesPath(catalog);
		    	File pagePath = new File(pagesPath.getAbsolutePath() + File.separator + "page_" + thePage.getPageNumber());
		    	// mkdirs creates the pages folder too if needed, so the first page of a new
		    	// catalog can be saved.
		    	if(!pagePath.exists()){
		    		pagePath.mkdirs();
		    	}
		    	
		    	// download zip
		    	String filename = thePage.getUrlpagezip().split("/")[thePage.getUrlpagezip().split("/").length-1];
		    	HttpGet httpGet = new HttpGet(thePage.getUrlpagezip());
		    	
		    	HttpResponse httpResponse = client.execute(httpGet,ManageCookie.createHttpContext(activity)); 
		    	InputStream inputStream = httpResponse.getEntity().getContent();
		    	
		        File file = new File(pagePath, filename);
		        FileOutputStream fileOutput = new FileOutputStream(file); 
		         
		        byte[] buffer = new byte[1024]; 
		        int bufferLength = 0;
		          
		        while ((bufferLength = inputStream.read(buffer)) > 0) { 
		            fileOutput.write(buffer, 0, bufferLength); 
		        } 
		         
		        fileOutput.close(); 
		        // The archive is unpacked in the page folder and removed afterwards, leaving only
		        // its contents.
		        utils.unzip(pagePath.getAbsolutePath(), filename);
		        
		        file.delete();

		        // analyze by type
		        if (thePage.getPageType().intValue() == 0) {
		        	
			    	String pageName = thePage.getImagePath();
			    	
			        // The image name comes from the catalog XML, so resolveInside makes sure it
			        // stays inside the page folder before any file is read or written.
			        File filePath = resolveInside(pagePath.getAbsoluteFile(), pageName);

			        // If the archive did not contain the named file, no copy or conversion happens
			        // and the page stays without derived images.
			        if (filePath.exists()) {
			        	
			        	String copyPath = resolveInside(this.utils.getCatalogImagesHdPath(catalog).getAbsoluteFile(), pageName).getAbsolutePath();

			        	// Conversion runs only when the copy reported success, so the derived
			        	// images are always made from the copied HD file.
			        	if (utils.copyfile(filePath.getAbsolutePath(), copyPath) ) {

					    	// create the thumbnail and low definition images
			        		processImageFile(catalog, thePage, copyPath, false);
			        		
			        	}
			        }
		        	
		        	
		        
		        } else if (thePage.getPageType().intValue() == 1) {
		        	
		        	String pageName = thePage.getPdfPath();
			        
			    	File filePath = resolveInside(pagePath.getAbsoluteFile(), pageName);

			        if (filePath.exists()) {
			        	
			        	// The PDF copy uses the same name check against the PDF folder as the
			        	// image branch does against the HD folder.
			        	String copyPath = resolveInside(this.utils.getCatalogPdfsPath(catalog).getAbsoluteFile(), pageName).getAbsolutePath();

			        	if (utils.copyfile(filePath.getAbsolutePath(), copyPath) ) {
			        		processPdfFile(catalog, thePage, copyPath);
			        	}
			        	
			        }
		        	
		        }

		    } catch (MalformedURLException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }	  
	  }
	  
	  
	  /**
	   * Downloads the pages one after another; downloadPage swallows its own errors, so this
	   * always returns true even if some pages failed.
	   */
	  public boolean downloadPages(Catalog catalog) {
		  // iterate pages
		  for (Page thePage : catalog.getPages()) {
			  
			  downloadPage(catalog, thePage);
		  }
		  
		  Log.d(TAG, "Download pages completed:" + this.utils.getCatalogPagesPath(catalog));

		  return true;

	  }
	  
	  
	  /**
	   * Joins name onto base and throws IOException when the canonical result falls outside base.
	   * For example, base "/data/cat/hd" and name "../x.jpg" resolve to "/data/cat/x.jpg", which
	   * does not start with "/data/cat/hd/", so it throws. The separator is appended before the
	   * prefix test so that a sibling such as "/data/cat/hd2/x.jpg" is not accepted.
	   */
	  private static File resolveInside(File base, String name) throws IOException {
		  File file = new File(base, name);
		  String basePath = base.getCanonicalPath();
		  if (!basePath.endsWith(File.separator)) {
			  basePath = basePath + File.separator;
		  }
		  if (!file.getCanonicalPath().startsWith(basePath)) {
			  throw new IOException("Invalid file name: " + name);
		  }
		  return file;
	  }
	  
	  
	  /**
	   * Writes a small JPEG preview for a PDF page into the catalog's low definition PDF folder,
	   * 48 pixels high with the source aspect ratio kept, decoded from the copied file.
	   */
	  private void processPdfFile(Catalog catalog, Page thePage, String copyPath) throws IOException {
		  
		  // read destination folder
	        
	    File ldFolder = this.utils.getCatalogPdfsLdPath(catalog); 
	    
	    // create
        String ldPathPdf = resolveInside(ldFolder.getAbsoluteFile(), thePage.getPdfPath()).getAbsolutePath();
        
        // Replaces the last four characters with ".jpg", which assumes a three-letter extension;
        // "p7.pdf" becomes "p7.jpg".
        String ldPathJPG = ldPathPdf.substring(0, ldPathPdf.length()-4) + ".jpg";
        
        int THUMBNAIL_HEIGHT = 48;

        Bitmap imageBitmap = BitmapFactory.decodeFile(copyPath);
        Float width = new Float(imageBitmap.getWidth());
        Float height = new Float(imageBitmap.getHeight());
        // Width is derived from the ratio, for example a 600 by 800 source gives a ratio of 0.75
        // and a 36 by 48 preview; the cast truncates fractions.
        Float ratio = width/height;
        imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)(THUMBNAIL_HEIGHT * ratio), THUMBNAIL_HEIGHT, false);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality; the bytes are buffered in memory and then
        // written to the file.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        DataOutputStream out = new DataOutputStream( 
                     new BufferedOutputStream( 
                     new FileOutputStream( new File(ldPathJPG) ) ) );
        baos.writeTo(out);
        out.close();
	  }
	  
	  
	  /**
	   * Writes two JPEG copies of an HD image: a thumbnail scaled with target 100 in the
	   * thumbnails folder and a low definition one in the low definition folder, each under the
	   * same file name. The cover is always named cover.jpg, whatever its source name, which is
	   * why thePage may be null when isCover is true.
	   */
	  private void processImageFile(Catalog catalog, Page thePage, String copyPath, boolean isCover) throws IOException {
		  
		  String filename;
			if(isCover) {
				filename = "cover.jpg";
			} else {
				filename = thePage.getImagePath();
			}
		  
		  // read destination folder
	        
	        File thFolder = this.utils.getCatalogImagesThPath(catalog); 	    
	        File ldFolder = this.utils.getCatalogImagesLdPath(catalog); 
	        
	        // create
	        String thPathJPG = resolveInside(thFolder.getAbsoluteFile(), filename).getAbsolutePath();
	        String ldPathJPG = resolveInside(ldFolder.getAbsoluteFile(), filename).getAbsolutePath();

    	    WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);     
    	    Display display = wm.getDefaultDisplay();
    	    
    	    // The low definition size follows the shorter screen side divided by 1.5, so it is the
    	    // same in either orientation; for example a 720 by 1280 display gives 480.
    	    int sWidth = (int) ((display.getWidth() < display.getHeight() ? display.getWidth() : display.getHeight()) / 1.5);
	        
	        // create thumbnail
	        int THUMBNAIL_WIDTH = 100;
	        
	        // Reads the copied HD file again for each size rather than scaling one bitmap twice.
	        Bitmap imageBitmapTH = ImageUtils.scaleImage(new File(copyPath), THUMBNAIL_WIDTH); 
	        
	        ByteArrayOutputStream baosTH = new ByteArrayOutputStream();
	        imageBitmapTH.compress(Bitmap.CompressFormat.JPEG, 80, baosTH);
	        DataOutputStream outTH = new DataOutputStream( 
	                     new BufferedOutputStream( 
	                     new FileOutputStream( new File(thPathJPG) ) ) );
	        baosTH.writeTo(outTH);
	        outTH.close();
	        
	        // Recycling frees the bitmap pixels at once, before the second, larger image is
	        // decoded.
	        imageBitmapTH.recycle();

	        // create low defintion
	        
	        Bitmap imageBitmapLD = ImageUtils.scaleImage(new File(copyPath), sWidth); 
	        
	        ByteArrayOutputStream baosLD = new ByteArrayOutputStream();
	        imageBitmapLD.compress(Bitmap.CompressFormat.JPEG, 80, baosLD);
	        DataOutputStream outLD = new DataOutputStream( 
	                     new BufferedOutputStream( 
	                     new FileOutputStream( new File(ldPathJPG) ) ) );
	        baosLD.writeTo(outLD);
	        outLD.close();

	        imageBitmapLD.recycle();
	  }
	  
	  
	  /**
	   * Merges one page image, or two side by side, from srcFolder with ImageUtils.mergeImages and
	   * writes the result as index.jpg into dstFolder. Nothing is written when the first page's
	   * file is missing; a null second page passes null to the merge.
	   */
	  private void generateLandscapeImage(File srcFolder, File dstFolder, Page firstPage, Page secondPage, int index) throws IOException { 

	    	WindowManager wm = (WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE);     
	    	Display display = wm.getDefaultDisplay();
	    	    
	    	int wHd = display.getWidth() > display.getHeight() ? display.getWidth() : display.getHeight();

	    	// Prepare images

	    	File firstHd = resolveInside(srcFolder.getAbsoluteFile(), firstPage.getImagePath());
	    	File secondHd = null;
	        
	        if (secondPage != null) {
	        	secondHd = resolveInside(srcFolder.getAbsoluteFile(), secondPage.getImagePath());
	        }
	        
	        
	        if (firstHd.exists()) {
	        	
		    	Bitmap merged = ImageUtils.mergeImages(firstHd, secondHd);
		    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    	merged.compress(Bitmap.CompressFormat.JPEG, 80, baos );
		    	// The output is named only by index, so the same index written again replaces the
		    	// earlier spread.
		    	File file = new File(dstFolder, index + ".jpg");
		    	DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file) ) );
		    	baos.writeTo(out);
		    	out.close();
		    	
		    	// The merged bitmap is recycled and collection is requested at once, because each
		    	// tier decodes large images again right after.
		    	merged.recycle();
		    	
		    	// caution with memory
		    	System.gc();
		    	Runtime.getRuntime().gc();
	       }
		}
	  
	  /** 
	   * Generate HD (if supported), low definition and thumbnail images for landscape preview 
	   */
	  public void generateLandscapeImage(Catalog catalog, Page firstPage, Page secondPage, int index)
	  {
		  // The tiers run in order HD, LD, TH from the same page pair and index; an exception in
		  // one tier is logged and skips the tiers after it.
		  try {

	    	// Generate HD
	    	if (this.supportsHd)
	    	{
		    	Log.v(TAG, "Generating landscape HD : " + index);
		        File hdFolder = this.utils.getCatalogImagesHdPath(catalog);
		        File hdLandFolder = this.utils.getCatalogImagesHdLandPath(catalog);
		    	generateLandscapeImage(hdFolder, hdLandFolder, firstPage, secondPage, index);
	    	}
	    	else
	    	{
	    		Log.w(TAG, "HD images unsupported");
	    	}

	    	// Generate LD	    		    	
	    	Log.v(TAG, "Generating landscape LD : " + index);
	        File ldFolder = this.utils.getCatalogImagesLdPath(catalog);
	        File ldLandFolder = this.utils.getCatalogImagesLdLandPath(catalog);
	    	// Merges the low definition files that processImageFile wrote earlier, so those must
	    	// exist for this tier to produce output.
	    	generateLandscapeImage(ldFolder, ldLandFolder, firstPage, secondPage, index);

	    	// Generate TH
	    	Log.v(TAG, "Generating landscape TH : " + index);
	        File thFolder = this.utils.getCatalogImagesThPath(catalog);
	        File thLandFolder = this.utils.getCatalogImagesThLandPath(catalog);
	    	// Merges the thumbnails from the same earlier step into the landscape thumbnail
	    	// folder.
	    	generateLandscapeImage(thFolder, thLandFolder, firstPage, secondPage, index);
	    	
		  } catch (Exception e) {
			  Log.e(TAG, "Error on generateLandscapeImage", e);
		    }  
		}
	  
	/**
	 * Turns the HD landscape tier on or off for all later generateLandscapeImage calls on the
	 * shared instance.
	 */
	public void setSupportsHD(boolean supportsHd)
	{
		this.supportsHd = supportsHd;
	}

}

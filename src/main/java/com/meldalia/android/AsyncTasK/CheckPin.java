/*
 * Checks a catalog PIN with the server on a background thread and, if the server accepts it,
 * passes the catalog's download or update back to the list adapter. The constructor keeps
 * everything the follow-up step needs. onPreExecute shows a blocking progress dialog.
 * doInBackground posts the catalog id and PIN, saves any session cookie and the returned XML, and
 * returns "OK", "KO" or null. onPostExecute closes the dialog and branches on that string, and it
 * needs the hosting activity to be a MeldaliaActivity to show the PIN alert on "KO".
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.meldalia.android.MeldaliaActivity;
import com.meldalia.android.R;
import com.meldalia.android.arrayadapters.CatalogArrayAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** 
 * This AsyncTask checks the pin inserted for a catalog
 * and then downloads or updates the catalog 
 */
public class CheckPin extends AsyncTask<String, String, String> {
	
	private Activity activity;

	private ProgressDialog progressDialog;
	
	/**
	 * Relative path; the request URL is the baseurl_secure string resource followed by this value.
	 */
	private String BASE_URL = "services.php/api/checkCatalogPasswordXML";	
	
	private String password;
	private String catalogId;
	private String structureUrl;
	private String catalogName;
	private String type;
	private Button download;
	private Button update;
	private ProgressBar progressBar;
	
	private CatalogArrayAdapter adapter;
	private int position;
	private CatalogPlaceholder cp;
	
	
	/**
	 * Only stores its arguments. download and catalogName are used when type is "download"; update
	 * and cp are used for any other type.
	 */
	public CheckPin(Activity activity, String password, String catalogId, String structureUrl, Button download, ProgressBar progressBar, Button update, String catalogName, String type, CatalogArrayAdapter adapter, int position, CatalogPlaceholder cp) {
		this.activity = activity;
		this.password = password;
		this.catalogId = catalogId;
		this.structureUrl = structureUrl;
		this.catalogName = catalogName;
		this.type = type;
		this.download = download;
		this.update = update;
		this.progressBar = progressBar;
		this.adapter = adapter;
		this.position = position;
		this.cp = cp;
	}
	
	
	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		// This dialog instance is the one onPostExecute dismisses; AsyncTask runs onPreExecute
		// first on the UI thread, so it is set before that call.
		progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.login_loader));
	}


	@Override
	protected String doInBackground(String... urls) {

		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// The connect and read timeouts are both 5000 ms. A timeout ends in the catch blocks
		// below, so the task returns null and the UI only closes the dialog.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
	    HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
		
		try{
		
		HttpPost httppost = new HttpPost(activity.getString(R.string.baseurl_secure) + BASE_URL);
		
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		// The catalog id and the PIN go as UTF-8 text parts of a multipart form, under the names
		// cid and pwd.
		multipartEntity.addPart("cid", new StringBody(catalogId, Charset.forName("UTF-8")));
		multipartEntity.addPart("pwd", new StringBody(password, Charset.forName("UTF-8")));
		httppost.setEntity(multipartEntity);
		
			HttpResponse response = mHttpClient.execute(httppost);
			
			// Cookies are saved before the status is checked, so even a rejected PIN or a non-200
			// reply can store them. Take the value "ctasroac=abc; path=/; domain=.x": the value
			// saved is abc, and the domain saved is .x. The domain is taken by position from the
			// third ;-separated part, not by its name.
			Header[] mCookies = response.getHeaders("Set-Cookie");
			System.out.println(mCookies.length);
			for(int i=0;i<mCookies.length;i++){
				if(mCookies[i].getValue().contains("ctasroac")){
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					editor.putString("cookie_ctasroac_name", mCookies[i].getName());
					
					String valueCookie = mCookies[i].getValue();
					String[] temp = valueCookie.split(";");
					String[] valueTemp = temp[0].split("=");
					String value = valueTemp[1];
					String domain = temp[2].split("=")[1];
					
					editor.putString("cookie_ctasroac_value", value);
					editor.putString("cookie_ctasroac_domain", domain);
					editor.commit();
				}
			}
			
			int statusCode = response.getStatusLine().getStatusCode();
			StringBuilder builder = new StringBuilder();
            // Only a 200 reply is read. Any other status falls through to return null, which
            // onPostExecute ignores apart from closing the dialog.
            if (statusCode == HttpStatus.SC_OK){
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    // readLine drops line breaks, so the body is joined into one string with no
                    // separators; the exact comparison below relies on that form.
                    while ((line = reader.readLine()) != null) {
                            builder.append(line);
                    }
                    
                  //Salva il catalogo in memoria
                  String xml = builder.toString();
                  
                    // Only this exact string means a rejected PIN. Any other 200 body, an empty
                    // one included, counts as accepted.
                    if("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>no</response>".equals(xml)) {
                    	//Pin non corretto
                    	return "KO";
                    } else {
                    	//Pin Corretto
                    	
                    	//Salva file
                    	File file = new File(activity.getCacheDir(), "catalog_login.xml");
                        // The body goes to catalog_login.xml in the cache directory and replaces
                        // any earlier file. A write failure is only printed, and the PIN still
                        // counts as accepted.
                        try {
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
                            outputStreamWriter.write(xml);
                            outputStreamWriter.close();
                        } catch (IOException e) {
                             e.printStackTrace();
                        }
                        
                        //Salvo su shared preference che è entrato
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						// The catalog id itself is the preference key, set to true to mark that
						// this catalog was unlocked.
						editor.putBoolean(catalogId, true);
						editor.commit();
						
						return "OK";
                    }
            }
               
        }  catch(SocketException e) {
             //Errore connessione
        }  catch(Exception e) {
            e.printStackTrace();
        }
		return null;
	}
	
	@Override
	protected void onPostExecute(final String val) {
		progressDialog.dismiss();
		// val is null after a network error or a non-200 status, so neither branch runs. On "OK",
		// type decides between downloadElement and updateElement.
		if("KO".equals(val)){
			((MeldaliaActivity)activity).showAlertPin();
		} else if ("OK".equals(val)) {
			//Lancio la classe per scaricare il catalogo
			
			if("download".equals(type))
				adapter.downloadElement(catalogId,structureUrl,download,progressBar, catalogName); 
			else
				adapter.updateElement(catalogId,structureUrl,update,progressBar, cp);
		}
	}

}

/*
 * Logs the user in from the device on a background thread and, if the server accepts the
 * credentials, saves the login and has the hosting activity, which must be a MeldaliaActivity,
 * change its lock and refresh. The flow matches CheckPin. onPreExecute opens a progress dialog.
 * doInBackground sends a multipart POST, saves any symfony session cookie and the returned XML,
 * and returns "OK", "KO" or null. onPostExecute turns that into a login alert or into calls to
 * changeLock and refreshLogin.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.meldalia.android.MeldaliaActivity;
import com.meldalia.android.R;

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
 * This AsyncTask checks the login credentials
 */
public class DownloadHideCatalog extends AsyncTask<String, String, String> {
	
	private Activity activity;

	private ProgressDialog progressDialog;
	
	/**
	 * Relative path, appended to the baseurl_secure string resource.
	 */
	private String BASE_URL = "users/loginFromDeviceForUsersDevice";	
	
	private String username;
	private String password;
	private String aid;
	
	/**
	 * appId is sent as the aid form field.
	 */
	public DownloadHideCatalog(Activity activity, String username, String password, String appId) {
		this.activity = activity;
		this.username = username;
		this.password = password;
		this.aid = appId;
	}
	
	
	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.login_loader));
	}


	@Override
	protected String doInBackground(String... urls) {

		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, 5000);
	    HttpConnectionParams.setSoTimeout(params, 5000);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
		
		try{
		
		HttpPost httppost = new HttpPost(activity.getString(R.string.baseurl_secure) + BASE_URL);
		
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntity.addPart("username", new StringBody(username, Charset.forName("UTF-8")));
		multipartEntity.addPart("password", new StringBody(password, Charset.forName("UTF-8")));
		multipartEntity.addPart("aid", new StringBody(aid, Charset.forName("UTF-8")));
		// Besides the credentials and aid, the form always sends the fixed values 1_0 as ver and
		// ipad as dev.
		multipartEntity.addPart("ver", new StringBody("1_0", Charset.forName("UTF-8")));
		multipartEntity.addPart("dev", new StringBody("ipad", Charset.forName("UTF-8")));
		httppost.setEntity(multipartEntity);
		
			HttpResponse response = mHttpClient.execute(httppost);
			
			// Parsing works as in CheckPin and also runs before the status check. From
			// "symfony=abc; path=/; domain=.x", the value saved is abc, and the domain saved is
			// whatever follows "=" in the third ;-separated part.
			Header[] mCookies = response.getHeaders("Set-Cookie");
			System.out.println(mCookies.length);
			for(int i=0;i<mCookies.length;i++){
				if(mCookies[i].getValue().contains("symfony")){
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					editor.putString("cookie_symfony_name", mCookies[i].getName());
					
					String valueCookie = mCookies[i].getValue();
					String[] temp = valueCookie.split(";");
					String[] valueTemp = temp[0].split("=");
					String value = valueTemp[1];
					String domain = temp[2].split("=")[1];
					
					editor.putString("cookie_symfony_value", value);
					editor.putString("cookie_symfony_domain", domain);
					
					editor.commit();
					
				}
			}
			
			int statusCode = response.getStatusLine().getStatusCode();
			StringBuilder builder = new StringBuilder();
            if (statusCode == HttpStatus.SC_OK){
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String line;
                    // Lines are joined without separators, so the body becomes one string for the
                    // exact comparison below.
                    while ((line = reader.readLine()) != null) {
                            builder.append(line);
                    }
                  //Salva il catalogo in memoria
                    String xml = builder.toString();
                  
                    // Only this exact body means wrong credentials. Unlike the CheckPin check, it
                    // has no XML declaration, so a reply that adds one counts as a success.
                    if("<response>no</response>".equals(xml)) {
                    	//credenziali non corrette
                    	return "KO";
                    } else {
                    	//credenziali corrette
                    	
                    	//Salva file
                    	File file = new File(activity.getCacheDir(), "catalog_login.xml");
                        // This is the same cache file that CheckPin writes, so each task replaces
                        // what the other saved.
                        try {
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
                            outputStreamWriter.write(xml);
                            outputStreamWriter.close();
                        } catch (IOException e) {
                             e.printStackTrace();
                        }
                        
                        //Salvo su shared preference ON, username e password
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						// The username, password and is_logged flag are saved together.
						// onPostExecute falls back on is_logged when a run returns null.
						editor.putString("username_login", username);
						editor.putString("password_login", password);
						editor.putBoolean("is_logged", true);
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
		// "KO" always shows the login alert, even when is_logged is already true. A null result
		// after a network error still unlocks if an earlier login set is_logged.
		if("KO".equals(val)){
			((MeldaliaActivity)activity).showAlertLogin();
		} else if ("OK".equals(val) || PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_logged", false)) {
			//Riabilito il catalogo
			// (with no answer, only for a user already logged in, whose list is kept)
			((MeldaliaActivity)activity).changeLock();
			((MeldaliaActivity)activity).refreshLogin();
		}
	}

}

/*
 * Downloads a zip archive from the URL given as the first execute argument, saves it as data.zip
 * in the app's private files directory and unpacks it there with Decompress. The GET carries the
 * HTTP context built by ManageCookie.createHttpContext. The download-progress dialog of
 * ViewPagerActivity is shown first, and at the end the hosting activity, which must be a
 * ViewPagerActivity, always gets endOnCreate, whatever the result.
 */
package com.meldalia.android.AsyncTasK;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.utils.Decompress;
import com.meldalia.android.utils.ManageCookie;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/** 
 * This AsyncTask downloads the zip archive of the catalog and unzips it
 */
public class DownloadCatalogFile extends AsyncTask<String, String, String> {
	
	private Activity activity;
	
	
	public DownloadCatalogFile(Activity activity){
		this.activity = activity;
		
	}
	
	
	@Override
	protected  void onPreExecute() {
		super.onPreExecute();
		activity.showDialog(ViewPagerActivity.DIALOG_DOWNLOAD_PROGRESS);
	}


	@Override
	protected String doInBackground(String... urls) {
		
		try	{
			// Only urls[0] is read. A malformed string throws here, and the task returns null.
			URL url = new URL(urls[0]);
			System.out.println("***************************** aurl[0]: "+urls[0]+" **************************************");
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urls[0]);
			HttpContext httpContext = ManageCookie.createHttpContext(activity);
			HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
			InputStream input = httpResponse.getEntity().getContent();
			OutputStream output = null;
			
			String ZIP_FILE = "data.zip";
			
			// openFileOutput writes into getFilesDir(), so the path built below for unzipping
			// names this same file. MODE_PRIVATE replaces any earlier archive.
			output = activity.openFileOutput(ZIP_FILE, Context.MODE_PRIVATE);

			byte data[] = new byte[1024];
			  long total = 0;
			  int count;
			  
			  BufferedInputStream bis = new BufferedInputStream(input);
			  
			  // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte body is
			  // written as 1024, 1024 and 452 bytes, and total ends at 2500.
			  while ((count = bis.read(data)) != -1) {
			    total += count;
			    output.write(data, 0, count);
			  }

			  System.out.println(total);
			  
			  output.flush();
			  output.close();
			  input.close();
		} catch (Exception e){
			// Any failure while downloading returns null here, before unzipping, yet onPostExecute
			// still calls endOnCreate.
			e.printStackTrace();
			return null;
		}	
		
		String ZIP_FILE_LOCAL = activity.getFilesDir()+"/data.zip";
		String LOCALWEBFILES = activity.getFilesDir()+"/";		
		
		String zipFile = ZIP_FILE_LOCAL;
		String unzipLocation = LOCALWEBFILES;
		
		File zipFileHandle = new File(zipFile);
		File unzipDirectory = new File(unzipLocation);
		System.out.println(zipFileHandle.exists());
		System.out.println(unzipDirectory.exists());
		// The archive is unpacked into the files directory itself, next to data.zip.
		Decompress d = new Decompress(ZIP_FILE_LOCAL, LOCALWEBFILES, activity);
		d.unzip();
		
		return "ok";
	}
	
	@Override
	protected void onPostExecute(String val) {
		((ViewPagerActivity)activity).endOnCreate();
	}

}

/*
 * Sends a single stats URL with a GET. If the status is not 200, or the request throws, it stores
 * the URL in the database through Stats.addUrl. A null URL is skipped without a request or a
 * stored row. startMyTask chooses the executor as SendBufferStats does, and onPostExecute does
 * nothing.
 */
package com.meldalia.android.AsyncTasK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateStats extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String url;

    public UpdateStats(Context context, String url) {

        this.url = url;
        this.context = context;
    }

    @SuppressLint("NewApi")
    public void startMyTask(UpdateStats asyncTask) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    @Override
    protected Void doInBackground(Void... urls) {

    	HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpConnectionParams.setConnectionTimeout(params, 10000);
	    HttpConnectionParams.setSoTimeout(params, 10000);
		DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
    	
	    try{	
		    if(url != null){
		    	HttpGet httpGet = new HttpGet(url);				    	
				HttpResponse responseStats = mHttpClient.execute(httpGet);				
				StatusLine statusLine = responseStats.getStatusLine();
				
                // Any status other than 200 counts as a failure, and the URL is buffered.
                if (statusLine.getStatusCode() != 200) {                        	
                		//AGGIUNGI RIGA
                		storageUrl();
                }
		    }
	    } catch (Exception e) {
	    	// Any exception, such as a timeout after 10000 ms or a URL that HttpGet rejects, also
	    	// buffers the URL.
	    	e.printStackTrace();
	    	//AGGIUNGI RIGA
	    	storageUrl();
	    }
        
        // Runs after both the success path and the failure path, closing this client's
        // connections; the client handles this one request only.
        mHttpClient.getConnectionManager().shutdown();
        return null;
    }
    
    private void storageUrl(){
    	 // Opens and closes its own writable database on every call, so the caller needs only a
    	 // Context.
    	 DatabaseHelper dBHelper = new DatabaseHelper(context);
         SQLiteDatabase con = dBHelper.getWritableDatabase();
         new Stats().addUrl(con, url);
         con.close();
         dBHelper.close();
    }

    @Override
    protected void onPostExecute(Void result) {
    	
    }
}

/*
 * Resends stats URLs buffered in the database. For each row of the given cursor it sends a GET,
 * and it deletes that URL through Stats when the server answers 200, keeping failed rows for a
 * later run. The caller supplies a cursor with a url column, already on its first row; this task
 * moves it forward itself and closes it in onPostExecute. startMyTask picks the thread-pool
 * executor on Honeycomb and later.
 */
package com.meldalia.android.AsyncTasK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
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

/** 
 * AsyncTask that sends the buffered stats urls and deletes the ones sent
 */
public class SendBufferStats extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Cursor cursor;
    

    public SendBufferStats(Context context, Cursor cursor) {

        this.cursor = cursor;
        this.context = context;
    }

    @SuppressLint("NewApi")
    public void startMyTask(SendBufferStats asyncTask) {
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
    	
        // The loop runs getCount times and moves the cursor once per pass on both the success path
        // and the exception path, so a failing URL is neither repeated nor allowed to stop the
        // walk.
        for (int j=0; j<cursor.getCount(); j++) {
			    try{	
			    		String url = cursor.getString(cursor.getColumnIndex("url"));
				    	HttpGet httpGet = new HttpGet(url);
				    	
						HttpResponse responseStats = mHttpClient.execute(httpGet);
						
						StatusLine statusLine = responseStats.getStatusLine();
						// release the connection for the next url
						responseStats.getEntity().consumeContent();
						
                        // Any status other than 200 keeps the row in the buffer.
                        if (statusLine.getStatusCode() == 200) {                        	
                        	//CANCELLA RIGA
                        	deleteUrl(url);
                        }
                        
                        cursor.moveToNext();
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	cursor.moveToNext();
			    }
            }
        
        mHttpClient.getConnectionManager().shutdown();
        return null;
    }
    
    private void deleteUrl(String url){
    	 // Opens and closes its own writable database for each deleted URL.
    	 DatabaseHelper dBHelper = new DatabaseHelper(context);
         SQLiteDatabase con = dBHelper.getWritableDatabase();
         new Stats().deleteUrl(con, url);
         con.close();
         dBHelper.close();
    }

    @Override
    protected void onPostExecute(Void result) {
        
    	// Closes the caller's cursor, so the cursor must not be used again once the task has
    	// started.
    	cursor.close();
    }
}

package com.meldalia.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldalia.android.AsyncTasK.SendBufferStats;
import com.meldalia.android.AsyncTasK.UpdateStats;
import com.meldalia.android.R;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.Stats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Builds one tracking URL from a position code when constructed. sendStats then sends it now or
 * buffers it in the database for checkBuffer.
 */
public class ManageStats {
	private ManageStats manageStats;
	private Context context;
	private String url;
	private String param;
	
	/**
	 * This constructor must be used for class to use action app start, app restart and first star
	 * @param context Context of the activity
	 * @param position 0 is the constant to send action first start
	 * 				   1 is the constant to send action app start
	 * 				   2 is the constant to send action app restart
	 */
	public ManageStats(Context context, int position) {
		this.context = context;
		
		// Only 0 to 2 are handled here. Any other position leaves param null before it is encoded.
		switch (position) {
		case 0:
			param = "First start";
			break;
			
		case 1:
			param = "App start";
			break;
			
		case 2:
			param = "App restart";
			break;
		}
		
		// The URL, including its rand value, is fixed once per instance.
		url = getUrlStats();
	}
	
	/**
	 * This constructor must be used for class to use action downloading cataloog or open catalog
	 * @param context Context of the activity
	 * @param catalogName Name of catalogo downloading or opened
	 */
	public ManageStats(Context context, int position, String catalogName) {
		this.context = context;
		
		// This constructor handles only 5 and 6, for example 5 with "Cat" gives "download/Cat".
		switch (position) {
		case 5:
			param = "download/" + catalogName;
			break;
		case 6:
			param = catalogName + "/open";
			break;
		}
		
		url = getUrlStats();
	}
	

	/**
	 * This constructor must be used for class to use action add favourite
	 * @param context
	 * @param catalogName
	 * @param pageNumber
	 */
	public ManageStats(Context context,int position,  String catalogName,  String pageNumber) {
		this.context = context;
		
		switch (position) {
		case 3:
			param = catalogName + "/add favourite/Page " + pageNumber;
			break;
		}
		
		url = getUrlStats();
	}
	
	public ManageStats(Context context, int position,  String catalogName, String pageNumber, String placeholderName) {
		this.context = context;
		
		switch (position) {
		case 4:
			param = catalogName + "/Page " + pageNumber + "/Detail " + placeholderName;
			break;
		case 7:
			param = catalogName + "/search/ " + placeholderName + "/Page " + pageNumber;
			break;
		}
		
		url = getUrlStats();
	}
	
	/**
	 * When offline, the URL is stored in the database so that checkBuffer can send it later.
	 */
	public void sendStats() {
		if (ConnectionManager.isOnline(context)) {
			UpdateStats update = new UpdateStats(context, url);
			update.startMyTask(update);
		} else {
			DatabaseHelper db = new DatabaseHelper(context);
			SQLiteDatabase conn = db.getWritableDatabase();
			
			Stats stats = new Stats();
			stats.addUrl(conn, url);
			
			conn.close();
			db.close();
		}
	}
	
	private String getRandom(){
		Random rand = new Random();
		// Gives a value from 0 to 9999.
		Integer n = rand.nextInt(10000);
		return  n.toString();
	}
		
	private String getUrlStats(){
		String urlStats;
		String siteId = context.getResources().getString(R.string.siteId);
		String baseUrl = context.getResources().getString(R.string.stats_url);
		String random = getRandom();
		String action = getParamEncoding(param);
		
		// For example, siteId "3" and param "App start" give
		// ...idsite=3&rec=1&url=App+start&rand=512. A "/" is sent as %2F.
		urlStats = baseUrl+"idsite="+siteId+"&rec=1&url="+action+"&rand="+random;

		return urlStats;
	}
	
	private String getParamEncoding(String param){
		String encodeData = "";
		try {
			// On an encoding failure the action becomes "" rather than null.
			encodeData = URLEncoder.encode(param,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return encodeData;
	}
	
	public void checkBuffer() {
		if (ConnectionManager.isOnline(context)) {
			DatabaseHelper db = new DatabaseHelper(context);
			SQLiteDatabase conn = db.getWritableDatabase();
			
			Stats stats = new Stats();
			Cursor cursor = stats.getStats(conn);
			
			// An empty buffer table starts no task.
			if (cursor.moveToFirst()) {
				SendBufferStats sendBufferStats = new SendBufferStats(context, cursor);
				sendBufferStats.startMyTask(sendBufferStats);
			} else
				cursor.close();
			
			conn.close();
			db.close();

		}
	}
}

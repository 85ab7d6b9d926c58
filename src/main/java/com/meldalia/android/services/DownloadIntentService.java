package com.meldalia.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.BitmapsCache;
import com.meldalia.android.utils.FSUtils;

/**
 * Downloads a catalog in ordered steps and stores the reached step in prefs under catalogCode. A
 * step runs only if the incoming resume value is at or below its own number.
 */
public class DownloadIntentService extends IntentService {
	
	private static final String TAG = "DownloadIntentService";

	public static final String PARAM_IN_CATALOG_CODE = "catalogCode";
	public static final String PARAM_IN_CATALOG_URL = "catalogUrl";
	public static final String PARAM_IN_PROGRESS = "progress";
	
	/**
	 * Uses the same key as PARAM_IN_PROGRESS.
	 */
	public static final String PARAM_OUT_MSG = "progress";
	public static final String PARAM_OUT_CATALOG_CODE = "catalogCode";
	
	public static final String PREFS_NAME = "CatalogDownloadPrefs";
	public static final String COOKIE_PRESENCE = "cookie";


	public String catalogCode;
	public boolean completed = false;

	public DownloadIntentService() {
		super("DownloadIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
			

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.meldalia.intent.action.MESSAGE_PROCESSED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		FSUtils fsutils = new FSUtils(this);

		catalogCode = intent.getStringExtra(PARAM_IN_CATALOG_CODE);
		String catalogUrl = intent.getStringExtra(PARAM_IN_CATALOG_URL);
		int downloadProgress = intent.getIntExtra(PARAM_IN_PROGRESS, 0);

		broadcastIntent.putExtra(PARAM_OUT_CATALOG_CODE, catalogCode);
	
		
		try {
			Log.d(TAG, "Downloading catalog:" + catalogUrl + " resuming from step " + downloadProgress);

			if ((catalogCode == null) || (catalogUrl == null))
				return;
			
			boolean supportsHd = settings.getBoolean("SUPPORTS_HD", true);

			// Preparation stores 1 but broadcasts 2.
			if (downloadProgress <= 1){
				// preparation
				editor.putInt(catalogCode, 1);
				editor.commit();
				broadcastIntent.putExtra(PARAM_OUT_MSG, 2);
				sendBroadcast(broadcastIntent);
			}

			DownloadHelper cs = DownloadHelper.getInstance(this);
			cs.setSupportsHD(supportsHd);


			// A null catalog skips all later steps and the final broadcast, so -1 is then
			// stored below.
			Catalog catalog = cs.downloadCatalog(catalogCode, catalogUrl); //fetch catalog info
			if (catalog != null) {
				if (downloadProgress <= 2){
					// catalog downloaded
					editor.putInt(catalogCode, 2);
					editor.commit();
					broadcastIntent.putExtra(PARAM_OUT_MSG, 2); 
					sendBroadcast(broadcastIntent);
				}

				if (downloadProgress <= 4){
					Log.d(TAG, "Downloading DB:" + catalog.getUrlDb());
					// download catalog DB, if available
					if (catalog.getUrlDb() != null) {
						cs.downloadDB(catalog.getUrlDb(), catalog);
					}
					editor.putInt(catalogCode, 4);
					editor.commit();
					broadcastIntent.putExtra(PARAM_OUT_MSG, 4);
					sendBroadcast(broadcastIntent);
				}

				if (downloadProgress <= 6){
					Log.d(TAG, "Downloading general resources:" + catalog.getUrlGeneralResourcesZip());
					if (catalog.getUrlGeneralResourcesZip() != null) {
						cs.downloadZip(catalog.getUrlGeneralResourcesZip(), fsutils.getCatalogResourcesPath(catalog));
					}

					//Cover image
					if (catalog.getUrlCover() != null) {
						cs.downloadCoverPage(catalog, catalog.getUrlCover());
					}

					editor.putInt(catalogCode, 6);
					editor.commit();
					broadcastIntent.putExtra(PARAM_OUT_MSG, 6);
					sendBroadcast(broadcastIntent);
				}

				if (downloadProgress <= 8){
					Log.d(TAG, "Downloading skin:" + catalog.getUrlSkin());
					if (catalog.getUrlSkin() != null) {
						// into the files folder, where the viewer reads the skin's icons
						cs.downloadZip(catalog.getUrlSkin(),getFilesDir());
					}
					editor.putInt(catalogCode, 8);
					editor.commit();
					broadcastIntent.putExtra(PARAM_OUT_MSG, 8);
					sendBroadcast(broadcastIntent);
				}

				if (downloadProgress <= 10){
					Log.d(TAG, "Downloading templates:" + catalog.getUrlTemplates());
					if (catalog.getUrlTemplates() != null) {
						cs.downloadZip(catalog.getUrlTemplates(),fsutils.getCatalogTemplatesPath(catalog));
					}
					editor.putInt(catalogCode, 10);
					editor.commit();
					broadcastIntent.putExtra(PARAM_OUT_MSG, 10);
					sendBroadcast(broadcastIntent);
				}

				int total = catalog.getPages().size();
				int count = 0;
				int progress;
				Page prevpage = null;
				for (Page thePage : catalog.getPages()) {
					count++;
					// Integer share of 90. For example, page 3 of 10 gives 27. A catalog with no
					// pages never enters the loop, so total is never used as a divisor.
					progress = count * 90 / total;

					// The step's own number is the value stored for it below.
					if (downloadProgress <= progress + 10){
						// download page
						cs.downloadPage(catalog,thePage);			

						// True for the 2nd, 4th and later even pages, which are paired with the
						// previous page into one landscape image: pages 2N+1 and 2N+2 give N.
						if ((count-1) % 2 != 0){	
							// Two pages portrait - generate the landscape view image
							if (prevpage != null){
								cs.generateLandscapeImage(catalog, prevpage, thePage, count / 2 - 1);
							}
						}

						// drop the cached bitmaps so they are reloaded

						String k = catalog.getCatalogId() + "-" + thePage.getPageId();
						BitmapsCache.getInstance(getApplicationContext()).removeBitmapFromMemCache(k);
						if (prevpage != null) {
							k = catalog.getCatalogId() + "-" + prevpage.getPageId() + "-" + thePage.getPageId();
							BitmapsCache.getInstance(getApplicationContext()).removeBitmapFromMemCache(k);
						}

						// The stored value is progress plus 10 (page 3 of 10 stores 37), but the
						// broadcast carries progress (27).
						editor.putInt(catalogCode, (progress + 10));
						editor.commit();
						broadcastIntent.putExtra(PARAM_OUT_MSG, progress);
						sendBroadcast(broadcastIntent);
					}
					prevpage = thePage;
				}

				// if there is an odd number of pages, we must generate the last spread
				if (total % 2 != 0){		
					Page lastPage = catalog.getPages().get(total-1);
					cs.generateLandscapeImage(catalog, lastPage, null, total / 2);
				}

				editor.putInt(catalogCode, 100);
				editor.commit();
				broadcastIntent.putExtra(PARAM_OUT_MSG, 100);
				sendBroadcast(broadcastIntent);
			}

		} catch (OutOfMemoryError e){
			// Something failed downloading the data. Check if this is an HD device.
			editor.putBoolean("SUPPORTS_HD", false);
			editor.commit();

			Log.e(TAG, "Error downloading data (probably out of memory). Progress=" + downloadProgress, e);

			// free up memory
			System.gc();
			Runtime.getRuntime().gc();

			broadcastIntent.putExtra(PARAM_OUT_MSG, -2);
			sendBroadcast(broadcastIntent);
			return;
		} finally {
			// Any end short of 100 marks this intent's catalog -1.
			if (settings.getInt(catalogCode, 0) != 100){
				editor.putInt(catalogCode, -1);
				editor.commit();
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		BitmapsCache.getInstance(this).removeAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// IntentService stops after its queue is empty, so catalogCode holds the last intent's
		// code. Any end short of 100 marks that catalog -1.
		if (settings.getInt(catalogCode, 0) != 100){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(catalogCode, -1);
			editor.commit();
		}
	}

}

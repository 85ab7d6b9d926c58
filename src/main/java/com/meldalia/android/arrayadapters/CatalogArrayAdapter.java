/*
 * Binds each catalog entry to a list row whose buttons follow a per-catalog progress integer kept
 * in the CatalogDownloadPrefs preferences: 0 not started, positive while downloading, 100 done, -1
 * resuming. getView reads that value, picks which of download, update, delete and browse to show,
 * restarts DownloadIntentService when a catalog is mid-download but the service is gone, and wires
 * the click handlers. Downloads and updates write 1 before starting the service, and updates and
 * deletes first remove the catalog folder through DeleteAsynchTask. Protected catalogs go through
 * a PIN dialog that hands the work to CheckPin, while browse builds a per-catalog search table
 * from database.xml before opening ViewPagerActivity.
 */
package com.meldalia.android.arrayadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.CheckPin;
import com.meldalia.android.BaseActivity;
import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.VersionControl;
import com.meldalia.android.parsing.Parsing;
import com.meldalia.android.services.DownloadIntentService;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ManageStats;
import com.meldalia.android.utils.ViewUtils;
import com.meldalia.android.widgets.WebImageView;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class CatalogArrayAdapter extends ArrayAdapter<CatalogPlaceholder>
{
	public String TAG = "CatalogArrayAdapter";

	private final Activity context;
	protected boolean downloading;
	public int currentDownloadPos = -1;
	/**
	 * Same list handed to the ArrayAdapter superclass, so positions passed to getView index
	 * straight into it.
	 */
	public final List<CatalogPlaceholder> catalogs;
	/**
	 * Maps each catalog code to its progress integer; it is separate from the default preferences
	 * that getView consults for the lock icon.
	 */
	SharedPreferences settings;
	LayoutInflater inflater;
	private FSUtils fsutils;
	ProgressDialog deletingDialog;

	public CatalogArrayAdapter(Activity context, List<CatalogPlaceholder> catalogs_)
	{
		super(context, R.layout.rowlayout, catalogs_);
		fsutils = new FSUtils(context);
		this.context = context;
		catalogs = catalogs_;
		// Mode 0 is Context.MODE_PRIVATE.
		settings = context.getSharedPreferences("CatalogDownloadPrefs", 0);
		inflater = context.getLayoutInflater();
	}

	/**
	 * Linear scan by catalog code. When nothing matches, the loop runs to the end and returns
	 * catalogs.size(), which is one past the last valid position, so callers must not use the
	 * result as an index without checking it.
	 */
	public int getPositionByCatalogCode(String catalogCode_)
	{
		int pos = 0;
		for (CatalogPlaceholder cp : catalogs)
		{
			if (catalogCode_.equals(cp.getCatalogCode()))
				break;
			pos++;
		}
		return pos;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent)
	{
		// A fresh holder is filled on every call, from a new or a recycled row alike, so the views
		// are looked up again each time rather than taken from the tag.
		final ViewHolder holder = new ViewHolder();

		final CatalogPlaceholder cp = catalogs.get(position);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Comes from the default shared preferences keyed by catalog code, not from the progress
		// preferences, and only drives the lock icon.
		boolean isDownloaded = prefs.getBoolean(cp.getCatalogCode(), false);
		ImageView lock;
		if (view == null)
		{
			// Portrait screens narrower than 800 pixels get the small row layout: a width of 720
			// picks rowlayout_port_small, and 1080 picks rowlayout_port.
			if (((BaseActivity) context).getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT)
			{
				Integer width = (context.getWindow().getWindowManager().getDefaultDisplay().getWidth());
				if (width.intValue() < 800)
				{
					view = inflater.inflate(R.layout.rowlayout_port_small, null, true);
					view.setBackgroundResource(R.drawable.row_port);
				}
				else
				{
					view = inflater.inflate(R.layout.rowlayout_port, null, true);
					view.setBackgroundResource(R.drawable.row_port);
				}
			}
			else
			{
				view = inflater.inflate(R.layout.rowlayout, null, true);
				view.setBackgroundResource(R.drawable.row);
			}
			// Color 0 is fully transparent.
			view.setBackgroundColor(0);
			holder.textView = (TextView) view.findViewById(R.id.textView1);
			holder.imageView = (WebImageView) view.findViewById(R.id.webImageView1);
			holder.buttonDownload = (Button) view.findViewById(R.id.button1);
			holder.buttonDelete = (Button) view.findViewById(R.id.button3);
			holder.buttonBrowse = (Button) view.findViewById(R.id.button2);
			holder.buttonUpdate = (Button) view.findViewById(R.id.button4);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
			holder.newLabel = (ImageView) view.findViewById(R.id.new_label);
			
			view.setTag(holder);

			lock = (ImageView) view.findViewById(R.id.lock);

			// The lock shows only for a protected catalog that the default preferences do not mark
			// as downloaded.
			if (cp.getIsProtected() && !isDownloaded)
				lock.setVisibility(View.VISIBLE);
			else
				lock.setVisibility(View.GONE);

		}
		else
		{
			lock = (ImageView) view.findViewById(R.id.lock);

			if (cp.getIsProtected() && !isDownloaded)
				lock.setVisibility(View.VISIBLE);
			else
				lock.setVisibility(View.GONE);

			holder.textView = (TextView) view.findViewById(R.id.textView1);
			holder.imageView = (WebImageView) view.findViewById(R.id.webImageView1);
			holder.buttonDownload = (Button) view.findViewById(R.id.button1);
			holder.buttonDelete = (Button) view.findViewById(R.id.button3);
			holder.buttonBrowse = (Button) view.findViewById(R.id.button2);
			holder.buttonUpdate = (Button) view.findViewById(R.id.button4);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
			holder.newLabel = (ImageView) view.findViewById(R.id.new_label);
		}

		// Recycled rows keep whatever was visible for the previous catalog, so everything is
		// hidden first and only the controls for the current state are shown.
		holder.newLabel.setVisibility(View.GONE);
		holder.progressBar.setMax(100);
		// A catalog with no stored entry reads as 0 and lands in the to-be-started branch.
		final int downloadProgress = settings.getInt(cp.getCatalogCode(), 0);

		ViewUtils.hide(holder.buttonDownload);
		ViewUtils.hide(holder.buttonDelete);
		ViewUtils.hide(holder.buttonBrowse);
		ViewUtils.hide(holder.buttonUpdate);
		ViewUtils.hide(holder.progressBar);

		if (downloadProgress == 100) // già completato
		{
			Log.v(TAG, "catalog: " + cp.getCatalogCode() + " COMPLETED");
			System.out.println(cp.update() + " - " + cp.getUpdating());
			// A newer version is flagged, and no update has been started yet, so only the update
			// button and the new label are offered in place of delete and browse.
			if (cp.update() && !cp.getUpdating()) // nel database c'è update
			{
				ViewUtils.hide(holder.buttonDelete);
				ViewUtils.hide(holder.buttonBrowse);
				ViewUtils.hide(holder.buttonDownload);
				ViewUtils.show(holder.buttonUpdate);
				holder.newLabel.setVisibility(View.VISIBLE);
				if (cp.getIsProtected() && lock != null)
					lock.setVisibility(View.VISIBLE);

			}
			else if (cp.update() && cp.getUpdating())
			{
				ViewUtils.hide(holder.progressBar);
				ViewUtils.show(holder.buttonDelete);
				ViewUtils.enableButton(holder.buttonDelete);
				ViewUtils.show(holder.buttonBrowse);
				ViewUtils.enableButton(holder.buttonBrowse);
				holder.newLabel.setVisibility(View.GONE);
				DatabaseHelper db_helper = new DatabaseHelper(context);
				SQLiteDatabase db_conn = db_helper.getWritableDatabase();
				VersionControl vc = new VersionControl();
				vc.updateCatalog(db_conn, cp.getCatalogCode(), cp.getVersion());
				db_conn.close();
				db_helper.close();
				cp.setUpdate("0");
				
			}
			else
			{
				ViewUtils.show(holder.buttonDelete);
				ViewUtils.enableButton(holder.buttonDelete);
				ViewUtils.show(holder.buttonBrowse);
				ViewUtils.enableButton(holder.buttonBrowse);
			}

		}
		else if (downloadProgress == -1) // recovery from error: resuming
		{
			Log.v(TAG, "catalog: " + cp.getCatalogCode() + " RESUMING");
			// restart the download service if it is not running
			if (!isDownloadServiceRunning())
			{
				Log.v(TAG, "Download service not running: restart");
				if (cp.getIsProtected())
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, true);
				else
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, false);
			}

			ViewUtils.show(holder.progressBar);

		}
		else if (downloadProgress == 0) // ci sarà da fare download ex-novo
		{
			Log.v(TAG, "catalog: " + cp.getCatalogCode() + " TO BE STARTED");
			if (cp.update())
			{
				ViewUtils.hide(holder.buttonDelete);
				ViewUtils.hide(holder.buttonBrowse);
				ViewUtils.hide(holder.buttonDownload);
				ViewUtils.show(holder.buttonUpdate);
				holder.newLabel.setVisibility(View.VISIBLE);
			}
			else
				ViewUtils.show(holder.buttonDownload);
		}
		else
		// any other progress value
		{
			// Covers 1 to 99 and every negative value except -1. For each of them the service is
			// restarted if it is not running, even for the negatives that are then only logged.
			if (!isDownloadServiceRunning())
			{
				Log.v(TAG, "Download service not running: restart");
				if (cp.getIsProtected())
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, true);
				else
					startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), downloadProgress, false);
			}

			if (downloadProgress > 0)
			{
				// The threshold of 2 only changes the log text; the UI is the same for every
				// positive value.
				if (downloadProgress > 2)
					Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos=" + position + " DOWNLOADING _ SI BROWSE");
				else
					Log.v(TAG, "catalog: " + cp.getCatalogCode() + " pos=" + position + " DOWNLOADING _ NO BROWSE");
				ViewUtils.show(holder.progressBar);
				holder.progressBar.setProgress(downloadProgress);
			}
			else
			{
				// Negative values other than -1 show no button and no progress bar.
				Log.v(TAG, "catalog: " + cp.getCatalogCode() + " CASO NON GESTITO!");
			}

		}

		// Loads thumbnails from folder
		String filename = (cp.getThumbUrl().split("/"))[cp.getThumbUrl().split("/").length - 1];

		File thumbsPath = new File(fsutils.getThumbsPath() + File.separator + filename);
		Log.i(TAG, "Loading thumb file " + thumbsPath);
		if (thumbsPath.exists())
		{
			Bitmap b = BitmapFactory.decodeFile(thumbsPath.getAbsolutePath());
			if (b != null)
				holder.imageView.setImageBitmap(b);
			else
			{
				// A file that fails to decode is deleted, so the next bind finds no file and loads
				// the image from the URL instead.
				thumbsPath.delete(); //remove corrupted file
				holder.imageView.setImageResource(R.drawable.placeholder_cover);
			}
		}
		else
		{
			// Loads thumbnails from online URL, saves and displays them
			holder.imageView.setUrl(cp.getThumbUrl());

		}
		holder.textView.setText(cp.getCatalogName());

		// region update

		holder.buttonUpdate.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Both update paths need a connection; when offline, only a toast is shown and
				// nothing changes.
				if (((BaseActivity) context).isOnline())
				{
					// controllo se catalogo protetto
					if (cp.getIsProtected() == false)
					{
						//updateElement
						cp.setUpdating(true);
						ViewUtils.hide(holder.buttonUpdate);
						// Progress is set to 0 before the folder is removed, so a rebind during
						// the deletion shows the catalog as not started.
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(cp.getCatalogCode(), 0); // Not-downloaded
						editor.commit();
						// the download starts once the old folder is gone
						try {
							// The get() call blocks until the folder deletion finishes. Any
							// exception is only printed, and the download then starts anyway.
							new DeleteAsynchTask().execute(cp.getCatalogCode()).get();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						//downloadElement
						downloading = true;
						// The same editor is reused: this second commit overwrites the 0 with 1,
						// marking the download as in progress.
						editor.putInt(cp.getCatalogCode(), 1); // set download flag = in corso
						editor.commit();
						
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
						ViewUtils.show(holder.progressBar);

					}
					else
					{

						// Protected catalogs go through the PIN dialog instead. A null download
						// button and a null name are passed, and the type is "update".
						checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), null, holder.progressBar, holder.buttonUpdate, null, "update", position, cp);

					}
				}
				else
				{
					String s = context.getResources().getString(R.string.alert_network_error_message);
					Toast.makeText(context.getApplicationContext(), s, Toast.LENGTH_LONG).show();
				}

			}
		});
		// endregion

		// region download
		
		holder.buttonDownload.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// Unprotected catalogs start downloading at once with the cookie flag false.
				// Protected ones open the PIN dialog with type "download" and no update button.
				if (((BaseActivity) context).isOnline())
				{
					// controllo se catalogo protetto
					if (cp.getIsProtected() == false)
					{
						//downloadElement
						downloading = true;
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(cp.getCatalogCode(), 1); // set download flag = in corso
						editor.commit();
						startDownloadService(cp.getCatalogCode(), cp.getStructureUrl(), 0, false);
						ViewUtils.hide(holder.buttonDownload);
						ViewUtils.show(holder.progressBar);
						
						String catalogName = cp.getCatalogName();
						// Sends the same ManageStats call with 5 that downloadElement makes.
						ManageStats stats = new ManageStats(context,5,catalogName);
						stats.sendStats();

					}
					else
					{

						checkCredential(cp.getCatalogCode(), cp.getStructureUrl(), holder.buttonDownload, holder.progressBar, null, cp.getCatalogName(), "download", position, cp);

					}
				}
				else
				{
					String s = context.getResources().getString(R.string.alert_network_error_message);
					Toast.makeText(context.getApplicationContext(), s, Toast.LENGTH_LONG).show();
				}
			}
		});
		// endregion
		final ImageView l = lock;
		holder.buttonDelete.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The service is stopped by class, so this ends whatever download it is running,
				// not only this catalog's.
				stopDownloadService();

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(cp.getCatalogCode(), 0); // interrotto
				editor.commit();
				// The dialog is kept in a field so that DeleteAsynchTask.onPostExecute can dismiss
				// it.
				deletingDialog = ProgressDialog.show(context, "", context.getString(R.string.alert_deleting), true);
				new DeleteAsynchTask().execute(cp.getCatalogCode());
				// The buttons switch at once, without waiting for the background deletion.
				ViewUtils.show(holder.buttonDownload);
				ViewUtils.hide(holder.buttonBrowse);
				ViewUtils.hide(holder.buttonDelete);
				ViewUtils.hide(holder.progressBar);
				if (cp.getIsProtected())
					l.setVisibility(View.VISIBLE);
			}
		});

		holder.buttonBrowse.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				// region Database creation

				String tableName = "search_search_" + cp.getCatalogCode();
				// Set when the database already holds a table for this catalog, in which case the
				// table is not rebuilt from XML.
				boolean presence = false;

				DatabaseHelper db = new DatabaseHelper(context);
				SQLiteDatabase db_conn = db.getReadableDatabase();
				String query = "select name from sqlite_master where type = 'table'";

				Cursor cursor = db_conn.rawQuery(query, null);

				if (cursor.moveToFirst())
				{

					// Each name gets "search_" prepended and is compared with tableName. For
					// catalog code ABC, tableName is search_search_ABC, so only a table named
					// search_ABC matches.
					for (int z = 0; z < cursor.getCount(); z++)
					{
						String name = "search_" + cursor.getString(cursor.getColumnIndex("name"));
						if (tableName.equals(name))
						{
							presence = true;
						}

						System.out.println(">>>>> nome tabella: " + name + " tableName: " + tableName);

						cursor.moveToNext();
					}
				}

				cursor.close();
				db_conn.close();
				db.close();

				if (presence == false)
				{

					System.out.println("PRESENCE = FALSE");
					String absolutePath = "";

					// Builds the path external storage/package name/Meldalia/code/database.xml,
					// where code is the catalog code.
					absolutePath += Environment.getExternalStorageDirectory() + "/";
					absolutePath += context.getPackageName() + "/Meldalia/";

					String path = absolutePath + cp.getCatalogCode() + "/" + "database.xml";
					
					try
					{
						// Any exception from parsing or from the SQL below is only printed, and
						// the viewer still opens afterwards.
						Parsing.parsingVirtualTable(path);
						String createQuery = Parsing.getCreateQuery(cp.getCatalogCode());
						Vector<String> insertQuery = Parsing.getInsertQuery();

						System.out.println("CREATE QUERY: " + createQuery);

						DatabaseHelper db_1 = new DatabaseHelper(context);
						SQLiteDatabase db_conn_1 = db.getReadableDatabase();

						db_conn_1.execSQL(createQuery);
						Toast.makeText(context.getApplicationContext(), "Attendere, creazione database in corso.", Toast.LENGTH_LONG).show();
						for (int i = 0; i < insertQuery.size(); i++)
						{

							String query_1 = insertQuery.get(i);
							String tmp = "search_" + cp.getCatalogCode();
							// Rewrites each insert for this catalog. The first step turns
							// text_search into text, then the first "search" becomes search_ABC,
							// so "INSERT INTO search ..." becomes "INSERT INTO search_ABC ...".
							query_1 = query_1.replace("text_search", "text");
							query_1 = query_1.replaceFirst("search", tmp);

							db_conn_1.execSQL(query_1);

						}

						db_conn_1.close();
						db_1.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				String catalogName = cp.getCatalogName();
				ManageStats stats = new ManageStats(context,6,catalogName);
				stats.sendStats();
				// The viewer receives only the catalog code and opens whether or not the table was
				// built.
				Intent i = new Intent(context, ViewPagerActivity.class);
				i.putExtra("catalogCode", cp.getCatalogCode());
				context.startActivity(i);
			}
		});

		return view;
	}
	
	/**
	 * Show check pin
	 * @param catalogCode
	 * @param structureUrl
	 * @param download
	 * @param progressBar
	 * @param update
	 * @param catalogName
	 * @param type
	 * @param position
	 * @param cp2
	 */

	private void checkCredential(final String catalogCode, final String structureUrl, final Button download, final ProgressBar progressBar, final Button update, final String catalogName, final String type, final int position, final CatalogPlaceholder cp2)
	{

		// The dialog wrapper is set 80 pixels narrower than the screen: on an 800-pixel-wide
		// display it is 720 wide.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int width = displaymetrics.widthPixels;

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.pin_dialog);

		RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.wrapper_pin);

		int dialogWidth = width - 80;

		ViewGroup.LayoutParams lp2 = rl.getLayoutParams();

		lp2.width = dialogWidth;

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		Button check = (Button) dialog.findViewById(R.id.pin_check);
		Button cancel = (Button) dialog.findViewById(R.id.pin_cancel);

		final EditText password = (EditText) dialog.findViewById(R.id.pin_password);

		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();

			}
		});

		check.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The password is read after the dismissal, and CheckPin receives every argument
				// given to checkCredential together with this adapter.
				dialog.dismiss();
				dialog.hide();

				CheckPin asyncTask = new CheckPin(context, password.getText().toString(), catalogCode, structureUrl,
						download, progressBar, update, catalogName, type, CatalogArrayAdapter.this, position, cp2);

				startMyTask(asyncTask);
			}
		});

		dialog.show();

	}

	@SuppressLint("NewApi")
	public void startMyTask(CheckPin asyncTask)
	{
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// used to let the PIN check run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}
	
	/**
	 * Download element 
	 * @param catalogId
	 * @param structureUrl
	 * @param download
	 * @param progressBar
	 * @param catalogName
	 */
	
	public void downloadElement(String catalogId, String structureUrl, Button download, ProgressBar progressBar, String catalogName)
	{
		// Does the same as the unprotected download click handler, but starts the service with the
		// cookie flag true.
		downloading = true;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(catalogId, 1); // set download flag = in corso
		editor.commit();
		startDownloadService(catalogId, structureUrl, 0, true);
		ViewUtils.hide(download);
		ViewUtils.show(progressBar);
		ManageStats stats = new ManageStats(context,5,catalogName);
		stats.sendStats();
	}
	
	/**
	 * Update element
	 * @param catalogId
	 * @param structureUrl
	 * @param update
	 * @param progressBar
	 * @param cp2
	 */
	
	public void updateElement(String catalogId, String structureUrl, Button update, ProgressBar progressBar, CatalogPlaceholder cp2)
	{
		// Does the same as the unprotected update handler: progress goes to 0, the handler waits
		// for the folder deletion, progress goes to 1, and the service starts with the cookie flag
		// true.
		cp2.setUpdating(true);
		ViewUtils.hide(update);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(catalogId, 0); // Not-downloaded
		editor.commit();
		// the download starts once the old folder is gone
		try {
			new DeleteAsynchTask().execute(catalogId).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		downloading = true;
		editor.putInt(catalogId, 1); // set download flag = in corso
		editor.commit();
		startDownloadService(catalogId, structureUrl, 0, true);
		ViewUtils.show(progressBar);
	}

	private boolean isDownloadServiceRunning()
	{
		// Matches any running service whose class name ends with .services.DownloadIntentService
		// and returns on the first hit.
		ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{

			if (service.service.getClassName().endsWith(".services.DownloadIntentService"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the row views that getView looks up, so that the click listeners can capture them.
	 */
	class ViewHolder
	{
		public TextView textView;
		public WebImageView imageView;
		public Button buttonDownload;
		public Button buttonBrowse;
		public Button buttonDelete;
		public Button buttonUpdate;
		public ProgressBar progressBar;
		public ImageView newLabel;

	};

	// Stop the service
	protected void stopDownloadService()
	{
		Intent msgIntent = new Intent(context, DownloadIntentService.class);
		context.stopService(msgIntent);
	}

	// Start the download service
	protected void startDownloadService(String catalogId_, String catalogUrl_, int progress_, boolean cookie)
	{
		// Passes code, URL, starting progress and cookie flag as extras. The service is started
		// only when both code and URL are non-null, and nothing is reported otherwise.
		Intent msgIntent = new Intent(context, DownloadIntentService.class);
		msgIntent.putExtra("catalogCode", catalogId_);
		msgIntent.putExtra("catalogUrl", catalogUrl_);
		msgIntent.putExtra("progress", progress_);
		msgIntent.putExtra("cookie", cookie);
		if (catalogId_ != null && catalogUrl_ != null)
			context.startService(msgIntent);
	}
	
	/**
	 * Deletes a catalog's folder off the UI thread, using the first parameter as the catalog code,
	 * then dismisses the deleting dialog if one was ever shown.
	 */
	protected class DeleteAsynchTask extends AsyncTask<String, String, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			String catalogCode = params[0];
			fsutils.deleteRecursive(fsutils.getCatalogPath(catalogCode));
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (deletingDialog != null)
				deletingDialog.dismiss();
		}

	}

}

/*
 * Shows a shelf-style grid of catalogs and picks between a login flow and an open flow from the
 * is_preview string resource. In preview mode, credentials come from a popup or from
 * CT_PREFERENCES; LoginAsyncTask checks them and on success starts GetCatalogsAsyncTask, which
 * fills the grid through a CatalogArrayAdapter and dismisses the shared progressDialog. Otherwise,
 * saved default preferences either start a DownloadHideCatalog task or fetch the public catalog
 * list directly. A registered ResponseReceiver refreshes the adapter on broadcasts, and an
 * optional aboutus.html in app storage is shown in a WebView overlay from the info button.
 */
package com.meldalia.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldalia.android.AsyncTasK.DownloadHideCatalog;
import com.meldalia.android.arrayadapters.CatalogArrayAdapter;
import com.meldalia.android.beans.CatalogPlaceholder;
import com.meldalia.android.services.DownloadHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class MeldaliaActivity extends BaseActivity {

	private static final String TAG = "MeldaliaActivity";
	private GridView gv;
	/**
	 * Set only once a catalog list has loaded and null until then, which is why ResponseReceiver
	 * checks it before refreshing.
	 */
	CatalogArrayAdapter adapter;

	
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	ResponseReceiver receiver;
	public static String appId;
	DownloadHelper loginService;
	/**
	 * Shared by the login and catalog tasks: it is dismissed by a failed login or by the end of
	 * the catalog fetch, whichever ends the flow.
	 */
	ProgressDialog progressDialog;
	/**
	 * Both task references are kept so a new task is started only when the field is null or the
	 * previous task has FINISHED.
	 */
	LoginAsyncTask makeLoginTask;
	GetCatalogsAsyncTask getCatalogsTask;
	public RelativeLayout ll;
	public ListView lv;
	
	
	/**
	 * The login popup last built by showpopup, dismissed in onDestroy so the dialog does not
	 * outlive its window.
	 */
	public AlertDialog alert;
	
	/**
	 * Layout class, "small" or "big", chosen in onCreate and read by onConfigurationChanged and
	 * showLoginButton, so onCreate must run before either.
	 */
	private String DEVICE;
	static boolean alreadyShow = false;
	/**
	 * Static, so it outlives this activity instance within the process; showpopup sets it once
	 * non-empty credentials are submitted, and onCreate then logs in again from saved credentials
	 * instead of prompting.
	 */
	static boolean alreadyLogged = false;
	
	
	/**
	 * Reapplies the shelf background and column count for the new orientation, as onCreate does;
	 * the small layout uses one column, left-aligned in portrait and centred in landscape, and
	 * sets gravity here rather than the padding onCreate uses.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "config changed");
		super.onConfigurationChanged(newConfig);
		ll = (RelativeLayout) findViewById(R.id.listLayout);
		int orientation = this.getScreenOrientation();
		if(DEVICE.equals("big")){
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				ll.setBackgroundResource(R.drawable.shelf_port);
				gv.setNumColumns(2);
			} else {
				ll.setBackgroundResource(R.drawable.shelf_land);
				gv.setNumColumns(3);
			}
		}else{
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				ll.setBackgroundResource(R.drawable.shelf_port);
				gv.setNumColumns(1);
				gv.setGravity(Gravity.LEFT);
				
			} else {
				ll.setBackgroundResource(R.drawable.shelf_land);
				gv.setNumColumns(1);
				gv.setGravity(Gravity.CENTER);
				
			}
			
			
			
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Test device
		
		Integer width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		// All three branches assign "small", so DEVICE is always small whatever the width or
		// orientation, and the "big" branches below are not reached.
		if(this.getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT && width < 800){
			DEVICE = "small";
		}else if(this.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE  && width < 1000){
			DEVICE = "small";
		}else{
			DEVICE = "small";
		}
		
		//full screen, no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The fullscreen flag hides the status bar; both window changes are made before
		// setContentView, which requestWindowFeature requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Sets the view
		loginService = DownloadHelper.getInstance(this);
		
		// The preview layout has a key button that reopens the login popup; main_nologin has none.
		if (isPreview()) {
			System.out.println("setto main");
			setContentView(R.layout.main);
			Button bv = (Button)findViewById(R.id.keybutton);
			bv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showpopup();
					
				}
			});
		}else{
			System.out.println("setto main_nologin");
			setContentView(R.layout.main_nologin);
		}

		// Broadcasts that arrive before the catalogs load reach a null adapter and are ignored.
		IntentFilter filter = new IntentFilter(
				ResponseReceiver.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver();
		registerReceiver(receiver, filter);

		gv = (GridView) findViewById(R.id.listCatalog);
		// A zero cache colour hint keeps the grid transparent while scrolling, so the shelf
		// background stays visible.
		gv.setCacheColorHint(0);

		ll = (RelativeLayout) findViewById(R.id.listLayout);

		int orientation = this.getScreenOrientation();

		if(DEVICE.equals("big")){
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				ll.setBackgroundResource(R.drawable.shelf_port);
				gv.setNumColumns(2);
			} else {
				ll.setBackgroundResource(R.drawable.shelf_land);
				gv.setNumColumns(3);
			}
		}else{
			// In the small layout the info button's top margin is set to -1, pulling it up by one
			// pixel.
			Button info = (Button) findViewById(R.id.button_info);
			RelativeLayout.LayoutParams rule = (RelativeLayout.LayoutParams) info.getLayoutParams();
			rule.setMargins(0, -1, 0, 0);
			info.setLayoutParams(rule);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				ll.setBackgroundResource(R.drawable.shelf_port);
				gv.setNumColumns(1);
				gv.setPadding(0, 20, 0, 20);
			} else {
				ll.setBackgroundResource(R.drawable.shelf_land);
				gv.setNumColumns(1);
				gv.setPadding(0, 50, 0, 20);
			}	
		}
		

		if (isPreview()) {
			// When an earlier instance accepted credentials, the saved ones are reused to log in
			// again, but only if both are non-empty and no login task is running; with empty saved
			// values nothing happens and no popup appears.
			if (alreadyLogged){
				SharedPreferences settings = getSharedPreferences("CT_PREFERENCES", 0);
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");
				
				if (username.length() > 0 && password.length() > 0) 
				{
					if(makeLoginTask==null || makeLoginTask.getStatus().equals(Status.FINISHED)){
						progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
						makeLoginTask = new LoginAsyncTask();
						makeLoginTask.execute(username,password);
					}
				}
			}

			if(!alreadyLogged){
				showpopup();
			}
					
		}else{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// A saved is_logged flag shows the login button and starts the hidden-catalog download
			// with username_login and password_login; this path opens no progress dialog.
			if( preferences.getBoolean("is_logged", false) ){
				showLoginButton();
				String appId = getResources().getString(R.string.appId);
				DownloadHideCatalog dhc = new DownloadHideCatalog(this , preferences.getString("username_login", "") , preferences.getString("password_login", "")  , appId);
				startMyTask(dhc);
			}else{
				
				// The guard stops a second concurrent fetch; the progress dialog opened here is
				// dismissed in GetCatalogsAsyncTask.onPostExecute.
				if (getCatalogsTask==null || getCatalogsTask.getStatus().equals(Status.FINISHED)) {
					progressDialog = ProgressDialog.show(this, "", getString(R.string.alert_wait), true);
					getCatalogsTask = new GetCatalogsAsyncTask();
					getCatalogsTask.execute();
				}
			}
		}
		
	}

	
	/**
	 * Builds a cancelable dialog with the login title and message; its OK button only dismisses
	 * it.
	 */
	public void showAlertLogin(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(this.getResources().getString(R.string.alert_login_title));

		// set dialog message
		alertDialogBuilder
		.setMessage(this.getResources().getString(R.string.alert_login_message))
		.setCancelable(true)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// if this button is clicked, close the dialog
				dialog.dismiss();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	
	/**
	 * Same one-button dialog as showAlertLogin, with the PIN message instead.
	 */
	public void showAlertPin(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle(this.getResources().getString(R.string.alert_login_title));

		// set dialog message
		alertDialogBuilder
		.setMessage(this.getResources().getString(R.string.alert_pin_message))
		.setCancelable(true)
		.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// if this button is clicked, close the dialog
				dialog.dismiss();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
		
	
	/**
	 * Swaps the login button's background to the login_open drawable.
	 */
	public void changeLock(){
		Button b = (Button) findViewById(R.id.button_login);
		Drawable drawable = getResources().getDrawable(R.drawable.login_open);
		b.setBackgroundDrawable(drawable);
	}

	/**
	 * Reloads catalogs through getCatalogs with a null URL and the "login" mode and rebinds the
	 * grid, repeating the info-button setup of GetCatalogsAsyncTask.onPostExecute; it touches
	 * views, so it must run on the UI thread.
	 */
	public void refreshLogin(){

		List<CatalogPlaceholder> catalogs = loginService.getCatalogs(null,this, "login");
		adapter = new CatalogArrayAdapter(this, catalogs);
		
		String filename = getFilesDir() + "/aboutus.html";
		File temp = new File(filename);
		// File.length() returns 0 for a missing file, so an absent or empty aboutus.html hides the
		// info button and shifts the grid down 40 pixels.
		if(temp.length()>0){
			Button info = (Button) findViewById(R.id.button_info);
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					// Each tap adds a new overlay to main_root, and tapping the overlay removes it
					// again.
					final RelativeLayout rl = createLayout();
					RelativeLayout root = (RelativeLayout)findViewById(R.id.main_root);
					root.addView(rl);
					rl.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							RelativeLayout root = (RelativeLayout)findViewById(R.id.main_root);
							root.removeView(rl);
						}

					});
				}
			});
		}else{
			Button info = (Button) findViewById(R.id.button_info);
			info.setVisibility(View.GONE);
			GridView listview = (GridView) findViewById(R.id.listCatalog);
			listview.setPadding(0, 40, 0, 0);
		}
		
		gv.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	
	/**
	 * Only the exact string "true" enables preview mode; any other value, such as "True", counts
	 * as false.
	 */
	private boolean isPreview() {
		return getString(R.string.is_preview).equals("true");
	}

	private String getCatalogsUrl() {
		return getString(R.string.catalogs_url);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister the receiver
		try{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; any exception here is swallowed so teardown continues.
			unregisterReceiver(receiver);
		}catch(Exception e){}
		
		if(alert!=null)
			alert.dismiss();
	}

	/**
	 * An inner class so it can reach the activity's adapter; notifyDataSetChanged makes the grid
	 * redraw its cells from the adapter's current data.
	 */
	public class ResponseReceiver extends BroadcastReceiver {
		public static final String ACTION_RESP = "com.meldalia.intent.action.MESSAGE_PROCESSED";

		@Override
		public void onReceive(Context context, Intent intent) {

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Prefills the fields from CT_PREFERENCES; this method reads those values but never writes
	 * them.
	 */
	private void showpopup(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Login");

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.login, null);

		SharedPreferences settings = getSharedPreferences("CT_PREFERENCES", 0);
		String username = settings.getString("username", "");
		String password = settings.getString("password", "");

		EditText usernameEditText = (EditText)textEntryView.findViewById(R.id.editText1);
		EditText passwordEditText = (EditText)textEntryView.findViewById(R.id.editText2);

		usernameEditText.setText(username);
		passwordEditText.setText(password);

		builder.setIcon(R.drawable.icon);
		builder.setView(textEntryView);
		builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				EditText emailView = (EditText)textEntryView.findViewById(R.id.editText1);
				EditText passwordView = (EditText)textEntryView.findViewById(R.id.editText2);

				String username = emailView.getText().toString();
				String password = passwordView.getText().toString();

				// With either field empty the dialog just closes and nothing starts; in preview
				// mode the key button reopens it.
				if (username.length() > 0 && password.length() > 0) 
				{
					if(makeLoginTask==null || makeLoginTask.getStatus().equals(Status.FINISHED)){
						progressDialog = ProgressDialog.show(MeldaliaActivity.this, "", getString(R.string.alert_wait), true);
						makeLoginTask = new LoginAsyncTask();
						makeLoginTask.execute(username,password);
					}
					
					// Set even when a login task is already running, so later onCreate calls take
					// the automatic-login path.
					alreadyLogged = true;
				}

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only hides a progress dialog that is still showing; a running login task is not
				// cancelled.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});

		// Kept in alert so onDestroy can dismiss it.
		alert = builder.create();
		alert.show();
	}

	/**
	 * Takes the username as params[0] and the password as params[1], and posts them to
	 * baseurl_secure followed by makelogin.
	 */
	private class LoginAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String baseUrl = getString(R.string.baseurl_secure);
			String loginUrl = getString(R.string.makelogin);
			String stringUrl = baseUrl + loginUrl;
			Log.w(TAG, stringUrl);
			boolean res = loginService.makeLogin(stringUrl, params[0],params[1]);
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			// On success the progress dialog stays visible and the catalog task dismisses it; if a
			// catalog task is already running, no new one starts and the running one dismisses the
			// dialog when it finishes.
			if(result.equals(Boolean.TRUE)){
				if(getCatalogsTask==null || getCatalogsTask.getStatus().equals(Status.FINISHED)){
					getCatalogsTask = new GetCatalogsAsyncTask();
					getCatalogsTask.execute();
				}
			}else{
				// On failure the spinner goes away, the popup reopens prefilled from saved
				// preferences, and a centred toast explains why.
				progressDialog.dismiss();
				showpopup();
				Toast toast = Toast.makeText(MeldaliaActivity.this, "Wrong email or password. Please try again.", Toast.LENGTH_LONG);
				toast.setGravity (Gravity.CENTER_VERTICAL, 0,0);
				toast.show();
			}

		}

	}

	/**
	 * In preview mode the URL is baseurl_secure + getcatalogslistloggeduser + "/dev/" + device +
	 * "/ver/" + api; otherwise it is the catalogs_url resource as is.
	 */
	private class GetCatalogsAsyncTask extends
	AsyncTask<Void, Void, List<CatalogPlaceholder>> {


		@Override
		protected List<CatalogPlaceholder> doInBackground(Void... params) {

			String stringUrl = "";
			if(MeldaliaActivity.this.isPreview()){
				stringUrl = MeldaliaActivity.this.getString(R.string.baseurl_secure);
				stringUrl += MeldaliaActivity.this
				.getString(R.string.getcatalogslistloggeduser);
				stringUrl += "/dev/" + MeldaliaActivity.this.getString(R.string.device);
				stringUrl += "/ver/" + MeldaliaActivity.this.getString(R.string.api);

			}else{
				stringUrl = MeldaliaActivity.this.getCatalogsUrl();
			}
			loginService.getUrlAboutZip(stringUrl);

			List<CatalogPlaceholder> catalogs = loginService.getCatalogs(stringUrl,MeldaliaActivity.this, "no_login");
			return catalogs;
		}

		@Override
		protected void onPostExecute(List<CatalogPlaceholder> catalogs) {


			// Dismissed whatever the result; an empty list leaves the grid and info button
			// untouched.
			progressDialog.dismiss();

			if (catalogs.size() > 0) {
				adapter = new CatalogArrayAdapter(MeldaliaActivity.this, catalogs);
				String filename = getFilesDir() + "/aboutus.html";
				File temp = new File(filename);

				if(temp.length()>0){ 
					Button info = (Button) findViewById(R.id.button_info);
					info.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							final RelativeLayout rl = createLayout();
							RelativeLayout root = (RelativeLayout)findViewById(R.id.main_root);
							root.addView(rl);
							rl.setOnClickListener(new OnClickListener(){

								public void onClick(View v) {
									RelativeLayout root = (RelativeLayout)findViewById(R.id.main_root);
									root.removeView(rl);
								}

							});
						}
					});
				}else{
					Button info = (Button) findViewById(R.id.button_info);
					info.setVisibility(View.GONE);
					GridView listview = (GridView) findViewById(R.id.listCatalog);
					listview.setPadding(0, 40, 0, 0);
				}

				gv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Reads in 1024-char chunks and appends only numRead chars per read, so a 2500-char file is
	 * read as 1024, 1024 and 452 chars with no stale data from a partial chunk; an empty file
	 * returns an empty string.
	 */
	private static String readFileToString(String filePath) throws IOException {
		StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead=0;
		while((numRead=reader.read(buf)) != -1){
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
			buf = new char[1024];
		}
		reader.close();
		System.out.println(fileData.toString());	
		return fileData.toString();
	}



	/**
	 * Builds a full-screen wrapper with a translucent black ARGB background (alpha 0x99), holding
	 * a white panel inset 50 pixels left and right and 80 top and bottom that contains a WebView
	 * with aboutus.html.
	 */
	@SuppressLint("NewApi")
	private RelativeLayout createLayout(){

		RelativeLayout rlWrapperWebview = new RelativeLayout(this);
		RelativeLayout.LayoutParams params_rl_wrapper = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		rlWrapperWebview.setLayoutParams(params_rl_wrapper);
		rlWrapperWebview.setGravity(Gravity.CENTER);
		rlWrapperWebview.setBackgroundColor(0x99000000);

		RelativeLayout rlCenter = new RelativeLayout(this);
		RelativeLayout.LayoutParams paramsRlCenter = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		paramsRlCenter.setMargins(50, 80, 50, 80);
		paramsRlCenter.addRule(RelativeLayout.CENTER_IN_PARENT,0);
		rlCenter.setLayoutParams(paramsRlCenter);
		rlCenter.setBackgroundColor(getResources().getColor(R.color.white));

		WebView webView = new WebView(this);
		try
		{
			String filename = getFilesDir() + "/aboutus.html";
			String data =  readFileToString(filename);
			
			// The two file-URL access settings exist only from API 16, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
			// The file path is the base URL, so relative links resolve against the app's files
			// directory; the text is decoded as windows-1252.
			webView.loadDataWithBaseURL(filename, data, "text/html", "windows-1252", "");					
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setBuiltInZoomControls(true);

		}catch (Exception e){
			// If reading fails the WebView stays empty, but the overlay is still returned and
			// shown.
			e.printStackTrace();
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,android.view.ViewGroup.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webView.setLayoutParams(layoutParams);
		rlCenter.addView(webView);
		rlWrapperWebview.addView(rlCenter);
		return rlWrapperWebview;
	}
	
	
	/**
	 * Posts its work to the UI thread, so it can be called from any thread.
	 */
	public void showLoginButton(){
		runOnUiThread(new Runnable() {
			public void run() {
				final Button buttonLogin = (Button)findViewById(R.id.button_login);
				buttonLogin.setVisibility(View.VISIBLE);
				
				if("big".equals(DEVICE)){
					RelativeLayout.LayoutParams rule = (RelativeLayout.LayoutParams) buttonLogin.getLayoutParams();
					rule.setMargins(0, 20, 0, 0);
					buttonLogin.setLayoutParams(rule);
				}
				
				
				
				buttonLogin.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg) {
						
						DisplayMetrics displaymetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					    int width = displaymetrics.widthPixels;
					    
						final Dialog dialog = new Dialog(MeldaliaActivity.this);
						dialog.setContentView(R.layout.login_dialog);
						
						RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.wrapper_login);
						// The dialog is 80 pixels narrower than the screen, for example 640 on a
						// 720-pixel-wide display; its transparent window background leaves only
						// the layout's own background visible.
						int dialogWidth = width - 80;
						rl.getLayoutParams().width = dialogWidth;
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
						
						Button login = (Button) dialog.findViewById(R.id.login_login);
						Button cancel = (Button) dialog.findViewById(R.id.login_cancel);
						 
						final EditText username = (EditText) dialog.findViewById(R.id.login_username);
						final EditText password = (EditText) dialog.findViewById(R.id.login_password);

						final String appId = getResources().getString(R.string.appId);						
						
						cancel.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						
						login.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								// The dialog closes before the download starts, and empty fields
								// are passed on unchecked.
								dialog.dismiss();
								
								DownloadHideCatalog dhc = new DownloadHideCatalog(MeldaliaActivity.this , username.getText().toString() , password.getText().toString() , appId);
								startMyTask(dhc);
								
							}
						});
						dialog.show();
						
					}
				});
				
			}
		});
	}

	/**
	 * From Honeycomb on, plain execute() runs tasks one at a time on a serial executor; the thread
	 * pool lets this download run alongside other tasks such as GetCatalogsAsyncTask.
	 */
	@SuppressLint("NewApi")
	public void startMyTask(DownloadHideCatalog asyncTask) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    else
	        asyncTask.execute();
	}
	
	
}

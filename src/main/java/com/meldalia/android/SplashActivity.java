/*
 * Shows a full-screen splash image picked by screen orientation, records a launch statistic, then
 * either shows a network error alert or schedules a delayed message. When that message arrives,
 * splashHandler hides the image, closes this activity and starts MeldaliaActivity. onDestroy
 * removes the pending message, so leaving early opens nothing.
 */
package com.meldalia.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.meldalia.android.utils.ManageStats;
import com.crittercism.app.Crittercism;

public class SplashActivity extends BaseActivity {

	private static final String TAG = "SplashActivity";
	private static final long SPLASHTIME = 1700;
	private static final int STOPSPLASH = 0;
	private ImageView splash;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
		
		stats();

		Log.v("SplashActivity", "STARTING APP: Heap size="+Debug.getNativeHeapSize()+
				" Heap free:"+ Debug.getNativeHeapFreeSize());

		// This must run before setContentView below, because Android refuses window feature
		// requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//Passage to full screen
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.splash);
		splash = (ImageView) findViewById(R.id.splashscreen);

		int orientation = getScreenOrientation();
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			splash.setImageResource(R.drawable.splash_port);
		} else {
			splash.setImageResource(R.drawable.splash);
		}


		// Offline use is allowed only when the "offline_pref" flag "storage" is true. Otherwise
		// the alert is shown and no message is scheduled, so this code never moves on to
		// MeldaliaActivity.
		if((!isOnline()) && (!getSharedPreferences("offline_pref", 0).getBoolean("storage", false))) {
			showAlert(R.string.alert_network_error_title, R.string.alert_network_error_message, null);

		}
		else {
			//Splash screen shown for SPLASHTIME milliseconds
			Message msg = new Message();
			msg.what = STOPSPLASH;
			splashHandler.sendMessageDelayed(msg, SPLASHTIME);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// a splash left before its time opens nothing
		splashHandler.removeMessages(STOPSPLASH);

	}

	private void stats() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key defaults to true, so a fresh install counts as a first launch. Writing
		// false right away sends every later launch into the else branch.
		boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
		
		if(firstLaunch) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putBoolean("firstLaunch", false);
			prefEditor.commit();
			
			// 0: first launch of the app
			ManageStats stats = new ManageStats(SplashActivity.this, 0);
			stats.sendStats();
			stats.checkBuffer();
				
		} else {
			// 1: following launches
			ManageStats stats = new ManageStats(SplashActivity.this, 1);
			stats.sendStats();
			stats.checkBuffer();
		}
	}

	/**
	 * Built with no Looper argument, the handler binds to the main thread that creates the
	 * activity, so handleMessage can touch views.
	 */
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				splash.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
			// This runs for any message code, not only STOPSPLASH.
			finish();
			startActivity(new Intent(getApplicationContext(), MeldaliaActivity.class));

		}
	};

}

/*
 * Gives the app's activities three shared, stateless helpers: an orientation worked out from the
 * default display's width and height, a network check passed on to ConnectionManager, and a
 * one-button alert built from string resources.
 */
package com.meldalia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.Display;

import com.meldalia.android.utils.ConnectionManager;

/**
 * Base of the app's activities: screen orientation, network state and alerts.
 */
public class BaseActivity extends Activity {

	public int getScreenOrientation() {
		Display getOrient = getWindowManager().getDefaultDisplay();
		int orientation;
		// Equal sides count as square; on a 480 x 800 display the width is the smaller side, so
		// the result is portrait.
		if(getOrient.getWidth()==getOrient.getHeight()) orientation = Configuration.ORIENTATION_SQUARE;
		else if(getOrient.getWidth() < getOrient.getHeight()) orientation = Configuration.ORIENTATION_PORTRAIT;
		else orientation = Configuration.ORIENTATION_LANDSCAPE;

		return orientation;
	}

	public boolean isOnline() {
		return ConnectionManager.isOnline(this);
	}

	public void showAlert(int titleId, int messageId, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
		.setTitle(titleId)
		.setMessage(messageId)
		.setPositiveButton("OK", listener)
		.show();
	}
}

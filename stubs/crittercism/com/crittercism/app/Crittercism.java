/*
 * Stand-in for the crash-reporting service's library, which no package registry here serves.
 * It only lets SplashActivity's call run: nothing is reported anywhere.
 */
package com.crittercism.app;

import android.content.Context;

/**
 * The empty init sets nothing up, whereas the real library's init starts crash reporting for the
 * given app ID.
 */
public class Crittercism {

	public static void init(Context context, String appId) {
	}
}

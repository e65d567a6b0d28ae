/*
 * Application subclass that initializes the Dexter library with the application context once, when
 * the app is created.
 */
package com.dorrator.video;

import android.app.Application;

import com.karumi.dexter.Dexter;

public class DorraTorApp extends Application {

	public DorraTorApp() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Dexter.initialize(getApplicationContext());
	}
}

/*
 * Initializes the process-wide singletons in a fixed order, settings and dialogs first, and gives
 * the resource manager and application controller one shared Handler on the main looper.
 */
package com.telvedex.android.paid;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Initializes the singletons before any activity or service uses them.
 */
public class TelveDexApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Handler handler = new Handler(Looper.getMainLooper());
		ApplicationSettingsController.INSTANCE.initialize(this);
		DialogManager.INSTANCE.initialize(this);
		ResourceManager.INSTANCE.initialize(this, handler);
		ApplicationController.INSTANCE.initialize(this, handler);
	}
}

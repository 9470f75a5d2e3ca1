package com.telvedex.android.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.telvedex.android.paid.TelveDexApplication;
import com.telvedex.android.paid.TelveDexPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's Application as Android starts it, with Android's part done first: external storage
 * mounted, the media store and the profiling server in place, and both services created and
 * registered for binding (Robolectric creates no service for bindService).
 */
public class HostApplication extends TelveDexApplication {

	/**
	 * Static so Host can reach the services; each sandbox's onCreate sets them anew.
	 */
	static ServiceController<TelveDexService> service;
	static ServiceController<TelveDexPlayerService> player;

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.startStandIns();
		service = Robolectric.buildService(TelveDexService.class).create();
		player = Robolectric.buildService(TelveDexPlayerService.class).create();
		// bindService with an Intent for this class now gets this binder.
		register(TelveDexService.class, service.get().onBind(new Intent()));
		register(TelveDexPlayerService.class, player.get().onBind(new Intent()));
		super.onCreate();
	}

	private void register(Class<?> serviceClass, android.os.IBinder binder) {
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, serviceClass),
				new ComponentName(this, serviceClass), binder);
	}
}

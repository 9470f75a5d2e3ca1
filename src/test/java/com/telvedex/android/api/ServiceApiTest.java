/*
 * Exercises the service's public API under Robolectric, with HostApplication as the app. Tracks
 * are added through Host, and the test idles until they are synced. It then either binds a client
 * to TelveDexService or starts the service with the sync action. Assertions read the
 * DataController singleton directly as well as the bound interface, and every test ends with
 * Host.stop.
 */
package com.telvedex.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ServiceApiTest {

	/**
	 * Set from the binder passed to onServiceConnected and stays null until the binding completes,
	 * which bind waits for.
	 */
	private ITelveDexServiceExtended bound;

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void aBoundClientListsTheProfiledTracks() {
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		Host.addTrack(2, "Beta", "Two", "Second", 2, 200000);
		Host.idleUntilSynced(2);

		bind();

		// Both tracks were synced before binding, so the bound interface lists exactly two.
		assertEquals(2, bound.getProfiledTracks().size());
	}

	@Test
	public void startingTheServiceWithTheSyncActionSyncs() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the service can become ready without profiling anything, as the
		// zero count below checks; the original network info is kept so it can be restored.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Host.addTrack(1, "Alpha", "One", "First", 1, 200000);
		// Waits for READY without SYNCING and for one total track, so the library read has
		// finished before the profiled tracks are counted.
		Host.idleUntil("the service to be ready", () -> Host.serviceState().getStates().contains(ServiceState.State.READY)
				&& !Host.serviceState().getStates().contains(ServiceState.State.SYNCING)
				&& DataController.INSTANCE.getCountTotalTracks() == 1, 10000);
		assertEquals(0, DataController.INSTANCE.getCountProfiledTracks());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Under Robolectric, startService only records the intent; the last recorded intent is
		// then handed to onStartCommand by hand so the service really handles ACTION_REQUEST_SYNC.
		app.startService(new Intent(TelveDexService.ACTION_REQUEST_SYNC).setPackage(app.getPackageName()));
		List<Intent> started = shadowOf(app).getAllStartedServices();
		Host.service().onStartCommand(started.get(started.size() - 1), 0, 1);

		Host.idleUntilSynced(1);
		assertEquals(1, DataController.INSTANCE.getCountProfiledTracks());
	}

	private void bind() {
		Context app = RuntimeEnvironment.getApplication();
		// BIND_AUTO_CREATE creates the service if it is not running; the cast in the callback
		// expects the returned binder to implement ITelveDexServiceExtended.
		app.bindService(new Intent(app, TelveDexService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound = (ITelveDexServiceExtended) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback runs on the looper, so the test idles until the field is set
		// rather than reading it right after bindService.
		Host.idleUntil("the binding", () -> bound != null, 5000);
		assertNotNull(bound);
	}
}

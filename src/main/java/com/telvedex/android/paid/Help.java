/*
 * Shows the total, profiled and unprofiled track counts reported by the application controller on
 * a screen without a title bar. The activity registers as a status listener in onCreate and
 * unregisters in onDestroy. Each onStart asks for service status, and the StatusEvent that results
 * is written into the three text views by onStatusEvent, so the counts refresh every time the
 * screen becomes visible.
 */
package com.telvedex.android.paid;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.telvedex.android.api.ServiceState;
import com.telvedex.android.api.StatusEvent;
import com.telvedex.android.api.StatusListener;

public class Help extends Activity implements StatusListener {

	TextView tracksCount;
	TextView profiledTracksCount;
	TextView unprofiledTracksCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_screen);

		tracksCount = (TextView) findViewById(R.id.total_tracks);
		profiledTracksCount = (TextView) findViewById(R.id.total_profiled_tracks);
		unprofiledTracksCount = (TextView) findViewById(R.id.total_unprofiled_tracks);
		
		ApplicationController.INSTANCE.addStatusListener(this);
	}

	@Override
	protected void onStart() {
		// onCreate has already registered this listener when onStart runs, so the status this
		// request produces can reach onStatusEvent.
		ApplicationController.INSTANCE.requestServiceStatus();
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		ApplicationController.INSTANCE.removeStatusListener(this);		
		super.onDestroy();
	}
	
	@Override
	public void onServiceReady() {}
	
	@Override
	public void onServiceErrorOccured(ErrorType errorType) {}
	
	@Override
	public void onStatusEvent(StatusEvent statusEvent) {

		ServiceState serviceState = statusEvent.getState();

		int numUnprofiledTracks = serviceState.getUnprofiledTracksCount();
		int numProfiledTracks = serviceState.getProfiledTracksCount();
		int numTracks = serviceState.getTracksCount();

		tracksCount.setText(String.valueOf(numTracks));
		profiledTracksCount.setText(String.valueOf(numProfiledTracks));
		unprofiledTracksCount.setText(String.valueOf(numUnprofiledTracks));

	}
}

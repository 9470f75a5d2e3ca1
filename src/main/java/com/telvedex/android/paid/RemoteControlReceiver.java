/*
 * Turns media button broadcasts into player commands: onReceive checks the headset-controls
 * preference and the intent action, then on key release maps the key code to one of
 * TelveDexPlayerService's ACTION_ constants, which send delivers through startService.
 */
package com.telvedex.android.paid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

/**
 * Forwards headset media button presses to TelveDexPlayerService.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts false, so a failure reading preferences leaves headset controls off even though
		// the stored default is true.
		boolean enabled = false;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			enabled = prefs.getBoolean(Preferences.HEADSET_CONTROLS_KEY, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (enabled && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			try {
				KeyEvent event = (KeyEvent) intent.getExtras().getParcelable(Intent.EXTRA_KEY_EVENT);
				// Press and release arrive as separate broadcasts; acting only on ACTION_UP sends
				// one command per press.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (event.getKeyCode()) {
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							send(context, TelveDexPlayerService.ACTION_PREV);
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							send(context, TelveDexPlayerService.ACTION_NEXT);
							break;
						// The headset hook button and the play/pause key both toggle playback.
						case KeyEvent.KEYCODE_HEADSETHOOK:
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							send(context, TelveDexPlayerService.ACTION_TOGGLE_PLAY);
							break;
						case KeyEvent.KEYCODE_MEDIA_PLAY:
							send(context, TelveDexPlayerService.ACTION_PLAY);
							break;
						case KeyEvent.KEYCODE_MEDIA_PAUSE:
							send(context, TelveDexPlayerService.ACTION_PAUSE);
							break;
						case KeyEvent.KEYCODE_MEDIA_STOP:
							send(context, TelveDexPlayerService.ACTION_STOP);
							break;
					}
				}
				// Runs for key down, key up and unmapped keys alike, keeping the broadcast from
				// later receivers; missing extras or a missing event throw first and skip this.
				abortBroadcast();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the given player action as an intent to TelveDexPlayerService.
	 *
	 * @param context Context used to start the service.
	 * @param action One of TelveDexPlayerService's ACTION_ constants.
	 */
	private void send(Context context, String action) {
		Intent intent = new Intent(context, TelveDexPlayerService.class);
		intent.setAction(action);
		context.startService(intent);
	}

}

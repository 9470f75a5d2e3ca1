package com.telvedex.android.paid;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;

/**
 * Registers RemoteControlReceiver as the audio manager's media button receiver. The receiver
 * checks the headset preference itself.
 */
public class RemoteControlHelper {

	private final AudioManager audioManager;
	private final ComponentName receiver;

	public RemoteControlHelper(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The receiver is named by class inside this app's package.
		receiver = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
	}

	public void registerRemoteControl() {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}

	/**
	 * Takes the same ComponentName as registration, so this undoes what registerRemoteControl did.
	 */
	public void unregisterRemoteControl() {
		audioManager.unregisterMediaButtonEventReceiver(receiver);
	}
}

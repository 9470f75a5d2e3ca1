/*
 * Singleton that only declares the callback interface for player events.
 */
package com.telvedex.android.paid;

public enum PlayerController {
	INSTANCE;

	public interface PlayerListener {
		public void onPlayerEvent(final PlayerEvent event);
	}

}

/*
 * Declares the contract for a player service: choosing tracks from a Playlist by position or by
 * next and previous, starting, pausing, stopping and seeking playback, querying its state, and
 * registering PlayerController.PlayerListener callbacks that implementations can notify.
 */
package com.telvedex.android.paid;

import com.telvedex.android.api.Playlist;

public interface ITelveDexPlayerService {
	public abstract void playTrack(int position);
	public abstract void next();
	public abstract void prev();
	public abstract void addPlayerListener(PlayerController.PlayerListener listener);
	public abstract void removePlayerListener(PlayerController.PlayerListener listener);
	public abstract void setPlaylist(Playlist p);
	public abstract int getIndexOfCurrentTrack();
	public abstract void notifyHasFocus();
	public abstract void seek(float percentage);
	public abstract void pause();
	public abstract void play();
	public abstract boolean isPlaying();
	public abstract void stop();
	public abstract void reset();
	public abstract boolean isPaused();
	public abstract void requestStatus();
}

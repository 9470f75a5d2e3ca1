/*
 * Tells an external scrobbler app about playback by sending broadcast intents for track changed,
 * paused, resumed and completed. Every broadcast is sent only while the user's scrobbling
 * preference is on, and that preference is off by default. The track-changed and resume broadcasts
 * carry artist, album, title and a duration in milliseconds, and resume also adds the position. It
 * can also check whether any receiver listens for the track-changed action, and build a
 * store-search intent for installing the app.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.telvedex.android.api.ProfiledTrack;

import java.util.List;

public enum ScrobblerHelper {
	INSTANCE;

	/* General */
	private static final String META_CHANGED_KEY = "fm.last.android.metachanged";
	private static final String PLAYBACK_PAUSED_KEY = "fm.last.android.playbackpaused";
	private static final String PLAYBACK_COMPLETE_KEY = "fm.last.android.playbackcomplete";
	/**
	 * Preference key that is read with a default of false, so scrobbling stays off until the user
	 * enables it.
	 */
	private static final String ENABLE_LASTFM_KEY = "enable_lastfm_scrobbling";

	/* Scrobbler Market URI */
	private static final String LASTFM_MARKET_URI = "market://search?q=pname:fm.last.android";
	
	/* Track Meta Info */
	private static final String ARTIST_KEY = "artist";
	/**
	 * Extra names the receiver reads. The track extra carries the track's title.
	 */
	private static final String ALBUM_KEY = "album";
	private static final String TRACK_KEY = "track";
	private static final String DURATION_KEY = "duration";
	private static final String POSITION_KEY = "position";

	/**
	 * The preference is read fresh on each call, so toggling it affects the very next broadcast.
	 */
	public boolean isScrobblingEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(ENABLE_LASTFM_KEY, false);
	}

	/**
	 * Announces a newly started track. No broadcast is sent when the preference is off.
	 */
	public void start(Context context, ProfiledTrack track) {
		if (isScrobblingEnabled(context)) {
			Intent i = new Intent(META_CHANGED_KEY);
			i.putExtra(ARTIST_KEY, track.getArtist());
			i.putExtra(ALBUM_KEY, track.getAlbum());
			i.putExtra(TRACK_KEY, track.getTitle());
			// The duration falls back to 0 when it does not parse. It is multiplied by 1000, for
			// example "215" becomes 215000, here and in resume below.
			Long duration = 0L;
			try {
				duration = Long.valueOf(track.getDuration());
				duration *= 1000L;
			} catch (Exception exception) {

			}
			i.putExtra(DURATION_KEY, duration);
			context.sendBroadcast(i);
		}
	}

	/**
	 * The track argument is not read, and the paused action goes out with no extras.
	 */
	public void pause(Context context, ProfiledTrack track) {
		if (isScrobblingEnabled(context)) {
			Intent i = new Intent(PLAYBACK_PAUSED_KEY);
			context.sendBroadcast(i);
		}
	}

	/**
	 * Re-sends the track-changed action with the same extras as start, plus the playback position.
	 */
	public void resume(Context context, ProfiledTrack track, int position) {
		if (isScrobblingEnabled(context)) {
			Intent i = new Intent(META_CHANGED_KEY);
			i.putExtra(ARTIST_KEY, track.getArtist());
			i.putExtra(ALBUM_KEY, track.getAlbum());
			i.putExtra(TRACK_KEY, track.getTitle());
			// As in start, the value is multiplied by 1000, so both broadcasts carry milliseconds.
			Long duration = 0L;
			try {
				duration = Long.valueOf(track.getDuration());
				duration *= 1000L;
			} catch (Exception exception) {

			}
			i.putExtra(DURATION_KEY, duration);
			// Unlike the duration, the position is added as an int exactly as passed in.
			i.putExtra(POSITION_KEY, position);
			context.sendBroadcast(i);
		}
	}

	public void playbackComplete(Context context) {
		if (isScrobblingEnabled(context)) {
			Intent i = new Intent(PLAYBACK_COMPLETE_KEY);
			context.sendBroadcast(i);
		}
	}
	
	/**
	 * Returns true when at least one installed broadcast receiver matches the track-changed
	 * action, regardless of the preference.
	 */
	public boolean isScrobblerPresent(Context context) {
		Intent i = new Intent(META_CHANGED_KEY);
		List<ResolveInfo> info = context.getPackageManager().queryBroadcastReceivers(i, 0);
		return info.size() > 0;
	}
	
	/**
	 * Only builds the view intent for the store search; the caller must start it.
	 */
	public Intent getScrobblerMarketIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(LASTFM_MARKET_URI));
	}
}

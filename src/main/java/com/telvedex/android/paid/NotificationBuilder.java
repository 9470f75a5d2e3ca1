/*
 * Builds the status-bar notifications for this app. One names the playing track's artist and title
 * and cannot be swiped away; the other has fixed test text. Both carry a pending intent that opens
 * the TelveDex activity when tapped.
 */
package com.telvedex.android.paid;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telvedex.android.api.ProfiledTrack;

public enum NotificationBuilder {
	INSTANCE;

	Notification getPlayerForegroundNotification(int icon, Context ctx,
			ProfiledTrack currentTrack) {
		Notification notification = new Notification(R.drawable.ic_media_play,
				null, 0);

		Intent intent = new Intent(ctx, TelveDex.class);
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		String artist = currentTrack.getArtist();
		String title = currentTrack.getTitle();
		String telvedexPlaying = ctx.getResources().getString(
				R.string.NotificationTelvedexPlaying);
		// The content line reads "artist - title", and a null artist or title prints as the text
		// null.
		notification.setLatestEventInfo(ctx, telvedexPlaying, artist + " - "
				+ title, pIntent);
		// The ongoing and no-clear flags keep this notification in place during playback; the test
		// notification sets neither, so it can be cleared.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;

		return notification;
	}

	Notification getTestNotification(Context ctx) {
		Notification notification = new Notification(R.drawable.ic_media_play,
				null, 0);

		Intent intent = new Intent(ctx, TelveDex.class);
		PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		notification.setLatestEventInfo(ctx, "Test", "Teest", pIntent);

		return notification;
	}
}

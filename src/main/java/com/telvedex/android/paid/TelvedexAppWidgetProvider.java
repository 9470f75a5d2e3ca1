package com.telvedex.android.paid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.telvedex.android.api.ProfiledTrack;

/**
 * App widget that shows the current track, a play/pause toggle and album art, with click targets
 * that open the app or send actions to TelveDexPlayerService.
 */
public class TelvedexAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		int N = appWidgetIds.length;

		// update each widget instance
		for (int i = 0; i < N; i++) {

			int appWidgetId = appWidgetIds[i];

			// Create the views and attach the PendingIntents
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.telvedex_appwidget);

			setIntents(context, views);

			// Each instance first gets a layout with only click targets set; track text and art
			// arrive later when the service answers the update request below.
			appWidgetManager.updateAppWidget(appWidgetId, views);
			
			// Send intent to player service to get current song info
			Intent intentUpdate = new Intent(context,
					TelveDexPlayerService.class);
			intentUpdate.setAction(TelveDexPlayerService.ACTION_UPDATE_WIDGET);
			// Sent once per widget id, so several instances on the home screen start the service
			// several times for the same update.
			context.startService(intentUpdate);
		}
	}

	/**
	 * Pushes one RemoteViews to every instance of this provider at once; a null track leaves all
	 * widgets unchanged rather than clearing them.
	 */
	public static void updateWidgetInfo(Context context,
			ProfiledTrack currentTrack, boolean isPlaying) {
		// Update only if there is a track
		if (currentTrack != null) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.telvedex_appwidget);

			views.setTextViewText(R.id.artist, currentTrack.getArtist());
			views.setTextViewText(R.id.title, currentTrack.getTitle());

			if (isPlaying) {
				views.setImageViewResource(R.id.toggle,
						R.drawable.widget_4x1_pause);
			} else {
				views.setImageViewResource(R.id.toggle,
						R.drawable.widget_4x1_play);
			}

			// Converts 56 dp to pixels with rounding, e.g. density 1.5 gives 56 * 1.5 + 0.5 =
			// 84.5, truncated to 84.
			int side = (int) (56 * context.getResources().getDisplayMetrics().density + 0.5f);
			final Bitmap bitmap = BitmapResource.getBitmapFromContentUri(
					context, AlbumArtHelper.getContentUri(currentTrack), side,
					side);
			// Exactly one of the two art views is visible at a time; both branches set both views
			// because the RemoteViews here is rebuilt from the layout.
			if (bitmap != null) {
				views.setViewVisibility(R.id.album_art_no_cover, View.GONE);
				views.setViewVisibility(R.id.album_art, View.VISIBLE);
				views.setImageViewBitmap(R.id.album_art, bitmap);
			} else {
				views.setViewVisibility(R.id.album_art_no_cover, View.VISIBLE);
				views.setViewVisibility(R.id.album_art, View.GONE);
				views.setImageViewResource(R.id.album_art,
						R.drawable.widget_4x1_no_coverart);
			}

			// Create some intents for the PendingIntents
			setIntents(context, views);

			// Get the AppWidgetManager instance
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// Click intents are reattached above because this RemoteViews replaces the whole
			// widget layout, and without them the buttons would stop responding.
			appWidgetManager.updateAppWidget(new ComponentName(context,
					TelvedexAppWidgetProvider.class), views);
		}
	}

	private static void setIntents(Context context, RemoteViews views) {
		// Intent that is pending on open in mood agent
		Intent intent = new Intent(context, TelveDex.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		// Intent that is pending on next
		Intent intentNext = new Intent(context, TelveDexPlayerService.class);
		intentNext.setAction(TelveDexPlayerService.ACTION_NEXT);
		// Next and toggle share request code 0 but differ by action, so they remain separate
		// PendingIntents; FLAG_UPDATE_CURRENT refreshes any existing one.
		PendingIntent pendingIntentNext = PendingIntent.getService(context, 0,
				intentNext, PendingIntent.FLAG_UPDATE_CURRENT);

		// Intent that is pending on toggle playback
		Intent intentTogglePlay = new Intent(context,
				TelveDexPlayerService.class);
		intentTogglePlay.setAction(TelveDexPlayerService.ACTION_TOGGLE_PLAY);

		// Set intents for player controller
		PendingIntent pendingIntentTogglePlay = PendingIntent.getService(
				context, 0, intentTogglePlay,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Register an onClickListener
		views.setOnClickPendingIntent(R.id.left_layout, pendingIntent);
		views.setOnClickPendingIntent(R.id.next, pendingIntentNext);
		views.setOnClickPendingIntent(R.id.toggle, pendingIntentTogglePlay);
	}
}

/*
 * Feeds a Playlist to a list view, one row per track, and reuses row views through a holder cached
 * in each view's tag. Each row shows the title, the artist, a lock icon for locked tracks, cover
 * art fetched through the resource manager, and a seed icon that is active only in the first row.
 * The row at the stored current-track index gets a highlighted background; setting that index does
 * not refresh the list by itself.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvedex.android.api.Playlist;
import com.telvedex.android.api.ProfiledTrack;

public class PlaylistAdapter extends BaseAdapter {

	private static final String LOG_TAG = PlaylistAdapter.class.getSimpleName();

	private Context context;

	private Playlist playlist;
	private int indexOfCurrentTrack = 0;

	private int coverArtWidth;

	private int coverArtHeight;

	public PlaylistAdapter(final Context appContext, final Playlist playList) {
		this.context = appContext;
		this.playlist = playList;

		// Converts 42 dp to pixels, rounding to nearest: at density 1.5 this gives (int)(63 + 0.5)
		// = 63, and at 1.33 it gives (int)(55.86 + 0.5) = 56.
		coverArtWidth = (int) (42 * context.getResources()
				.getDisplayMetrics().density + 0.5f);
		coverArtHeight = coverArtWidth;
	}

	public void setIndexOfCurrentTrack(int indexOfCurrentTrack) {
		this.indexOfCurrentTrack = indexOfCurrentTrack;
	}

	public void setPlayList(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public void removeTrack(final int index) {
		// Out-of-range indexes are ignored silently, so no refresh is triggered.
		if (index >= 0 && index < playlist.size()) {
			playlist.remove(index);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return playlist.size();
	}

	@Override
	public ProfiledTrack getItem(final int position) {
		return playlist.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Uses the track's media store ID as the row ID; a position past the end yields 0 instead
		// of throwing.
		return position < playlist.size() ? playlist.get(position)
				.getMediaStoreID() : 0;
	}

	@Override
	public View getView(final int position, View v, final ViewGroup parent) {
		final TrackViewHolder holder;
		// A null v means no recycled row is available, so a new one is inflated and its child
		// views are looked up once and stored in the holder.
		if (v == null) {
			holder = new TrackViewHolder();
			v = View.inflate(context, R.layout.listview, null);
			holder.root = v.findViewById(R.id.root);
			holder.title = (TextView) v.findViewById(R.id.TrackTitle);
			holder.artist = (TextView) v.findViewById(R.id.Artist);
			holder.albumArt = (ImageView) v.findViewById(R.id.CoverArt);
			holder.seed = (ImageView) v.findViewById(R.id.Seed);
			holder.lock = (ImageView) v.findViewById(R.id.Lock);

			v.setTag(holder);
		} else {
			holder = (TrackViewHolder) v.getTag();
		}

		final ProfiledTrack track = playlist.get(position);

		final boolean isLocked = track.isLocked();
		if (isLocked) {
			holder.lock.setVisibility(View.VISIBLE);
		} else {
			// Both branches set visibility because a recycled row keeps whatever state its
			// previous track left.
			holder.lock.setVisibility(View.GONE);
		}

		holder.title.setText(track.getTitle());
		holder.artist.setText(track.getArtist());
		final BitmapResourceToken token = AlbumArtHelper.getCoverResourceToken(
				context, track, coverArtWidth, coverArtHeight);
		final Bitmap bitmap = ResourceManager.INSTANCE.getBitmap(token);
		// The token tag lets the view be matched when a requested bitmap arrives asynchronously;
		// it is set for a cached cover too, so a reused row drops a late bitmap for its old track.
		holder.albumArt.setTag(token);
		if (bitmap != null) {
			holder.albumArt.setImageBitmap(bitmap);
		} else {
			// a placeholder shows until the bitmap arrives
			holder.albumArt.setImageResource(R.drawable.no_coverart);
			ResourceManager.INSTANCE.requestBitmapResource(token);
		}

		if (position == 0) {
			holder.seed.setImageResource(R.drawable.seed_active);
		} else {
			holder.seed.setImageResource(R.drawable.seed);
		}

		// The position is stored as the seed view's tag, so the click handler can read which row
		// was tapped from the view alone.
		holder.seed.setTag(position);
		// Assumes the adapter's context is the TelveDex activity; any other context throws
		// ClassCastException.
		holder.seed.setOnClickListener((TelveDex) context);

		// The background is set in both branches so a recycled row does not keep the highlight
		// from an earlier position.
		if (position == indexOfCurrentTrack) {
			holder.root.setBackgroundColor(0xFF2F2C39);
		} else {
			holder.root.setBackgroundColor(Color.TRANSPARENT);
		}

		return v;
	}

	static class TrackViewHolder {
		View root;
		TextView title;
		TextView artist;
		ImageView albumArt;
		ImageView seed;
		ImageView lock;
	}

}

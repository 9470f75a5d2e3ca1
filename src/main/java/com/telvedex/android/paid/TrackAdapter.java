/*
 * Fills a list view with rows showing a track's title, artist and cover art. Rows are recycled
 * through a view holder kept in each row's tag. Cover bitmaps come from ResourceManager's cache;
 * on a cache miss the row shows a placeholder and asks ResourceManager to load the bitmap, keyed
 * by the token that is also stored on the image view.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvedex.android.api.ProfiledTrack;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends BaseAdapter 
{

  /**
   * Starts empty so getCount works before setTracks is called. setTracks keeps the list it is
   * given by reference and does not copy it.
   */
  private List<ProfiledTrack> tracks              = new ArrayList<ProfiledTrack>();
  private Context             context;
  private int                 coverArtHeight;
  private int                 coverArtWidth;

  public TrackAdapter( Context c )
  {
    this.context = c;
    // Converts 42 density-independent pixels to pixels, rounded to the nearest whole number:
    // density 1.33 gives 55.86 + 0.5, truncated to 56. The cover art is square.
    coverArtWidth = (int) ( c.getResources().getDisplayMetrics().density * 42 + 0.5f );
    coverArtHeight = coverArtWidth;
  }

  public void setTracks( List<ProfiledTrack> tracks )
  {
    this.tracks = tracks;
    notifyDataSetChanged();
  }

  @Override
  public int getCount()
  {
    return tracks.size();
  }

  @Override
  public ProfiledTrack getItem( int position )
  {
    return tracks.get( position );
  }

  @Override
  public long getItemId( int position )
  {
    // Uses the track's MediaStore id as the row id; a position past the end gives 0 instead of
    // throwing.
    return position < tracks.size() ? tracks.get( position ).getMediaStoreID() : 0;
  }

  @Override
  public View getView( int position, View convertView, ViewGroup parent )
  {
    TrackViewHolder viewHolder;
    ProfiledTrack track = tracks.get( position );

    // A null convertView means a new row. It is inflated and its child views are cached in a
    // holder, so recycled rows skip findViewById.
    if ( convertView == null )
    {
      viewHolder = new TrackViewHolder();
      convertView = View.inflate( context, R.layout.listview, null );
      viewHolder.title = (TextView) convertView.findViewById( R.id.TrackTitle );
      viewHolder.artist = (TextView) convertView.findViewById( R.id.Artist );
      viewHolder.albumArt = (ImageView) convertView.findViewById( R.id.CoverArt );
      viewHolder.seed = (ImageView) convertView.findViewById( R.id.Seed );

      convertView.setTag( viewHolder );
    }
    else
    {
      viewHolder = (TrackViewHolder) convertView.getTag();
    }

    viewHolder.title.setText( track.getTitle() );
    viewHolder.artist.setText( track.getArtist() );

    BitmapResourceToken token = AlbumArtHelper.getCoverResourceToken( context, track, coverArtWidth, coverArtHeight );
    Bitmap bitmap = ResourceManager.INSTANCE.getBitmap( token );

    // tagged for a cached cover too, so a reused row drops a late bitmap for its old track
    viewHolder.albumArt.setTag( token );
    if ( bitmap != null )
      viewHolder.albumArt.setImageBitmap( bitmap );
    else
    {
      viewHolder.albumArt.setImageResource( R.drawable.no_coverart );
      ResourceManager.INSTANCE.requestBitmapResource( token );
    }

    return convertView;
  }

  static class TrackViewHolder
  {
    TextView  title;
    TextView  artist;
    ImageView seed;
    ImageView albumArt;
  }
}

/*
 * Builds album-art content URIs from a track's media store album id and wraps them, with size
 * limits, in a BitmapResourceToken. Both methods are static, so the single enum constant holds no
 * state.
 */
package com.telvedex.android.paid;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.telvedex.android.api.ProfiledTrack;

public enum AlbumArtHelper {
	
	INSTANCE;
	
	private static final String LOG_TAG = "AlbumArtHelper";
	 private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart/");
	
	 public static Uri getContentUri(final ProfiledTrack nowPlayingTrack){
		Long albumArtId = nowPlayingTrack.getMediaStoreAlbumID();
		Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumArtId);
	    return albumArtUri;
	 }
	 
	 public static BitmapResourceToken getCoverResourceToken(final Context context, final ProfiledTrack nowPlayingTrack, final int maxImageWidth, final int maxImageHeight){
		 
		Uri compound = getContentUri(nowPlayingTrack);
		BitmapResourceToken token = new BitmapResourceToken(compound, maxImageWidth, maxImageHeight);
		return token;
		 
	 }
		 
}

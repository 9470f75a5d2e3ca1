package com.telvedex.android.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Android's media store provider (authority "media"): an in-memory SQLite table of
 * audio rows. Insert adds a row; a query on the audio URI runs the caller's projection, selection
 * and arguments on that table; the media scanner URI answers no cursor (the scanner is idle);
 * album art URIs open the image file registered for that album, if any.
 */
public class MediaStoreProvider extends ContentProvider {

	public static final String AUTHORITY = "media";
	private static final String AUDIO_PATH = "/audio/media";
	private static final String ALBUM_ART_PATH = "/audio/albumart/";

	private SQLiteDatabase db;
	private final Map<Long, File> albumArt = new HashMap<Long, File>();

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT,"
				+ " album_id INTEGER, composer TEXT, year INTEGER, duration INTEGER, date_added INTEGER, _data TEXT)");
		return true;
	}

	@Override
	public void shutdown() {
		db.close();
	}

	/** Registers the cover image of an album. */
	public void putAlbumArt(long albumId, File image) {
		albumArt.put(albumId, image);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!uri.getPath().endsWith(AUDIO_PATH)) {
			return null;
		}
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!uri.getPath().endsWith(AUDIO_PATH)) {
			return null;
		}
		return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Any URI deletes from audio; Android's provider acts by URI.
		return db.delete("audio", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("audio", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Android's media provider gives a MIME type here.
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File image = uri.getPath().startsWith("/external" + ALBUM_ART_PATH) ? albumArt.get(ContentUris.parseId(uri)) : null;
		if (image == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}

/*
 * Holds the fixed descriptive data of one media track: getters only, plus two protected
 * constructors for subclasses. The field-wise constructor replaces each null argument with a set
 * default, so the getters never return null for objects built that way. The copy constructor takes
 * another instance's field values unchanged.
 */
package com.telvedex.android.api;

class BaseTrack {
	private final Long mediaStoreID;
	private final Long mediaStoreAlbumID;
	private final String title;
	private final String artist;
	private final String album;
	private final String duration;
	private final String filepath;
	private final int year;
	private final String composer;
	
	
	public String getTitle(){
		return title;
	}
	public String getArtist(){
		return artist;
	}
	public String getAlbum(){
		return album;
	}
	public String getDuration(){
		return duration;
	}
	public String getFilepath(){
		return filepath;
	}
	public int getYear() {
		return year;
	}
	public String getComposer() {
		return composer;
	}
	
	@Override
	public String toString() {
		return "Artist: " + artist
			+ ", Title: " + title
			+ ", filepath: " + filepath;
	}
	
	public Long getMediaStoreID() {
		return mediaStoreID;
	}

	public Long getMediaStoreAlbumID() {
		return mediaStoreAlbumID;
	}

	/**
	 * Copies references field by field, so a subclass can be built from an existing track without
	 * re-applying the null defaults.
	 */
	protected BaseTrack(BaseTrack copy) {
		this.mediaStoreID = copy.mediaStoreID;
		this.mediaStoreAlbumID = copy.mediaStoreAlbumID;
		this.title = copy.title;
		this.artist = copy.artist;
		this.album = copy.album;
		this.duration = copy.duration;
		this.filepath = copy.filepath;
		this.year = copy.year;
		this.composer = copy.composer;
	}

	/**
	 * Defaults for null: -1L for both store IDs, "" for title, artist, album, composer and
	 * filepath, and "0" for duration; year is stored as given. For example, a null title makes
	 * getTitle() return "" rather than null.
	 */
	protected BaseTrack(final Long mediaStoreID, final Long mediaStoreAlbumID, final String title, final String artist, final String album, final String composer,
			final int year, final String duration, final String filepath,
			final String albumArt) {
		if (mediaStoreID != null) {
			this.mediaStoreID = mediaStoreID;
		} else {
			this.mediaStoreID = -1L;
		}
		if (mediaStoreAlbumID != null) {
			this.mediaStoreAlbumID = mediaStoreAlbumID;
		} else {
			this.mediaStoreAlbumID = -1L;
		}
		if (title != null) {
			this.title = title;
		} else {
			this.title = "";
		}
		if (artist != null) {
			this.artist = artist;
		} else {
			this.artist = "";
		}
		if (album != null) {
			this.album = album;
		} else {
			this.album = "";
		}
		if (composer != null) {
			this.composer = composer;
		} else {
			this.composer = "";
		}
		this.year = year;
		if (duration != null) {
			this.duration = duration;
		} else {
			this.duration = "0";
		}
		if (filepath != null) {
			this.filepath = filepath;
		} else {
			this.filepath = "";
		}
	}
}

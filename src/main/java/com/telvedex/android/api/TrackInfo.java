/*
 * Mutable holder for one track's ids, title, artist, feature vectors and version numbers. Setting
 * the feature vector also marks the track as profiled, and the artist feature vector falls back to
 * the track's own vector until one is set.
 */
package com.telvedex.android.api;

class TrackInfo {
	
	private long trackId;
	private long artistId;
	private String title;
	private String artist;
	private String featureVector;
	/**
	 * Only setFeatureVector turns this on, and nothing shown turns it off again.
	 */
	private boolean profiled = false;
	private int profileVersion;
	private int featureSetVersion;
	/**
	 * Starts as the empty string so that getArtistFeatureVector can tell an unset value from a set
	 * one.
	 */
	private String artistFeatureVector = "";


	/**
	 * Internal constructor.
	 */
	TrackInfo(){

	}


	public long getTrackId() {
		return this.trackId;
	}


	/**
	 * The boxed Long is unboxed into the primitive field, so passing null throws a
	 * NullPointerException; setArtistId behaves the same way.
	 */
	public void setTrackId(final Long trackId) {
		this.trackId = trackId;
	}


	public long getArtistId() {
		return this.artistId;
	}


	public void setArtistId(final Long artistId) {
		this.artistId = artistId;
	}


	public String getTitle() {
		return this.title;
	}


	public void setTitle(final String title) {
		this.title = title;
	}


	public String getFeatureVector() {
		return this.featureVector;
	}


	public void setFeatureVector(final String featureVector) {
		this.featureVector = featureVector;
		// This is set even when the vector passed in is null.
		this.profiled = true;
	}


	public String getArtistFeatureVector() {
		// If the artist feature vector does not exist, use the
		// track feature vector.
		if (this.artistFeatureVector.equals("")) {
			return this.featureVector;
		}
		return this.artistFeatureVector;
	}


	public void setArtistFeatureVector(final String featureVector) {
		this.artistFeatureVector = featureVector;
	}


	public String getArtist() {
		return this.artist;
	}


	public void setArtist(final String artist) {
		this.artist = artist;
	}


	public int getProfileVersion() {
		return this.profileVersion;
	}


	public void setProfileVersion(final int profileVersion) {
		this.profileVersion = profileVersion;
	}
	
	
	
	public int getFeatureSetVersion() {
		return this.featureSetVersion;
	}


	public void setFeatureSetVersion(final int featureSetVersion) {
		this.featureSetVersion = featureSetVersion;
	}



	public boolean isProfiled() {
		return this.profiled;
	}


	@Override
	public String toString() {
		return "TID: " + this.trackId + ", AID: " + this.artistId + ", " +
		"Artist: " + this.artist + ", Title: " + this.title + ", FV: " + this.featureVector;
	}
}

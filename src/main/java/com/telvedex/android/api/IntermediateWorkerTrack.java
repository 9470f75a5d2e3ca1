package com.telvedex.android.api;

/**
 * An intermediate representation of a track.
 *
 */
class IntermediateWorkerTrack {
	/** The database id of the track */
	private final long databaseID;
	
	/** Feature values */
	private final FeatureSet featureSet;

	/** Artist feature values */
	private final FeatureSet artistFeatureSet;

	/**
	 * Creates a new IntermediateWorkerTrack.
	 */
	public IntermediateWorkerTrack(long databaseID,  FeatureSet featureValues, FeatureSet artistFeatureValues) {
		// The FeatureSets are stored as given, not copied, and may share an array with the Builder
		// that made them.
		this.databaseID = databaseID;
		this.featureSet = featureValues;
		this.artistFeatureSet = artistFeatureValues;
	}
}

/*
 * Orders profiled tracks by ascending feature distance. The null asserts run only when assertions
 * are enabled; otherwise a null argument throws NullPointerException at the getter.
 */
package com.telvedex.android.api;

import java.util.Comparator;

class FeatureDistanceComparator implements Comparator<ProfiledTrack> {


	public FeatureDistanceComparator() {
	}

	@Override
	public int compare(ProfiledTrack a, ProfiledTrack b) {
		assert (a != null);
		assert (b != null);
		int distanceA = a.getFeatureDistance();
		int distanceB = b.getFeatureDistance();
		return (distanceA < distanceB) ? -1 : (distanceA > distanceB) ? 1 : 0;
	}

}

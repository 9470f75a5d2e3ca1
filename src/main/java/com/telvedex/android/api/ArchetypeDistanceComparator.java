/*
 * Orders profiled tracks by ascending archetype distance, comparing explicitly rather than
 * subtracting, so extreme int values cannot overflow.
 */
package com.telvedex.android.api;

import java.util.Comparator;

class ArchetypeDistanceComparator implements Comparator<ProfiledTrack> {

	public ArchetypeDistanceComparator() {}

	@Override
	public int compare(ProfiledTrack a, ProfiledTrack b) {
		int distanceA = a.getArcheTypeDistance();
		int distanceB = b.getArcheTypeDistance();
		return distanceA < distanceB ? -1 : distanceA > distanceB ? 1 : 0;
	}
}

/*
 * Holds an ordered list of profiled tracks and gives each a closeness factor: its archetype
 * distance divided by the largest archetype distance found when the list was built. Tracks can be
 * read, replaced or removed by position or artist, iterated, or copied out as a list.
 */
package com.telvedex.android.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 
 * Playlist class holding tracks profiled with distances from seed track.
 * The class implements Iterable to be able to loop through the tracks.
 */

public final class Playlist implements Iterable<ProfiledTrack> 
{
	/**
	 * A shared empty instance whose largest distance stays 0.
	 */
	public static final Playlist EMPTY = new Playlist();
	
	private final List<ProfiledTrack> tracks;
	private String name = "";
	
	/**
	 * This is set only by the list constructor; remove, replace and removeArtist leave it
	 * unchanged, so factors stay relative to the first maximum.
	 */
	private float largestArchtypeDistance = 0.0f;
	
	protected Playlist() {
		tracks = new CopyOnWriteArrayList<ProfiledTrack>();
	}
		
	/**
	 * Copies the references into a new list, so later changes to the caller's list do not reach
	 * this playlist.
	 */
	protected Playlist(List<ProfiledTrack> tracks) {
		this.tracks = new ArrayList<ProfiledTrack>();
		
		for(ProfiledTrack track : tracks) {
			this.tracks.add(track);
			if(track.getArcheTypeDistance() > largestArchtypeDistance)
				largestArchtypeDistance = track.getArcheTypeDistance();
		}
	}
	
	public float getClosenessFactor(ProfiledTrack track) {
		// indexOf matches by equals; an absent track gives -1, and the get below then throws.
		int index = tracks.indexOf(track);
		return getClosenessFactor(index);
	}
	
	public float getClosenessFactor(int index)
	{
		float distance = tracks.get(index).getArcheTypeDistance();
		// Example: a distance of 3 with a maximum of 12 gives 0.25; a zero maximum returns 0
		// instead of dividing by zero.
		return (largestArchtypeDistance == 0) ? 0.0f: distance / largestArchtypeDistance;
	}
	
	public ProfiledTrack get(int position){
		return tracks.get(position);
	}
    
    public synchronized void remove(int position){
        tracks.remove(position);
    }
	
    public synchronized void replace(int position, ProfiledTrack track){
        tracks.set(position, track);
    }
    
    /**
     * Removes all occurrences of a particular artistName from the playlist
     * @param artistName 
     * @return number of removed tracks
     */
    public synchronized int removeArtist(String artistName){
        
        // Matches are collected first so that removals do not shift indexes while scanning.
        List<ProfiledTrack> tracksToDelete = new ArrayList<ProfiledTrack>();
        for (int i=0; i<tracks.size(); i++){
            ProfiledTrack t = tracks.get(i);
            if (t.getArtist().equals(artistName))
                tracksToDelete.add(t);
        }
        for (ProfiledTrack t : tracksToDelete)
            tracks.remove(t);
        
        return tracksToDelete.size();
    }
    
	public List<ProfiledTrack> asList() {
		// Returns a copy; changing it leaves the playlist untouched.
		return new ArrayList<ProfiledTrack>(tracks);
	}
	
	public Integer size() {
		return tracks.size();
	}
	
	public boolean isEmpty(){
		return tracks.isEmpty();
	}
	
	public void setName(String name) {
		this.name = new String(name);
	}
	
	public String getName() {
		return new String(name);
	}
	
	@Override
    public Iterator<ProfiledTrack> iterator() 
	{
        return new PlaylistIterator();
    }
	

    private class PlaylistIterator implements Iterator<ProfiledTrack> 
    {
      /**
       * Starting at -1 makes the first next() read index 0; hasNext reads the current size on each
       * call.
       */
      int position = -1;

      @Override
      public boolean hasNext() 
      {
        return (position < tracks.size() - 1);
      }

      @Override
      public ProfiledTrack next() 
      {
    	position = position + 1;
        return tracks.get(position);
      }

	  @Override
      public void remove() 
	  {
        // Removal through the iterator is unsupported; use remove(int) or removeArtist.
        throw new UnsupportedOperationException();
      }
    }
	
    @Override
    public String toString() {
    	String result = "";
    	for(ProfiledTrack track : tracks)
    		result += track.toString() + "\n";
    	
    	return result;
    }
    
   
}

/*
 * A list screen that browses the library in stages. The default menu opens a new instance of this
 * screen in a chosen mode, and artist and album lists open the song mode filtered by the picked
 * name. Picking a song or a playlist asks ApplicationController for a playlist and returns to
 * TelveDex. The mode and filters arrive as intent extras read once in onCreate, and prepareList
 * builds the list for that mode again after each re-include or delete. An empty list gets a header
 * message, and click handlers ignore clicks while a header exists.
 */
package com.telvedex.android.paid;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.android.api.ProfiledTrack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Search extends ListActivity implements
		ResourceManager.ResourceListener {

	public static final String KEY_SEARCH_MODE = "KEY_SEARCH_MODE";
	public static final String KEY_ARTIST = "KEY_ARTIST";
	public static final String KEY_ALBUM = "KEY_ALBUM";

	/**
	 * A copy of the controller's tracks that each builder takes afresh, so sorting it here does
	 * not reorder the controller's own list.
	 */
	private List<ProfiledTrack> profiledTracks = new ArrayList<ProfiledTrack>();
	/**
	 * Stays DEFAULT unless the starting intent names another mode.
	 */
	private SearchMode searchMode = SearchMode.DEFAULT;
	private TrackAdapter trackAdapter;
	/**
	 * An empty string means no filter. SONGS mode checks album first, then artist.
	 */
	private String artist = "";
	private String album = "";

	/**
	 * The item id of the playlist delete entry, the only item this screen adds to a context menu.
	 */
	private final int CONTEXT_MENU_DELETE_PLAYLIST = Menu.NONE;

	/**
	 * Passed between instances of this screen as a serializable intent extra.
	 */
	public enum SearchMode implements Serializable {
		DEFAULT, SONGS, ARTISTS, ALBUMS, PLAYLISTS, EXCLUDED_TRACKS, EXCLUDED_ARTISTS
	};

	/**
	 * Orders names ignoring case, so "apple" sorts before "Banana", whereas plain compareTo would
	 * put "Banana" first because uppercase letters come first.
	 */
	private static class StringIgnoreCaseComparator implements
			Comparator<String> {

		@Override
		public int compare(String a, String b) {
			return a.compareToIgnoreCase(b);
		}
	};

	/**
	 * Sorts tracks by title using the same case-insensitive rule.
	 */
	private static class TrackTitleComparator implements
			Comparator<ProfiledTrack> {

		@Override
		public int compare(ProfiledTrack a, ProfiledTrack b) {
			return a.getTitle().compareToIgnoreCase(b.getTitle());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_screen);

		Intent i = getIntent();
		// Callers must start this screen with at least one extra. With none, getExtras returns
		// null and the lookups below fail.
		Bundle extras = i.getExtras();
		if (extras.containsKey(KEY_SEARCH_MODE)) {
			searchMode = (SearchMode) extras.getSerializable(KEY_SEARCH_MODE);
		}
		if (extras.containsKey(KEY_ARTIST)) {
			artist = extras.getString(KEY_ARTIST);
		}
		if (extras.containsKey(KEY_ALBUM)) {
			album = extras.getString(KEY_ALBUM);
		}

		// Registered before the list is built, and removed in onDestroy so the singleton stops
		// calling a finished screen.
		ResourceManager.INSTANCE.addResourceListener(this);
		prepareList();
		// This makes long presses reach onCreateContextMenu, which adds an entry only in playlist
		// mode.
		getListView().setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ResourceManager.INSTANCE.removeResourceListener(this);
	}

	private void prepareList() {
		setListAdapter(null);
		// A fresh adapter is made on every rebuild, so track data from an earlier build is not
		// reused.
		trackAdapter = new TrackAdapter(this);
		switch (searchMode) {
		case DEFAULT:
			createDefaultList();
			break;

		case ARTISTS:
			createArtistList();
			break;

		case ALBUMS:
			createAlbumList();
			break;

		case PLAYLISTS:
			createPlaylistList();
			break;

		case SONGS:
			// Album wins when both filters are set. With neither filter, all tracks are listed.
			if (!album.equals("")) {
				createTrackListByAlbum(album);
			} else if (!artist.equals("")) {
				createTrackListByArtist(artist);
			} else {
				createTrackList();
			}
			break;

		case EXCLUDED_TRACKS:
			createExcludedTracksList();
			break;

		case EXCLUDED_ARTISTS:
			createExcludedArtistsList();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Each drill-down starts a new instance of this screen with its own mode and filter
		// extras.
		Intent i = new Intent(this, Search.class);
		switch (searchMode) {
		case DEFAULT:
			// These positions must follow the order of entries in createDefaultList: 0 is tracks,
			// 1 artists, 2 albums, 3 playlists, 4 excluded tracks and 5 excluded artists.
			if (position == 0) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.SONGS);
			} else if (position == 1) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.ARTISTS);
			} else if (position == 2) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.ALBUMS);
			} else if (position == 3) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.PLAYLISTS);
			} else if (position == 4) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.EXCLUDED_TRACKS);
			} else if (position == 5) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.EXCLUDED_ARTISTS);
			}
			startActivity(i);
			break;	

		case SONGS:
			// A header exists only when the list was built empty, so this check stops a click on
			// the message from being read as item 0.
			if (getListView().getHeaderViewsCount() <= 0) {
				ProfiledTrack track = trackAdapter.getItem(position);
				// Asks for a playlist seeded by this track, then brings TelveDex forward. With
				// CLEAR_TOP, if TelveDex is already in the task, the screens above it are
				// finished.
				ApplicationController.INSTANCE
						.requestPlaylistFromSeedTrack(track);
				Intent telveDexIntent = new Intent(this, TelveDex.class);
				telveDexIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(telveDexIntent);
			}
			break;
			
		case ARTISTS:
			if (getListView().getHeaderViewsCount() <= 0) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.SONGS);
				// The list items are artist names, so the picked string becomes the artist filter
				// of the new song list.
				i.putExtra(KEY_ARTIST, (String) getListAdapter().getItem(
						position));
				startActivity(i);
			}
			break;
			
		case ALBUMS:
			if (getListView().getHeaderViewsCount() <= 0) {
				i.putExtra(KEY_SEARCH_MODE, SearchMode.SONGS);
				i.putExtra(KEY_ALBUM, (String) getListAdapter().getItem(
						position));
				startActivity(i);
			}
			break;
				
		case EXCLUDED_TRACKS:
			if (getListView().getHeaderViewsCount() <= 0) {
				// Takes the track off the excluded list, then rebuilds so that it drops out of
				// this screen.
				ApplicationController.INSTANCE.includeTrack(trackAdapter.getItem(position));
				prepareList();
				trackAdapter.notifyDataSetChanged();
			}
			break;
			
		case PLAYLISTS:
			if (getListView().getHeaderViewsCount() <= 0) {
				String playlistName = (String) getListAdapter().getItem(position);
				ApplicationController.INSTANCE.requestSavedPlaylist(playlistName);
				Intent telveDexIntent = new Intent(this, TelveDex.class);
				telveDexIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(telveDexIntent);
			}
			break;
			
		case EXCLUDED_ARTISTS:
			if (getListView().getHeaderViewsCount() <= 0) {
				String artist = (String) getListAdapter().getItem(position);
				Map<String, Long> excludedArtists = ApplicationController.INSTANCE.getExcludedArtists();
				// The map goes from artist name to an id, and includeArtist takes the id rather
				// than the name.
				Long AID = excludedArtists.get(artist);
				ApplicationController.INSTANCE.includeArtist(AID);
				prepareList();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		switch (searchMode) {
		case PLAYLISTS:
			// Only the playlist list offers a context menu, with a single delete entry.
			menu.setHeaderTitle(R.string.Playlist);
			menu.add(0, CONTEXT_MENU_DELETE_PLAYLIST, 0, R.string.Delete);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_MENU_DELETE_PLAYLIST:
			// As for clicks, the empty-list message header has no playlist behind it.
			if (getListView().getHeaderViewsCount() <= 0) {
				int position = menuInfo.position;
				String name = (String) getListAdapter().getItem(position);
				// Deletes by name, then rebuilds so the entry disappears.
				ApplicationController.INSTANCE.deletePlaylist(name);
				prepareList();
			}
			break;
		}
		// Ids this screen does not handle fall through to the superclass.
		return super.onContextItemSelected(item);
	}
	
	private void createDefaultList() {
		profiledTracks = new ArrayList<ProfiledTrack>(ApplicationController.INSTANCE.getProfiledTracks());
		// The order of these entries is what the position checks in onListItemClick rely on.
		List<String> asList = new ArrayList<String>();
		asList.add(getResources().getString(R.string.Tracks));
		asList.add(getResources().getString(R.string.Artists));
		asList.add(getResources().getString(R.string.Albums));
		asList.add(getResources().getString(R.string.Playlists));
		asList.add(getResources().getString(R.string.ExcludedTracks));
		asList.add(getResources().getString(R.string.ExcludedArtists));

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, asList));
	}

	private void createArtistList() {
		profiledTracks = new ArrayList<ProfiledTrack>(ApplicationController.INSTANCE.getProfiledTracks());
		// The map serves as a set, so three tracks by the same artist yield one entry.
		HashMap<String, Boolean> artists = new HashMap<String, Boolean>();
		synchronized (profiledTracks) {
			for (ProfiledTrack track : profiledTracks) {
				artists.put(track.getArtist(), true);
			}
		}
		List<String> asList = new ArrayList<String>(artists.keySet());
		Collections.sort(asList, new StringIgnoreCaseComparator());
		// As in the other lists, the empty message is a header, so clicking it opens nothing.
		if (asList.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingArtists);
			text.setText(msg);
			getListView().addHeaderView(header);
		}
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, asList));
	}

	private void createPlaylistList() {
		// The list the controller returned is sorted itself, not a copy.
		List<String> playlists = ApplicationController.INSTANCE.getSavedPlaylists();
		Collections.sort(playlists, new StringIgnoreCaseComparator());
		if (playlists.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingPlaylists);
			text.setText(msg);
			getListView().addHeaderView(header);
		}	
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, playlists));
	}

	private void createExcludedTracksList() {
		List<ProfiledTrack> tracks = ApplicationController.INSTANCE.getExcludedTracks();
		Collections.sort(tracks, new TrackTitleComparator());
		if (tracks.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingExcludedTracks);
			text.setText(msg);
			getListView().addHeaderView(header);
		}	
		// Excluded tracks use the track adapter, so a click reads the ProfiledTrack at that
		// position from it.
		trackAdapter.setTracks(tracks);
		setListAdapter(trackAdapter);
		getListView().setFastScrollEnabled(true);
	}

	private void createExcludedArtistsList() {
		Map<String, Long> excludedArtists = ApplicationController.INSTANCE.getExcludedArtists();
		List<String> artists = new ArrayList<String>(excludedArtists.keySet());
		Collections.sort(artists, new StringIgnoreCaseComparator());
		// Checks the map rather than the sorted list, but both hold the same number of names.
		if (excludedArtists.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingExcludedArtists);
			text.setText(msg);
			getListView().addHeaderView(header);
		}	
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, artists));
	}

	private void createAlbumList() {
		profiledTracks = new ArrayList<ProfiledTrack>(ApplicationController.INSTANCE.getProfiledTracks());
		// Deduplicates album names the same way the artist list does.
		HashMap<String, Boolean> albums = new HashMap<String, Boolean>();
		synchronized (profiledTracks) {
			for (ProfiledTrack track : profiledTracks) {
				albums.put(track.getAlbum(), true);
			}
		}
		List<String> asList = new ArrayList<String>(albums.keySet());
		Collections.sort(asList, new StringIgnoreCaseComparator());

		if (asList.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingAlbums);
			text.setText(msg);
			getListView().addHeaderView(header);
		}	
		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, asList));
		getListView().setFastScrollEnabled(true);
	}

	private void createTrackListByArtist(String artist) {
		profiledTracks = new ArrayList<ProfiledTrack>(ApplicationController.INSTANCE.getProfiledTracks()); 
		List<ProfiledTrack> tracks = new ArrayList<ProfiledTrack>(); 
		synchronized (profiledTracks) {
			for (ProfiledTrack track : profiledTracks) {
				// The match is exact and case-sensitive against the name picked from the artist
				// list, which came from these same tracks.
				if (track.getArtist().equals(artist)) {
					tracks.add(track);
				}
			}
		}
		
		if (tracks.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingTracks);
			text.setText(msg);
			getListView().addHeaderView(header);
		}	
		
		Collections.sort(tracks, new TrackTitleComparator());
		trackAdapter.setTracks(tracks);
		setListAdapter(trackAdapter);
		getListView().setFastScrollEnabled(true);
	}

	/**
	 * Builds the same kind of list as the artist filter but matches on album. Unlike the other
	 * track lists, it leaves fast scroll off.
	 */
	private void createTrackListByAlbum(String album) {
		profiledTracks = new ArrayList<ProfiledTrack>(ApplicationController.INSTANCE.getProfiledTracks()); 
		List<ProfiledTrack> tracks = new ArrayList<ProfiledTrack>(); 

		synchronized (profiledTracks) {
			for (ProfiledTrack track : profiledTracks) {
				if (track.getAlbum().equals(album)) {
					tracks.add(track);
				}
			}
		}
		
		if (tracks.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingTracks);
			text.setText(msg);
			getListView().addHeaderView(header);
		}	
		
		Collections.sort(tracks, new TrackTitleComparator());
		trackAdapter.setTracks(tracks);
		setListAdapter(trackAdapter);
	}

	private void createTrackList() {
		profiledTracks = new ArrayList<ProfiledTrack>(ApplicationController.INSTANCE.getProfiledTracks());  
		// Sorts the copy, so the controller's order is left untouched.
		Collections.sort(profiledTracks, new TrackTitleComparator());
		if (profiledTracks.isEmpty()) {
			View header = View.inflate(this, android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) header.findViewById(android.R.id.text1);
			String msg = getResources().getString(R.string.MissingTracks);
			text.setText(msg);
			getListView().addHeaderView(header);
		}	
		trackAdapter.setTracks(profiledTracks);
		setListAdapter(trackAdapter);
		getListView().setFastScrollEnabled(true);
	}

	@Override
	public void onBitmapResourceReady(BitmapResourceToken token, Bitmap bitmap) {
		// Only rows currently on screen are searched. findViewWithTag compares tags with equals,
		// so a row's image must be tagged with a token equal to the one that was requested.
		if (bitmap != null) {
			int childCount = getListView().getChildCount();
			for (int i = 0; i < childCount; i++) {
				View v = getListView().getChildAt(i);
				if (v != null) {
					ImageView imageView = (ImageView) v.findViewWithTag(token);
					if (imageView != null) {
						imageView.setImageBitmap(bitmap);
						imageView.invalidate();
					}
				}
			}
		}
	}
}

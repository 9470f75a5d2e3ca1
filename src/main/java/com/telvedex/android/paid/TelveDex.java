/*
 * Shows the current playlist in a list, drives playback through transport buttons and a seek bar,
 * and hosts a slider menu whose moves and a refresh action ask for new playlists. User actions are
 * passed on to the shared ApplicationController, DialogManager and ShareController singletons. The
 * activity registers with them in onCreate and unregisters in onDestroy, so their callbacks come
 * back here to update the adapter, seek bar, play icon and dialogs. Many row actions first ask
 * DialogManager whether a confirmation dialog is needed and otherwise act at once. The slider menu
 * is shown and hidden with slide animations built once in initAnimations.
 */
package com.telvedex.android.paid;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.telvedex.android.api.FeatureSet;
import com.telvedex.android.api.Playlist;
import com.telvedex.android.api.ProfiledTrack;
import com.telvedex.android.api.ServiceState;
import com.telvedex.android.api.ServiceState.State;
import com.telvedex.android.api.StatusEvent;
import com.telvedex.android.api.StatusListener;
import com.telvedex.android.api.UserMessageEvent;
import com.telvedex.android.api.UserMessageListener;
import com.telvedex.android.paid.DialogManager.DialogType;
import com.telvedex.android.paid.PlayerController.PlayerListener;
import com.telvedex.android.paid.ResourceManager.ResourceListener;
import com.telvedex.android.paid.ShareController.Provider;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Implements the callback interfaces of the controllers it registers with, so one object receives
 * player, status, playlist, share and image-ready events as well as its own view clicks.
 */
public class TelveDex extends ListActivity implements
		OnClickListener, 
		OnItemClickListener, 
		OnCreateContextMenuListener,
		SliderListener, 
		PlayerListener, 
		UserMessageListener,
		StatusListener, 
		ApplicationListener,
		ShareListener,
		ResourceListener {
	
	private static final String LOG_TAG = "TelveDex";

	// View
	private TelveDexTopView topView;
	private ImageView play;
	private ImageView forward;
	private ImageView backward;
	private ImageView share;
	private ImageView toggleSliders;
	private ImageView searchButton;
	private ImageView syncButton;

	/**
	 * Show the track duration and position as minutes:seconds, filled from STATUS player events.
	 */
	private TextView seekerDuration;
	private TextView seekerProgress;
	private SeekBar seeker;
	private TelveDexSliderMenuView sliderMenu;
	/**
	 * Holds the playlist shown in the list and the index of the playing track, both replaced from
	 * controller callbacks.
	 */
	private PlaylistAdapter adapter;
	/**
	 * Root layout; laid out again after the slider menu is set GONE so the freed space is used.
	 */
	private LinearLayout layoutRoot;

	// Context menu IDs
	private static final int CONTEXT_MENU_REMOVE_FROM_PLAYLIST = 0;
	private static final int CONTEXT_MENU_EXCLUDE_TRACK = 1;
	private static final int CONTEXT_MENU_EXCLUDE_ARTIST = 2;
	private static final int CONTEXT_MENU_LOCK_TRACK = 3;
	private static final int CONTEXT_MENU_UNLOCK_TRACK = 4;

	// Options menu IDs
	private static final int SAVE_PLAYLIST = 0;
	private static final int OPEN_PLAYLIST = 1;
	private static final int REFRESH_PLAYLIST = 2;
	/**
	 * IDs need only be distinct within the options menu; their values do not set the order, since
	 * every item is added with order 0 and appears in the order added.
	 */
	private static final int UNLOCK_ALL_TRACKS = 7;
	private static final int ABOUT = 5;
	private static final int INFO = 4;
	private static final int SETTINGS = 9;
	
	/**
	 * Built once by initAnimations and reused on every toggle; the out set carries the listener
	 * that hides the menu when it ends.
	 */
	private AnimationSet inAnimationSet;
	private AnimationSet outAnimationSet;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_screen);

		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);

		// Register as listener to the ApplicationController
		ApplicationController.INSTANCE.addPlayerListener(this);
		ApplicationController.INSTANCE.addApplicationListener(this);
		ApplicationController.INSTANCE.addUserMessageListener(this);
		ApplicationController.INSTANCE.addStatusListener(this);
		
		ResourceManager.INSTANCE.addResourceListener(this);
		
		// Given the activity before any dialog can be requested, including the welcome dialog
		// below.
		DialogManager.INSTANCE.setActivity(this);
		
		ShareController.INSTANCE.addListener(this);

		// Link views
		topView = (TelveDexTopView) findViewById(R.id.TelveDexTopView);
		play = (ImageView) findViewById(R.id.player_toggle_play);
		forward = (ImageView) findViewById(R.id.player_next);
		backward = (ImageView) findViewById(R.id.player_previous);
		share = (ImageView) findViewById(R.id.share);
		searchButton = (ImageView) findViewById(TelveDexTopView.SEARCH_BUTTON_ID);
		searchButton.setOnClickListener(this);
		syncButton = (ImageView) findViewById(TelveDexTopView.SYNC_BUTTON_ID);
		syncButton.setOnClickListener(this);

		// Add event listeners
		play.setOnClickListener(this);
		forward.setOnClickListener(this);
		backward.setOnClickListener(this);
		share.setOnClickListener(this);
		seeker = (SeekBar) findViewById(R.id.seeker);
		// Seek bar drags go straight to ApplicationController; this class only writes the bar's
		// progress back in onPlayerEvent.
		seeker.setOnSeekBarChangeListener(ApplicationController.INSTANCE);
		seekerDuration = (TextView) findViewById(R.id.text_duration);
		seekerProgress = (TextView) findViewById(R.id.text_progress);

		sliderMenu = (TelveDexSliderMenuView) findViewById(R.id.TelveDexSliderMenu);
		sliderMenu.addSliderListener(this);
		// The controller keeps a reference to the slider menu, which onDestroy clears again.
		ApplicationController.INSTANCE.setSliderMenu(sliderMenu);
		
		
		toggleSliders = (ImageView) findViewById(R.id.toggle_sliders);
		toggleSliders.setOnClickListener(this);

		// The top view also listens for status events itself, alongside this activity.
		ApplicationController.INSTANCE.addStatusListener(topView);

		// Register ListView
		getListView().setOnItemClickListener(this);
		getListView().setOnCreateContextMenuListener(this);
		getListView().setDrawSelectorOnTop(false);
		
		// Create the adapter for the current playlist
		Playlist playlist = ApplicationController.INSTANCE.getCurrentPlaylist();
		// The adapter starts with whatever playlist the controller already holds; later playlists
		// arrive through onNewPlaylist.
		adapter = new PlaylistAdapter(this, playlist);

		// Assign the adapter
		getListView().setAdapter(adapter);

		if (DialogManager.INSTANCE.shouldShowDialog(DialogType.WELCOME)) {
			DialogManager.INSTANCE.showManagedDialog(DialogType.WELCOME);			
		}
		
		// The animation sets must exist before toggleSliderVisibility runs, since it starts them
		// without a null check.
		initAnimations();
	}

	private void setUnfocusable(ViewGroup viewGroup) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);			
			
			if (view instanceof ViewGroup) {
				setUnfocusable((ViewGroup)view);
			} else {
				view.setFocusable(false);
			}
		}
		
		viewGroup.setFocusable(false);
	}
	
	/**
	 * Shortcut for displaying a toast.
	 */
	public void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onRestart() {
	    super.onRestart();
	    
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Tells the controller the screen is in front again on each resume, including the first.
		ApplicationController.INSTANCE.notifyApplicationHasFocus();		
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Asks for fresh player and service status so the listeners registered in onCreate can
		// bring the screen up to date after a stop.
		ApplicationController.INSTANCE.requestPlayerStatus();
		ApplicationController.INSTANCE.requestServiceStatus();
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		// Slider labels default to shown when the preference was never set; reread on each start
		// so a change made in Preferences applies on return.
		boolean showSliderLabels = prefs.getBoolean(Preferences.SHOW_SLIDER_LABELS_KEY, true);
		sliderMenu.setSliderLabels(showSliderLabels);
		
		// Analytics session opened here and closed in onStop, so each visible period forms one
		// session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Tear down
		ApplicationController.INSTANCE.removePlayerListener(this);
		ApplicationController.INSTANCE.removeApplicationListener(this);
		ApplicationController.INSTANCE.removeUserMessageListener(this);
		ApplicationController.INSTANCE.removeStatusListener(this);
		ApplicationController.INSTANCE.removeStatusListener(topView);
		ApplicationController.INSTANCE.setSliderMenu(null);
		
		ResourceManager.INSTANCE.removeResourceListener(this);
		
		sliderMenu.removeSliderListener(this);		
		
		DialogManager.INSTANCE.setActivity(null);
		ShareController.INSTANCE.removeListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view ID; the search and sync buttons use fixed IDs from TelveDexTopView,
		// the rest come from layout resources.
		switch (v.getId()) {
		case TelveDexTopView.SYNC_BUTTON_ID:
			ApplicationController.INSTANCE.startSync();
			break;
		case TelveDexTopView.SEARCH_BUTTON_ID:
			Intent toSearch = new Intent(this, Search.class);
			toSearch.putExtra(Search.KEY_SEARCH_MODE, Search.SearchMode.DEFAULT);
			startActivity(toSearch);
			break;
		case R.id.Seed:
			// Seed buttons carry their playlist row index as the view tag; it goes either to a
			// confirm dialog or straight into a request for a playlist seeded from that row.
			Integer index = (Integer) v.getTag();

			// Check if we should show dialogs
			if (DialogManager.INSTANCE.shouldShowDialog(DialogType.SEED_TRACK)) {
				DialogManager.INSTANCE.showSeedDialog(index);
			} else {
				ApplicationController.INSTANCE.requestPlaylistFromPlaylistIndex(index);
			}
			break;
		case R.id.toggle_sliders: {
			toggleSliderVisibility();
			break;
		}
		case R.id.player_previous:
			ApplicationController.INSTANCE.prevTrackPlayer();
			break;
		case R.id.player_toggle_play:
			ApplicationController.INSTANCE.togglePlayPause();
			break;
		case R.id.share:
			// Sharing an empty playlist is ignored, so the provider chooser opens only when there
			// is at least one track.
			if (ApplicationController.INSTANCE.getCurrentPlaylist().size() > 0) {
				DialogManager.INSTANCE.showManagedDialog(DialogType.SHARE_SHOW_PROVIDERS);
			}
			break;
		case R.id.player_next:
			ApplicationController.INSTANCE.nextTrackPlayer();
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfo) {
		// The long-pressed row position is used as an index into the controller's current
		// playlist.
		int position = ((AdapterContextMenuInfo) menuInfo).position;
		ProfiledTrack track = ApplicationController.INSTANCE.getCurrentPlaylist().get(position);

		// With no track at that index the menu gets no items.
		if (track != null) {
			menu.setHeaderTitle(R.string.PlaylistContextMenuHeader);
			menu.add(0, CONTEXT_MENU_REMOVE_FROM_PLAYLIST, 0, 
					R.string.PlaylistContextMenuItemRemoveTrack);
			menu.add(0, CONTEXT_MENU_EXCLUDE_TRACK, 0, 
					R.string.PlaylistContextMenuItemExcludeTrack);
			menu.add(0, CONTEXT_MENU_EXCLUDE_ARTIST, 0, 
					R.string.PlaylistContextMenuItemExcludeArtist);
			// Lock and unlock are offered as one item chosen by the track's current state, e.g. a
			// locked track offers only Unlock.
			if (track.isLocked()) {
				menu.add(0, CONTEXT_MENU_UNLOCK_TRACK, 0, 
						R.string.PlaylistContextMenuItemUnlockTrack);
			} else {
				menu.add(0, CONTEXT_MENU_LOCK_TRACK, 0, 
						R.string.PlaylistContextMenuItemLockTrack);
			}
			
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info carries the row position the menu was built for, so each action below
		// targets that playlist index.
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case CONTEXT_MENU_REMOVE_FROM_PLAYLIST:
			ApplicationController.INSTANCE.removeTrackFromCurrentPlaylist(menuInfo.position);
			return true;
		case CONTEXT_MENU_EXCLUDE_TRACK:
			// Exclude and lock first ask DialogManager whether confirmation should be shown; if
			// not, the action is applied at once.
			if (DialogManager.INSTANCE.shouldShowDialog(DialogType.EXCLUDE_TRACK)) {
				DialogManager.INSTANCE.showExcludeTrackDialog(menuInfo.position);
			} else {
				ApplicationController.INSTANCE.excludeTrack(menuInfo.position);				
			}
			return true;
		case CONTEXT_MENU_EXCLUDE_ARTIST:
			if (DialogManager.INSTANCE.shouldShowDialog(DialogType.EXCLUDE_ARTIST)) {
				DialogManager.INSTANCE.showExcludeArtistDialog(menuInfo.position);
			} else {
				ApplicationController.INSTANCE.excludeArtist(menuInfo.position);
			}
			return true;
		case CONTEXT_MENU_LOCK_TRACK:
			if (DialogManager.INSTANCE.shouldShowDialog(DialogType.LOCK_TRACK)) {
				DialogManager.INSTANCE.showLockTrackDialog(menuInfo.position);
			} else {
				ApplicationController.INSTANCE.lockTrack(menuInfo.position, true);
			}
			return true;
		case CONTEXT_MENU_UNLOCK_TRACK:
			// Unlocking is applied directly, with no confirmation dialog.
			ApplicationController.INSTANCE.lockTrack(menuInfo.position, false);
			return true;
		}
		
		// IDs not handled here fall back to the default handling.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onSlideEvent(SlideEvent event) {
		// Only SLIDERS_MOVED events are acted on; the move goes to the controller, then is logged
		// locally and to analytics.
		if (event.getEventType() == SlideEvent.SLIDERS_MOVED) {
			ApplicationController.INSTANCE.slidersMoved(event);
			LogController.INSTANCE.slidersMoved();
			
			FlurryAgent.onEvent("SLIDERS_MOVED");
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogType) {
		// Maps each dialog's integer value back to its DialogType and lets DialogManager build the
		// dialog.
		if (dialogType == DialogType.NO_INTERNET_CONNECTIVITY.getValue()) {
			return DialogManager.INSTANCE.createNoInternetConnectivityDialog();
		} else if (dialogType == DialogType.SAVE_PLAYLIST_EMPTY.getValue()) {
			return DialogManager.INSTANCE.createSaveEmptyPlaylistDialog();
		} else if (dialogType == DialogType.WELCOME.getValue()) {
			return DialogManager.INSTANCE.createWelcomeDialog();
		} else if (dialogType == DialogType.NO_SDCARD.getValue()) {
			return DialogManager.INSTANCE.createSDCardNotPresentDialog();
		} else if (dialogType == DialogType.SHARE_SHOW_PROVIDERS.getValue()) {
			return DialogManager.INSTANCE.createShareShowProvidersDialog();
		} else if (dialogType == DialogType.SHARE_LOADING.getValue()) {
			return DialogManager.INSTANCE.createShareLoadingDialog();
		} else if (dialogType == DialogType.SHARE_STATUS_NOT_UPDATED.getValue()) {
			return DialogManager.INSTANCE.createShareStatusNotUpdatedDialog();
		} else if (dialogType == DialogType.DATABASE_FULL.getValue()) {
			return DialogManager.INSTANCE.createDatabaseFullDialog();
		}

		// Unknown IDs reach the Activity default, which returns null.
		return super.onCreateDialog(dialogType);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item shares group 0 and order 0, so items appear in the order added here.
		menu.add(0, SAVE_PLAYLIST, 0, R.string.OptionMenuSavePlaylist).setIcon(
				R.drawable.ic_menu_save);

		menu.add(0, OPEN_PLAYLIST, 0, R.string.OptionMenuOpenPlaylist).setIcon(
				R.drawable.ic_menu_open);
		
		menu.add(0, REFRESH_PLAYLIST, 0, R.string.OptionMenuRefreshPlaylist).setIcon(
				R.drawable.ic_menu_refresh_playlist);
		menu.add(0, UNLOCK_ALL_TRACKS, 0, R.string.OptionMenuUnlockTracks).setIcon(
				R.drawable.ic_menu_unlock_all);

		menu.add(0, SETTINGS, 0, R.string.Settings)
		    .setIcon(android.R.drawable.ic_menu_preferences);
		
		menu.add(0, INFO, 0, R.string.OptionMenuHelp)
		  .setIcon(R.drawable.ic_menu_help);

		menu.add(0, ABOUT, 0, R.string.OptionMenuAbout)
		 .setIcon(R.drawable.ic_menu_about);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case SAVE_PLAYLIST:
			Playlist playlist = ApplicationController.INSTANCE.getCurrentPlaylist();

			// An empty playlist cannot be saved, so a dialog says so instead of asking for a name.
			if (playlist.isEmpty()) {
				DialogManager.INSTANCE.showManagedDialog(DialogType.SAVE_PLAYLIST_EMPTY);
			} else {
				ProfiledTrack t = playlist.get(0);
				String artist = t.getArtist();
				String title = t.getTitle();
				// The suggested name comes from the first track, e.g. artist Foo and title Bar
				// give "Foo - Bar".
				String initialPlaylistName = artist + " - " + title;
				DialogManager.INSTANCE.showSavePlaylistDialog(initialPlaylistName);
			}

			return true;
		case OPEN_PLAYLIST: 
			Intent toOpen = new Intent(this, Search.class);
			// Search opens in playlist mode rather than the default mode used by the search
			// button.
			toOpen.putExtra(Search.KEY_SEARCH_MODE, Search.SearchMode.PLAYLISTS);
			startActivity(toOpen);
			return true;
		case REFRESH_PLAYLIST:
			// Refresh reads the current slider positions as a FeatureSet and asks for a new
			// playlist for that mood.
			FeatureSet mood = sliderMenu.getFeatureSetFromSliders();
			ApplicationController.INSTANCE.refreshCurrentPlaylist(mood);
			return true;
		case UNLOCK_ALL_TRACKS:
			ApplicationController.INSTANCE.unlockAllTracks();
			return true;
		case INFO:
			intent = new Intent(this, Help.class);
			startActivity(intent);
			return true;
		case ABOUT:
			intent = new Intent(this, About.class);
			startActivity(intent);
			return true;
		case SETTINGS:
			Intent intentPref = new Intent(this, Preferences.class);
			startActivity(intentPref);
		}
		
		// Items not matched above return false so the menu framework can handle them.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		// The clicked list position is passed as the playlist index to play.
		ApplicationController.INSTANCE.playTrack(index);
	}

	@Override
	public void onPlayerEvent(PlayerEvent event) {
		int indexOfCurrentTrack = event.getIndexOfCurrentTrack();
		// The playing index is stored on every event type, so the adapter always knows which row
		// is current.
		adapter.setIndexOfCurrentTrack(event.getIndexOfCurrentTrack());

		switch (event.getEventType()) {
		case PLAY:
			// Track changes redraw all visible rows and scroll to the current track; pause and
			// stop only swap the button image back to play.
			getListView().invalidateViews();
			getListView().setSelection(indexOfCurrentTrack);
			play.setImageResource(R.drawable.button_pause);
			break;
		case PAUSE:
			play.setImageResource(R.drawable.button_play);
			break;
		case STOP:
			play.setImageResource(R.drawable.button_play);
			break;
		case NEXT:
			getListView().invalidateViews();
			getListView().setSelection(indexOfCurrentTrack);
			play.setImageResource(R.drawable.button_pause);
			break;
		case PREV:
			getListView().invalidateViews();
			getListView().setSelection(indexOfCurrentTrack);
			play.setImageResource(R.drawable.button_pause);
			break;
		case STATUS:
			// Whole minutes and the seconds past them, from the milliseconds, in no time zone. The
			// seconds are not zero-padded, so 65000 ms displays as "1:5".
			long duration = event.getCurrentTrackDuration();
			long position = event.getCurrentTrackPosition();
			seekerDuration.setText(duration / 60000 + ":"
					+ duration / 1000 % 60);
			seekerProgress.setText(position / 60000 + ":"
					+ position / 1000 % 60);

			// Progress is the position's share of the duration scaled to the bar's max, e.g. max
			// 100, position 30000 and duration 120000 give 0.25 and progress 25; with both values
			// zero the quotient is NaN, which the int cast turns into 0.
			int progress = (int) (seeker.getMax() * ((float) event
					.getCurrentTrackPosition() / event.getCurrentTrackDuration()));

			seeker.setProgress(progress);
			break;
		}
	}
	
	/**
	 * Triggered whenever a UserMessageEvent arrives to the listener.
	 */
	@Override
	public void onUserMessageEvent(UserMessageEvent message) {
	}

	@Override
	public void onStatusEvent(StatusEvent event) {
		ServiceState serviceState = event.getState();
		Set<State> states = serviceState.getStates();
		
		// The SD card dialog follows the media state: shown while MEDIA_EJECTED is in the state
		// set and removed once it is not; exceptions from either call are caught and dropped here.
		if (states.contains(ServiceState.State.MEDIA_EJECTED)) {
			try {
				DialogManager.INSTANCE.showManagedDialog(DialogType.NO_SDCARD);
			} catch (Exception e) {
				;
			}
		} else if (!states.contains(ServiceState.State.MEDIA_EJECTED)) {
			try {
				DialogManager.INSTANCE.removeManagedDialog(DialogType.NO_SDCARD);
			} catch (Exception e) {
				;
			}
		}
	}

	@Override
	public void onServiceReady() {
		
	}

	@Override
	public void onServiceErrorOccured(StatusListener.ErrorType error) {
		// Only a full database produces a dialog; other error types are ignored.
		switch (error) {
		case DATABASE_FULL:
			DialogManager.INSTANCE.showDialog(DialogType.DATABASE_FULL);
			break;
		}
	}

	public void toggleSliderVisibility() {
		// A visible menu only starts its slide-out here; the out listener sets it GONE when the
		// animation ends, so it stays drawn while sliding. An INVISIBLE menu matches neither
		// branch and is left as is.
		if (sliderMenu.getVisibility() == View.VISIBLE) {
			sliderMenu.startAnimation(outAnimationSet);
		} else if (sliderMenu.getVisibility() == View.GONE) {
			// A GONE view is not drawn, so it must be made visible before the slide-in can be
			// seen.
			sliderMenu.setVisibility(View.VISIBLE);
			sliderMenu.startAnimation(inAnimationSet);
		}
	}
	
    private void initAnimations() {

        // Passing true makes the set's own interpolator apply to the animations it holds.
        inAnimationSet = new AnimationSet(true);

        // Fade in
        Animation inFadeInAnim = new AlphaAnimation(0, 1);
        inFadeInAnim.setDuration(300);

        // Slide in
        Animation inSlideInAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        // Y moves from -1 to 0 of the menu's own height, so it slides down from just above its
        // resting place over 300 ms.
        inSlideInAnim.setDuration(300);

        // Add the slide to the set
        inAnimationSet.addAnimation(inSlideInAnim);
        inAnimationSet.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.decelerate_interpolator));

        outAnimationSet = new AnimationSet(true);
        // Reverse of the slide-in: from its place up by its full height, accelerating rather than
        // decelerating.
        Animation outSlideOutAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        outSlideOutAnim.setDuration(300);

        outAnimationSet.addAnimation(outSlideOutAnim);
        outAnimationSet.setAnimationListener(new SliderToggleOutAnimationListener(this));
        outAnimationSet.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.accelerate_interpolator));
    }
    
    /**
     * Ends the slide-out by hiding the menu and asking the root layout to lay out again so the
     * list grows into the freed space.
     */
    private static class SliderToggleOutAnimationListener implements AnimationListener {

    	/*
    	 * Weak reference so the listener does not keep the Activity from being
    	 * garbage collected.
    	 */
    	private WeakReference<TelveDex> activityRef;
    	
		public SliderToggleOutAnimationListener(TelveDex activity) {
			activityRef = new WeakReference<TelveDex>(activity);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			TelveDex activity = activityRef.get();
			// Does nothing if the activity has already been collected.
			if (activity != null) {
				activity.sliderMenu.setVisibility(View.GONE);
	            activity.layoutRoot.requestLayout();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
    }

    // methods listeners

	@Override
	public void onNewPlaylist(Playlist playlist, ApplicationListener.PlaylistAction actionTaken) {
		// The action decides what happens beyond swapping the adapter's playlist.
		switch (actionTaken) {
		case UPDATE_AND_RESET_SELECTION:
			adapter.setPlayList(playlist);
			// Resetting the selection scrolls back to the first row.
			getListView().setSelection(0);
			break;

		case UPDATE:
			adapter.setPlayList(playlist);
			break;
			
		case UPDATE_AND_SET_SLIDERS_FROM_SEED:
			adapter.setPlayList(playlist);

			// The sliders are animated to the first track's feature set; an empty playlist leaves
			// them where they are.
			if (!playlist.isEmpty()) {
				FeatureSet mood = playlist.get(0).getFeatureSet();
				sliderMenu.setSlidersFromMood(mood, true, new AnticipateOvershootInterpolator());
			}

			getListView().setSelection(0);

			break;
		}
		
	}

	@Override
	public void onError(ApplicationListener.ErrorMessage errorMessage) {
		// Only lost connectivity shows a dialog; other errors are ignored here.
		switch (errorMessage) {
		case NO_INTERNET_CONNECTIVITY:
			DialogManager.INSTANCE.showManagedDialog(DialogType.NO_INTERNET_CONNECTIVITY);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRetrievedLoginURL(Provider provider) {
		// The loading dialog opened by onRetrievingLoginURL is closed before the login screen
		// opens with the provider's URL under the extra key "url".
		DialogManager.INSTANCE.removeManagedDialog(DialogType.SHARE_LOADING);
		String url = ShareController.INSTANCE.getLoginURL(provider);
		Intent toLogin = new Intent(this, ShareLoginActivity.class);
		toLogin.putExtra("url", url);
		startActivity(toLogin);
	}

	@Override
	public void onRetrievingLoginURL() {
		DialogManager.INSTANCE.showManagedDialog(DialogType.SHARE_LOADING);
	}

	@Override
	public void onErrorRetrievingLoginURL(Provider provider) {
		// Closes the same loading dialog and reports the failure in a toast.
		DialogManager.INSTANCE.removeManagedDialog(DialogType.SHARE_LOADING);
		Toast.makeText(this, R.string.ShareCommunicationError, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onStatusPostReady(Provider provider) {
		// After the loading dialog closes, a post dialog for the given provider opens; a provider
		// not listed gets nothing.
		DialogManager.INSTANCE.removeManagedDialog(DialogType.SHARE_LOADING);
		switch (provider) {
		case TWITTER:
			DialogManager.INSTANCE.showSharePostStatusTwitterDialog();
			break;
		case FACEBOOK:
			DialogManager.INSTANCE.showSharePostStatusFacebookDialog();
			break;
		}
	}

	@Override
	public void onStatusPosted(Provider provider, boolean success) {
		// Success is confirmed by a provider-specific toast; failure shows one shared dialog for
		// either provider.
		if (success) {
			switch (provider) {
			case TWITTER:
				Toast.makeText(this, R.string.ShareStatusSuccessfullyPostedTwitter, Toast.LENGTH_LONG).show();
				break;
			case FACEBOOK:
				Toast.makeText(this, R.string.ShareStatusSuccessfullyPostedFacebook, Toast.LENGTH_LONG).show();
				break;
			}
		} else {
			DialogManager.INSTANCE.showDialog(DialogType.SHARE_STATUS_NOT_UPDATED);
		}
	}

	@Override
	public void onBitmapResourceReady(
			BitmapResourceToken bitmapResourceToken, Bitmap bmp) {
				
		// A null bitmap leaves every row unchanged.
		if (bmp != null) {
			// Set the bitmap on every visible row view tagged with this token
			int childCount = getListView().getChildCount();
			// Only the child views currently on screen are walked, so rows scrolled out of view
			// are not updated here.
			for (int i = 0; i < childCount; i++) {
				View view = getListView().getChildAt(i);

				if (view != null) {
					// Rows with no view tagged with this token return null and are skipped, so the
					// bitmap lands only in matching rows.
					ImageView iv = (ImageView) view.findViewWithTag(bitmapResourceToken);

					if (iv != null) {
						if (bmp != null) {
							iv.setImageBitmap(bmp);
							iv.invalidate();
						}
					}
				}
			}
		}
	}

}

/*
 * Builds and shows the app's dialogs from one shared enum singleton that holds the current
 * Activity and a Context. The track and artist confirmations carry a checkbox whose state is
 * written to a private SharedPreferences file keyed by the DialogType name, and shouldShowDialog
 * reads that flag back. Managed dialogs are shown or removed through Activity.showDialog and
 * removeDialog using each type's int id, while the create methods only build a Dialog and return
 * it for the activity to manage. initialize must run before the preference methods, which read
 * context, and setActivity before the dialog methods, which read activity.
 */
package com.telvedex.android.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvedex.android.api.Playlist;
import com.telvedex.android.api.ProfiledTrack;

import java.text.MessageFormat;

/**
 * Single-constant enum, so INSTANCE is the one shared manager and its fields are shared by every
 * caller.
 */
public enum DialogManager {

	INSTANCE;

	/**
	 * Owner of every dialog built here and the target of the show and remove calls; setActivity
	 * replaces it.
	 */
	private Activity activity;
	
	/**
	 * Each constant carries the int id handed to Activity.showDialog and removeDialog; ids are
	 * grouped in blocks of twenty per feature and must stay distinct, because the activity tells
	 * dialogs apart only by that number.
	 */
	public enum DialogType {

		LOCK_TRACK(0),
		SEED_TRACK(1),
		EXCLUDE_TRACK(2),
		EXCLUDE_ARTIST(3),
		
		SAVE_PLAYLIST(20),
		SAVE_PLAYLIST_EMPTY(21),
		
		WELCOME(40),
		
		SHARE_LOADING(60),
		SHARE_GOTO_AUTH_SITE(61),
		SHARE_SHOW_PROVIDERS(62),
		SHARE_POST_STATUS_TWITTER(63),
		SHARE_POST_STATUS_FACEBOOK(64),
		SHARE_STATUS_NOT_UPDATED(65),

		NO_INTERNET_CONNECTIVITY(100),
		NO_SDCARD(101),		
		DATABASE_FULL(102);
    	
    	private int value;
	   
		private DialogType(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}

	}

	private static final String LOG_TAG = "DialogManager";
	/**
	 * The one preference file that both shouldShowDialog and setShowDialog open, so the two always
	 * see the same flags.
	 */
	private final String sharedPreferencesName = "TelveDexSharedPreferences";
	private Context context;
	
	/**
	 * Sets the main activity that needs to keep track of dialogs
	 * @param activity
	 */
	public synchronized void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Initialize dialog manager class
	 * @param context
	 */
	public void initialize(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns true unless false was stored for this type, so a type never written defaults to
	 * showing. The key is the constant's name, so renaming a constant makes its stored choice
	 * unreachable and the dialog shows again.
	 */
	public boolean shouldShowDialog(DialogType dialog) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(dialog.toString(), true);
	}
	
	private void setShowDialog(DialogType dialog, boolean show) {

		SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(dialog.toString(), show);		
		// commit writes synchronously, so a shouldShowDialog call made right after the click
		// already sees the new value.
		editor.commit();
	}
	
	public void showDialog(DialogType dialog){
		// Any exception, including a null activity, is caught and printed, so callers never see a
		// failure and the dialog simply does not appear.
		try {
			activity.showDialog(dialog.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeManagedDialog(DialogType dialog) {
		try {
			activity.removeDialog(dialog.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showManagedDialog(DialogType dialog) {
		try {
			activity.showDialog(dialog.getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On OK the track at position is locked, then the inverse of the checkbox is stored: a ticked
	 * box writes false, after which shouldShowDialog(LOCK_TRACK) returns false. Cancel leaves both
	 * the track and the preference untouched.
	 */
	public void showLockTrackDialog(final int position) {
				
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.do_not_show_again_check_box,
		     (ViewGroup) activity.findViewById(R.id.dialog_root));

		final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.check_box);
		TextView textbox = (TextView) layout.findViewById(R.id.text);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(layout);
		builder.setTitle(R.string.LockTrackToPlaylistDialogTitle);
		textbox.setText(R.string.LockTrackToPlaylistDialogMessage);
		builder.setCancelable(true)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {		
				ApplicationController.INSTANCE.lockTrack(position, true);
				setShowDialog(DialogType.LOCK_TRACK, !checkbox.isChecked());
			}
		})
		.setNegativeButton(R.string.Cancel, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Same checkbox pattern as the lock dialog, but the preference is written before the exclusion
	 * runs.
	 */
	public void showExcludeTrackDialog(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.do_not_show_again_check_box,
		     (ViewGroup) activity.findViewById(R.id.dialog_root));
		final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.check_box);
		TextView textbox = (TextView) layout.findViewById(R.id.text);
		textbox.setText(R.string.ExcludeTrackDialogMessage);
		
		builder.setView(layout);
		builder.setTitle(R.string.ExcludeTrackDialogTitle); 
		builder.setCancelable(true)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setShowDialog(DialogType.EXCLUDE_TRACK, !checkbox.isChecked());				
				ApplicationController.INSTANCE.excludeTrack(position);
			}
		})
	    .setNegativeButton(R.string.Cancel, null);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Mirrors the track exclusion dialog for the artist at position, keyed under EXCLUDE_ARTIST.
	 */
	public void showExcludeArtistDialog(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.do_not_show_again_check_box,
		     (ViewGroup) activity.findViewById(R.id.dialog_root));
		final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.check_box);
		TextView textbox = (TextView) layout.findViewById(R.id.text);
		textbox.setText(R.string.ExcludeArtistDialogMessage);
		
		builder.setView(layout);
		builder.setTitle(R.string.ExcludeArtistDialogTitle);
		builder.setCancelable(true)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				setShowDialog(DialogType.EXCLUDE_ARTIST, !checkbox.isChecked());
				ApplicationController.INSTANCE.excludeArtist(position);
			}
		})
		.setNegativeButton(R.string.Cancel, null);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The OK handler is empty, so pressing it only dismisses the dialog.
	 */
	public Dialog createNoInternetConnectivityDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.NoConnectionTitle);
		builder.setMessage(R.string.NoConnectionMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	
	public Dialog createDatabaseFullDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.DatabaseFullTitle);
		builder.setMessage(R.string.DatabaseFullMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * On OK a new playlist is requested from the track at position, and a ticked box stops this
	 * prompt under SEED_TRACK.
	 */
	public void showSeedDialog(final int position) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.do_not_show_again_check_box,
		     (ViewGroup) activity.findViewById(R.id.dialog_root));
		final CheckBox checkbox = (CheckBox) layout.findViewById(R.id.check_box);
		TextView textbox = (TextView) layout.findViewById(R.id.text);
		textbox.setText(R.string.SeedDialogMessage);
		
		builder.setView(layout);
		builder.setTitle(R.string.SeedDialogTitle)
		.setCancelable(true)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				ApplicationController.INSTANCE.requestPlaylistFromPlaylistIndex(position);
				setShowDialog(DialogType.SEED_TRACK, !checkbox.isChecked());
			}
		})
		.setNegativeButton(R.string.Cancel, null);
		Dialog dialog = builder.create();
		dialog.show();
	}	
	
	/**
	 * The name field is prefilled with playlistName and may be edited; only the text present when
	 * OK is pressed is used.
	 */
	public void showSavePlaylistDialog(String playlistName) {
		
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		final View content = View.inflate(activity, R.layout.dialog_save_playlist, (ViewGroup) activity.findViewById(R.id.dialog_root));
		builder.setView(content);
	
		final TextView name = (TextView) content.findViewById(R.id.name);
		name.setText(playlistName); 	
		
		builder.setTitle(R.string.OptionMenuSavePlaylist);
		builder.setCancelable(true)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Playlist playlist = ApplicationController.INSTANCE.getCurrentPlaylist();
				// An empty current playlist is not saved, but the dialog still closes without any
				// message.
				if(playlist.size() > 0) {
					ApplicationController.INSTANCE.savePlaylist(name.getText().toString());
				}
				// Drops whatever managed dialog the activity holds under the SAVE_PLAYLIST id, so
				// a later showDialog with that id builds a fresh one.
				activity.removeDialog(DialogType.SAVE_PLAYLIST.getValue());	
			}
		})
		.setNegativeButton(R.string.Cancel, null);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	public Dialog createSaveEmptyPlaylistDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.SavePlaylistEmptyTitle);
		builder.setMessage(R.string.SavePlaylistEmptyMessage);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Pressing OK stores false for WELCOME so it is not shown again; dismissing it with back
	 * stores nothing and it will show next time.
	 */
	public Dialog createWelcomeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.IntroDialogTitle);
		builder.setMessage(R.string.IntroDialogMessage);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setShowDialog(DialogType.WELCOME, false);
			}
		});
		Dialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Not cancelable, so back cannot dismiss it; the only way out is Quit, which finishes the
	 * activity.
	 */
	public Dialog createSDCardNotPresentDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.NoSDCardDialogTitle);
		builder.setMessage(R.string.NoSDCardDialogMessage);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.Quit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {			
				activity.finish();
			}
		});
		Dialog dialog = builder.create();		
		return dialog;		
	}
	
	/**
	 * Labels are taken in Provider.values() order and a click index is mapped back through the
	 * same values() call, so item 1 always posts to the second declared provider.
	 */
	public Dialog createShareShowProvidersDialog() {

		CharSequence[] items = new CharSequence[ShareController.Provider.values().length];
		for(int i=0 ; i<ShareController.Provider.values().length ; i++) {
			items[i] = ShareController.Provider.values()[i].getName();
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.ShareProvidersTitle);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				ShareController.INSTANCE.requestSharePost(ShareController.Provider.values()[item]);
			}
		});
		Dialog dialog = builder.create();
		return dialog;
	}

	public Dialog createShareStatusNotUpdatedDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.ShareCommunicationErrorDialogTittle);
		builder.setMessage(R.string.ShareCommunicationError);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.OK, null);
		Dialog dialog = builder.create();
		return dialog;
	}
	
	/**
	 * Indeterminate spinner with the Loading text; cancelable, so back dismisses it.
	 */
	public Dialog createShareLoadingDialog() {
		
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		String loading = activity.getResources().getString(R.string.Loading);
		dialog.setMessage(loading);
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Builds a prefilled status for the current track and a live count of remaining characters out
	 * of 140; if no track is playing, nothing is shown.
	 */
	public void showSharePostStatusTwitterDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View v = View.inflate(activity, R.layout.dialog_share_status_twitter, (ViewGroup) activity.findViewById(R.id.dialog_root));
		
		builder.setView(v);
		final EditText content = (EditText) v.findViewById(R.id.content);
		final TextView charCount = (TextView)v.findViewById(R.id.char_count);
		
		final TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				String msg = activity.getResources().getString(R.string.TwitterRemaindingCharacters);
				// Remaining count is 140 minus the current text length, so it goes negative once
				// the user types past the limit.
				Object[] vars = {String.valueOf(140 - content.getText().length())};
				msg = MessageFormat.format(msg, vars);
				charCount.setText(msg);
			}
		};
		
		final ShareController.ShareStatus shareStatus = ShareController.INSTANCE.getCurrentShareStatus();		
		ProfiledTrack currentTrack = shareStatus.getCurrentTrack();
		if(currentTrack != null) {
			// The leading space separates the suffix from the text before it; MessageFormat fills
			// placeholders 0 and 1 and treats single quotes in the resource string as quoting.
			String inTelveDexForAndroid = " " + activity.getResources().getString(R.string.TwitterStatusNowPlaying);
			Object[] vars = {"@sample_account", "#Android"};
			inTelveDexForAndroid = MessageFormat.format(inTelveDexForAndroid, vars);
			String fromAPlaylist = " " + activity.getResources().getString(R.string.TwitterStatusFromAPlaylist);
			String title = " - " + currentTrack.getTitle();
			StringBuilder stringBuilder = new StringBuilder("#nowplaying ");
			stringBuilder.append(currentTrack.getArtist());
			
			// The title is added only if it still fits beside the suffix: with "#nowplaying Muse"
			// (16 chars), a 40-char suffix and " - Uprising" (11 chars), 140 - (16 + 40) = 84 >=
			// 11, so it is appended.
			if(140 - (stringBuilder.length() + inTelveDexForAndroid.length()) >= title.length()) {
				stringBuilder.append(title);
			}
			// Checked after the title using the updated length, so the title wins when only one of
			// the two fits.
			if(140 - (stringBuilder.length() + inTelveDexForAndroid.length()) >= fromAPlaylist.length()) {
				stringBuilder.append(fromAPlaylist);
			}
			// The suffix is always appended, even when the artist alone is long enough to push the
			// total past 140.
			stringBuilder.append(inTelveDexForAndroid);
						
			String finalStatus = stringBuilder.toString();
			String msg = activity.getResources().getString(R.string.TwitterRemaindingCharacters);
			// Sets the starting count for the prefilled text.
			msg = MessageFormat.format(msg, String.valueOf(140 - finalStatus.length()));
			charCount.setText(msg);
			
			// The watcher is attached before setText, so setting the text also runs
			// afterTextChanged and every later edit keeps the count current.
			content.addTextChangedListener(textWatcher);
			content.setText(finalStatus);
			builder.setTitle(R.string.PostStatusTwitterDialogTitle);
			builder.setCancelable(true)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The status is read from the field when OK is pressed, so any edits the user
					// made are what gets posted.
					shareStatus.setStatus(content.getText().toString());
					ShareController.INSTANCE.postStatus(ShareController.Provider.TWITTER, shareStatus);
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.create().show();
		}
	}

	/**
	 * The field starts empty with only a hint, so OK posts whatever was typed, including an empty
	 * status.
	 */
	public void showSharePostStatusFacebookDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final View v = View.inflate(activity, R.layout.dialog_share_status_facebook, (ViewGroup) activity.findViewById(R.id.dialog_root));
		
		builder.setView(v);
		
		TextView facebookStoryText = (TextView) v.findViewById(R.id.text);
		facebookStoryText.setText(R.string.FacebookStoryText);
		
		final EditText content = (EditText) v.findViewById(R.id.content);
		content.setHint(R.string.PostStatusFacebookDialogHint);
		
		builder.setTitle(R.string.PostStatusFacebookDialogTitle);
		builder.setCancelable(true);
		
		final ShareController.ShareStatus shareStatus = ShareController.INSTANCE.getCurrentShareStatus();
		
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {		
				shareStatus.setStatus(content.getText().toString());
				ShareController.INSTANCE.postStatus(ShareController.Provider.FACEBOOK, shareStatus);
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
}

/*
 * Builds a fixed-height header row with a sync image on the left, a view flipper in the centre and
 * a search image on the right; callers find the buttons by SYNC_BUTTON_ID and SEARCH_BUTTON_ID.
 * The flipper holds the logo at index 0 and a status text at index 1. As a StatusListener,
 * onStatusEvent checks the service states in a fixed order (creating playlist, building cache,
 * syncing, scanning media store), shows the first match as text, and shows the logo again when
 * none match.
 */
package com.telvedex.android.paid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvedex.android.api.ServiceState;
import com.telvedex.android.api.StatusEvent;
import com.telvedex.android.api.StatusListener;

import java.text.MessageFormat;
import java.util.Set;

/**
 * Header bar with a sync button, a search button and a title that shows the
 * sync status.
 */
public class TelveDexTopView extends LinearLayout implements StatusListener {

	/** Logging constant */
	private static final String LOG_TAG = TelveDexTopView.class
			.getSimpleName();

	/**
	 * View id of the top header button leading to the sync fragment
	 */
	public static final int SYNC_BUTTON_ID = 100;

	/**
	 * View id of the top header button leading to the search fragment
	 */
	public static final int SEARCH_BUTTON_ID = 101;
	
	// flipper states
	private static final int FLIPPER_LOGO = 0;
	/**
	 * Flipper indices follow the order of addView calls in initLayout: logo first, status text
	 * second.
	 */
	private static final int FLIPPER_SYNC_INFO = 1;
	
	/**
	 * Shows either the logo or syncStatus, chosen by onStatusEvent.
	 */
	private ViewFlipperBugFix titleViewFlipper;
	
	private TextView syncStatus;

	/** The handler to run on the UI thread */
	protected Handler uiHandler;

	/**
	 * Creates the header
	 * 
	 * @param context
	 */
	public TelveDexTopView(Context context) {

		super(context);
		initLayout();
	}

	/**
	 * Creates the header
	 * 
	 * @param context
	 * @param attrs
	 */
	public TelveDexTopView(Context context, AttributeSet attrs) {

		super(context, attrs);
		initLayout();
	}

	/** Builds the header: sync button, title flipper and search button */
	private void initLayout() {

		// Bound to the Looper of the thread that constructs the view.
		uiHandler = new Handler();

		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.header_background);

		int heightDp = 50;
		// Converts 50 dp to pixels, rounding to nearest: at density 2.0, 50 * 2.0 + 0.5 = 100.5,
		// truncated to 100.
		int heightPixels = (int) (heightDp * getContext().getResources().getDisplayMetrics().density + 0.5f);
		LinearLayout.LayoutParams headerLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, heightPixels);
		headerLayoutParams.setMargins(0, 0, 0, 0);
		headerLayoutParams.gravity = Gravity.CENTER;
		this.setLayoutParams(headerLayoutParams);

		setGravity(Gravity.CENTER);

		// LEFT
		LinearLayout.LayoutParams headerLeftParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerLeftParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		ImageView headerLeft = new ImageView(getContext());
		headerLeft.setLayoutParams(headerLeftParams);
		headerLeft.setId(SYNC_BUTTON_ID);
		headerLeft.setImageResource(R.drawable.sliders_menu_sync_button_states);
		headerLeft.setAdjustViewBounds(true);
		// 1 dp of padding for both buttons, e.g. density 1.5 gives (int) 2.0 = 2 px.
		int pixels = (int) (1 * getContext().getResources().getDisplayMetrics().density + 0.5f);
		headerLeft.setPadding(pixels, pixels, pixels, pixels);

		addView(headerLeft);

		// CENTER
		LinearLayout.LayoutParams headerCenterLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerCenterLayoutParams.weight = 1f;
		headerCenterLayoutParams.gravity = Gravity.CENTER;

		// titleViewFlipper
		LinearLayout.LayoutParams titleLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLayoutParams.gravity = Gravity.CENTER;
		titleLayoutParams.setMargins(0, 0, 0, 0);
		// Weight 1 lets the centre area take all width left between the two buttons.
		titleLayoutParams.weight = 1f;
		LinearLayout titleViewFlipperLayout = new LinearLayout(getContext());
		titleViewFlipperLayout.setLayoutParams(titleLayoutParams);
		titleViewFlipperLayout.setGravity(Gravity.CENTER);
		titleViewFlipperLayout.setBackgroundResource(R.drawable.sliders_menu_header_base);
		titleViewFlipperLayout.setPadding(0, 0, 0, 0);

		titleViewFlipper = new ViewFlipperBugFix(getContext());
		titleViewFlipper.setLayoutParams(titleLayoutParams);
		// Only the shown child is measured, so the flipper is sized to the logo or the text,
		// whichever is displayed.
		titleViewFlipper.setMeasureAllChildren(false);
		titleViewFlipperLayout.addView(titleViewFlipper);
		
		addView(titleViewFlipperLayout);

		ImageView telveDexTitle = new ImageView(getContext());
		// The same LayoutParams instance is shared by the flipper, the logo and the status text.
		telveDexTitle.setLayoutParams(titleLayoutParams);
		telveDexTitle.setImageResource(R.drawable.sliders_menu_header_logo);

		syncStatus = new TextView(getContext());
		syncStatus.setGravity(Gravity.CENTER);
		syncStatus.setLayoutParams(titleLayoutParams);
		syncStatus.setTextSize(18);
		syncStatus.setTextColor(Color.WHITE);

		LinearLayout.LayoutParams adLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adLayoutParams.gravity = Gravity.CENTER;
		adLayoutParams.setMargins(0, 0, 0, 0);

		// The order of these two calls sets the FLIPPER_LOGO and FLIPPER_SYNC_INFO indices.
		titleViewFlipper.addView(telveDexTitle);
		titleViewFlipper.addView(syncStatus);

		// RIGHT
		LinearLayout.LayoutParams headerRightParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headerRightParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		ImageView headerRight = new ImageView(getContext());
		headerRight.setLayoutParams(headerRightParams);
		headerRight
				.setImageResource(R.drawable.sliders_menu_find_button_states);
		headerRight.setAdjustViewBounds(true);

		headerRight.setPadding(pixels, pixels, pixels, pixels);
		// This id is how callers find the search button in the header.
		headerRight.setId(SEARCH_BUTTON_ID);

		addView(headerRight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	int x, y = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Shows the service status in the title
	 * 
	 * @param event
	 *            An instance of
	 *            {@link com.telvedex.android.api.StatusEvent}
	 */
	@Override
	public void onStatusEvent(StatusEvent event) {
		ServiceState state = event.getState();
		Set<ServiceState.State> states = state.getStates();
		// Only the first matching state in this order is shown, even if several states are present
		// at once.
		if (states.contains(ServiceState.State.CREATING_PLAYLIST)) {
			titleViewFlipper.setDisplayedChild(FLIPPER_SYNC_INFO);
			syncStatus.setText(R.string.CreatingPlaylist);
		} else if (states.contains(ServiceState.State.BUILDING_CACHE)) {
			int profiledTracks = state.getProfiledTracksInCacheCount();

			titleViewFlipper.setDisplayedChild(FLIPPER_SYNC_INFO);
			String msg;
			// With no tracks profiled yet, plain loading text is shown instead of a count.
			if (profiledTracks == 0) {
				msg = getResources().getString(R.string.Loading);
				syncStatus.setText(msg);
			} else {
				msg = getResources().getString(R.string.LoadingTrackX);
				Object[] vars = { profiledTracks };
				// MessageFormat puts the count into {0} and formats it as a number for the default
				// locale, e.g. 1234 becomes "1,234" in English.
				msg = MessageFormat.format(msg, vars);
				syncStatus.setText(msg);
			}

		} else if (states.contains(ServiceState.State.SYNCING)) {
			titleViewFlipper.setDisplayedChild(FLIPPER_SYNC_INFO);
			String msg;
			int profiledTracks = state.getProfiledTracksCount();
			int totalTracks = state.getTracksCount();
			// When the total is 0, plain loading text is shown instead of the X-of-Y message.
			if (totalTracks == 0) {
				msg = getResources().getString(R.string.Loading);
				syncStatus.setText(msg);
			} else {
				msg = getResources().getString(R.string.SyncingXofY);
				// {0} is the number of profiled tracks and {1} the total track count.
				Object[] vars = { profiledTracks, totalTracks };
				msg = MessageFormat.format(msg, vars);
				syncStatus.setText(msg);
			}

		} else if (states.contains(ServiceState.State.SCANNING_MEDIA_STORE)) {
			titleViewFlipper.setDisplayedChild(FLIPPER_SYNC_INFO);
			syncStatus.setText(R.string.Loading);
		} else {
			// None of the four states matched, so the text is cleared and the logo is shown.
			syncStatus.setText("");
			titleViewFlipper.setDisplayedChild(FLIPPER_LOGO);
		}
	}

	/**
	 * Takes no action when the service becomes ready.
	 */
	@Override
	public void onServiceReady() {
		
	}

	/**
	 * Takes no action on service errors; the title is changed only by onStatusEvent.
	 */
	@Override
	public void onServiceErrorOccured(StatusListener.ErrorType errorType) {
		
	}

}

/*
 * Screen that replays a recorded trip on a map, with a seek bar, play button, speed text and speed
 * and altitude charts. It is a passive view: clicks, seek drags, chart taps and map readiness go
 * to a static presenter, which drives the screen back through the PlayTripView methods. The
 * presenter is created once from the trip id extra and told when the view starts and stops. It is
 * dropped only when the activity finishes. Chart positions flow out through the pager fragment,
 * and chart taps come back through onChartEntrySelected.
 */
package com.valdefen.valdefen.activities.playtrip;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.fragments.RBMapFragment.RBMapFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;

import java.util.List;

public class PlayTrip extends CircularRevealActivity implements PlayTripView, RetroActionbarListener, ChartPagerFragment.ChartDataProvider, ChartFragment.ChartListener {
	public static final String TRIP_ID_EXTRA = "TripIDExtra";

	/**
	 * Static so the presenter and its state survive recreation; it is cleared only by a destroy
	 * that finishes the activity.
	 */
	private static PlayTripPresenter presenter;

	private SeekBar playTripSeeker;
	private ImageView playTripButton;
	private TextView tripSpeedView;
	private RetroActionbar actionbar;
	private RBMapFragment rbMapFragment;

	private ChartPagerFragment pagerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_trip);

		actionbar = (RetroActionbar) findViewById(R.id.actionBar);
		actionbar.setNavigationIconVisible(true);
		actionbar.setActionbarTitle(getString(R.string.play_trip));
		// Needs pagerFragment already set by onAttachFragment before this line.
		actionbar.setActions(pagerFragment.getPagingAction());
		actionbar.setListener(this);

		playTripButton = (ImageView) findViewById(R.id.playtripbutton);
		// These click lambdas read the static presenter when clicked, not when created.
		playTripButton.setOnClickListener(view -> presenter.playTripButtonPressed());

		playTripSeeker = (SeekBar) findViewById(R.id.playtripseeker);
		playTripSeeker.setOnSeekBarChangeListener(seekBarChangeListener);

		tripSpeedView = (TextView) findViewById(R.id.tripspeedview);
		tripSpeedView.setOnClickListener(view -> presenter.speedViewPressed());

		if (presenter == null) {
			// The trip id is -1 when the extra is missing.
			int tripId = getIntent().getIntExtra(TRIP_ID_EXTRA, -1);
			presenter = new PlayTripPresenterImpl(tripId);
		}

		rbMapFragment = (RBMapFragment) getSupportFragmentManager().findFragmentById(R.id.playTripMapFragment);
		// Clearing the listener after its first call means the padding and onMapViewCreated run
		// once per map fragment.
		rbMapFragment.setViewReadyListener(fragment -> {
			rbMapFragment.setBottomPadding(Globals.dpToPx(50));
			rbMapFragment.setViewReadyListener(null);

			presenter.onMapViewCreated();
		});
	}

	@Override
	protected View getRootView() {
		return findViewById(R.id.root_layout);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (presenter != null) {
			presenter.onViewStarted(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (presenter != null) {
			presenter.onViewStopped();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A destroy for a configuration change keeps the presenter; only the final exit tears it
		// down.
		if (isFinishing()) {
			if (presenter != null) {
				presenter.onViewDestroyed();
				presenter = null;
			}
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		if(fragment instanceof ChartPagerFragment) {
			pagerFragment = (ChartPagerFragment) fragment;
		}
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are forwarded, so progress set through setSeekerPosition does not
			// echo back to the presenter.
			if (fromUser) {
				presenter.seekBarPositionChanged(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	public void followMapCenter(boolean follow) {
		rbMapFragment.setFollowMode(follow);
	}

	@Override
	public void updateMarker(LocationItem location) {
		rbMapFragment.showMarker(location.getLatLng());
	}

	@Override
	public void updateMap(LocationItem location) {
		rbMapFragment.updateCamera(location.getLatLng());
	}

	@Override
	public void animateMap(LocationItem location, int duration) {
		rbMapFragment.animateCamera(location.getLatLng(), duration);
	}

	@Override
	public void setPlayButton(boolean isPlaying) {
		playTripButton.setImageDrawable(ContextCompat.getDrawable(this, isPlaying ? R.drawable.main_button_pause_selector : R.drawable.main_button_play_selector));
	}

	@Override
	public void setSeekerPosition(int position, int maxPosition) {

		// Max is set before progress because a seek bar clamps progress to its current max: with
		// max 10, setting 50 first would stop at 10.
		playTripSeeker.setMax(maxPosition);
		playTripSeeker.setProgress(position);
	}

	@Override
	public void setTripSpeedText(String tripSpeedText) {
		tripSpeedView.setText(tripSpeedText);
	}

	@Override
	public void actionMenuPressed(ActionbarAction action) {
		if (action == ActionbarAction.BACK) {
			onBackPressed();
		} else if (action == ActionbarAction.SHOW_SPEED_CHART) {
			pagerFragment.showSpeedChart();
			// Swapping the icon makes the action bar offer the chart that is not shown.
			actionbar.swapActionDrawable(ActionbarAction.SHOW_SPEED_CHART, ActionbarAction.SHOW_ALTITUDE_CHART);
		} else if (action == ActionbarAction.SHOW_ALTITUDE_CHART) {
			pagerFragment.showAltitudeChart();
			actionbar.swapActionDrawable(ActionbarAction.SHOW_ALTITUDE_CHART, ActionbarAction.SHOW_SPEED_CHART);
		}
	}

	@Override
	public List<LocationItem> provideChartData() {
		// ChartPagerFragment calls this only while it holds no list.
		return presenter.onRequestChartData();
	}

	@Override
	public void onChartEntrySelected(ChartFragment sender, int position) {
		// End of the tap path from ChartFragment through the pager adapter.
		presenter.onTripPositionSelected(position);
	}

	@Override
	public void animateChartPosition(int position, long duration) {
		// A null check, because this runs only once onAttachFragment has set the pager fragment.
		if (pagerFragment != null) {
			pagerFragment.animateChartsToPosition(position, duration);
		}
	}

	@Override
	public void setMaxZoomOfMap(float zoom) {
		if(rbMapFragment != null) {
			rbMapFragment.setMaxMapZoom(zoom);
		}
	}
}

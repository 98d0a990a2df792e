/*
 * Shows the live trip-recording screen: a map with the recorded track, four tiles for elapsed
 * time, distance, current speed and average speed, and a status badge. The fragment registers with
 * the global trip recorder when its view is created and unregisters when the view is destroyed. In
 * between, recorder callbacks fill the tiles, extend the map line or move the camera. Tapping a
 * tile grows a large overlay out of it, which mirrors the tile's text through text watchers until
 * the overlay is tapped again. The tapped tile's id is saved, so the overlay reopens after the
 * fragment is recreated, and a static handler lets other code ask the current instance to relabel
 * the units.
 */
package com.valdefen.valdefen.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.activities.Dashboard;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.fragments.RBMapFragment.RBMapFragment;
import com.valdefen.valdefen.globals.Globals;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.valdefen.valdefen.objects.InfoTextWatcher;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.objects.RetroInterpolator;
import com.valdefen.valdefen.permission.Permission;
import com.valdefen.valdefen.permission.PermissionManager;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.triprecorder.TripRecorderListener;
import com.valdefen.valdefen.triprecorder.TripRecordingState;
import com.valdefen.valdefen.views.autofittextview.AutoFitTextView;

import java.lang.ref.WeakReference;

public class MainTabMapFragment extends Fragment implements TripRecorderListener {
    /**
     * Bundle key for the view id of the tile currently shown in the overlay.
     */
    private static final String VISIBLE_INFO_LAYOUT_ID = "visibleInfoId";
    /**
     * Requests accepted by sendMessage; the handler only acts on this one.
     */
    public enum MessageType {SET_DISTANCE_UNITS}

    private TextView mTimeValueTextView;
    private TextView mDistanceNameTextView;
    private TextView mDistanceValueTextView;
    private AutoFitTextView mSpeedNameTextView;
    private TextView mSpeedValueTextView;
    private AutoFitTextView mAverageSpeedNameTextView;
    private TextView mAverageSpeedValueTextView;
    private RelativeLayout mBigViewContainer;
    private TextView mBigValueTextView;
    private TextView mBigNameTextView;

    private RBMapFragment mMapFragment;
    private ShimmerTextView mRecordingStatusTextView;
    private Shimmer mShimmer;

    /**
     * Static so that sendMessage can reach the current instance without holding a reference. It is
     * set in onCreateView and cleared in onDestroyView, so messages sent while no view exists are
     * dropped.
     */
    private static MessageHandler mMessageHandler;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not retained across configuration changes, so the views and the child map fragment are
        // rebuilt along with the activity.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.main_tab_map_fragment, container, false);

        TextView timeNameTextView = (TextView) rootView.findViewById(R.id.time_name_text_view);
        timeNameTextView.setTypeface(Globals.typeface);
        mTimeValueTextView = (TextView) rootView.findViewById(R.id.time_value_text_view);
        mTimeValueTextView.setTypeface(Globals.typeface);
        mDistanceNameTextView = (TextView) rootView.findViewById(R.id.distance_name_text_view);
        mDistanceNameTextView.setTypeface(Globals.typeface);
        mDistanceValueTextView = (TextView) rootView.findViewById(R.id.distance_value_text_view);
        mDistanceValueTextView.setTypeface(Globals.typeface);
        mSpeedNameTextView = (AutoFitTextView) rootView.findViewById(R.id.speed_name_text_view);
        mSpeedNameTextView.setTypeface(Globals.typeface);
        // The name labels are kept to one line and shrunk to fit, because a unit suffix is
        // appended to them later.
        mSpeedNameTextView.setLines(1);
        mSpeedNameTextView.setFitTextToBox(true);
        mSpeedValueTextView = (TextView) rootView.findViewById(R.id.speed_value_text_view);
        mSpeedValueTextView.setTypeface(Globals.typeface);
        mAverageSpeedNameTextView = (AutoFitTextView) rootView.findViewById(R.id.average_speed_name_text_view);
        mAverageSpeedNameTextView.setTypeface(Globals.typeface);
        mAverageSpeedNameTextView.setLines(1);
        mAverageSpeedNameTextView.setFitTextToBox(true);
        mAverageSpeedValueTextView = (TextView) rootView.findViewById(R.id.average_speed_value_text_view);
        mAverageSpeedValueTextView.setTypeface(Globals.typeface);

        // Must run after the three name views above are assigned, since it writes into them.
        setTripInfoDistanceUnitsInTextViews();

        // The watchers are created before their target overlay views are attached below.
        mValueTextWatcher = new InfoTextWatcher();
        mNameTextWatcher = new InfoTextWatcher();

        mBigViewContainer = (RelativeLayout) rootView.findViewById(R.id.record_info_upper_layer);
        mBigValueTextView = (TextView) rootView.findViewById(R.id.upper_value_text_view);
        mBigValueTextView.setTypeface(Globals.typeface);
        mValueTextWatcher.setRemoteTextView(mBigValueTextView);
        mBigNameTextView = (TextView) rootView.findViewById(R.id.upper_name_text_view);
        mBigNameTextView.setTypeface(Globals.typeface);
        mNameTextWatcher.setRemoteTextView(mBigNameTextView);

        // One listener is shared by all four tiles, and each tap passes the tapped tile itself. It
        // is kept in a field so it can be reattached after the overlay closes.
        mBigViewListener = (View targetLayout) -> {
            animateBigView((ViewGroup) targetLayout, true, 300);
        };

        LinearLayout timeLayout = (LinearLayout) rootView.findViewById(R.id.time_info_layout);
        timeLayout.setOnClickListener(mBigViewListener);

        LinearLayout distanceLayout = (LinearLayout) rootView.findViewById(R.id.distance_info_layout);
        distanceLayout.setOnClickListener(mBigViewListener);

        LinearLayout speedLayout = (LinearLayout) rootView.findViewById(R.id.speed_info_layout);
        speedLayout.setOnClickListener(mBigViewListener);

        LinearLayout averageSpeedLayout = (LinearLayout) rootView.findViewById(R.id.average_speed_info_layout);
        averageSpeedLayout.setOnClickListener(mBigViewListener);

        ImageView dashboardButton = (ImageView) rootView.findViewById(R.id.dashboard_button);
        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Dashboard.class);
                startActivity(intent);
            }
        });

        // Reuses a map child fragment already held under this tag, for example after recreation,
        // and only adds a new one when none exists, so maps are not stacked.
        mMapFragment = (RBMapFragment) getChildFragmentManager().findFragmentByTag("MAPFRAGMENT");
        if (mMapFragment == null) {
            mMapFragment = RBMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().replace(R.id.map_container, mMapFragment, "MAPFRAGMENT").commit();
        }
        // The map is filled with the recorder's current locations only once the map's view reports
        // ready.
        mMapFragment.setViewReadyListener((fragment) -> {
            initializeMap(Globals.tripRecorder.getCurrentLocationItems());
        });

        mShimmer = new Shimmer();
        // A 2 s left-to-right sweep after a 1 s delay, started only while recording is paused.
        mShimmer.setDuration(2000).setDirection(Shimmer.ANIMATION_DIRECTION_LTR).setStartDelay(1000);

        mRecordingStatusTextView = (ShimmerTextView) rootView.findViewById(R.id.recording_status_text_view);
        mRecordingStatusTextView.setReflectionColor(ContextCompat.getColor(getActivity(), R.color.gray3));

        mMessageHandler = new MessageHandler(this);

        // Registered last, after every view exists, because the callbacks write straight into
        // these views.
        Globals.tripRecorder.addTripRecorderListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Restores the overlay here rather than in onCreateView, because showBigView needs
        // getView(), which returns non-null only after onCreateView has returned.
        if (savedInstanceState != null && savedInstanceState.containsKey(VISIBLE_INFO_LAYOUT_ID)) {
            showBigView(savedInstanceState.getInt(VISIBLE_INFO_LAYOUT_ID));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters so the recorder stops calling into views that no longer exist. The handler
        // is cleared as well, so sendMessage becomes a no-op.
        Globals.tripRecorder.removeTripRecorderListener(this);
        mMapFragment.setViewReadyListener(null);
        mMessageHandler = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tag holds the id of the tile last animated into the overlay, set in animateBigView.
        // Removing the key when the overlay is hidden keeps onViewCreated from reopening it.
        if (mBigViewContainer != null && mBigViewContainer.getVisibility() == View.VISIBLE) {
            outState.putInt(VISIBLE_INFO_LAYOUT_ID, (Integer) mBigViewContainer.getTag());
        } else {
            outState.remove(VISIBLE_INFO_LAYOUT_ID);
        }
    }

    @Override
    public void onTripRecordingStateChanged(TripRecordingState tripRecordingState) {
        setRecordingStatusInViews(tripRecordingState);
    }

    /**
     * Only the km/h speeds are used. Conversion to miles happens in setTripInfoValuesInTextViews
     * through a factor, so the mile-based arguments are ignored.
     */
    @Override
    public void onRecord(int tripTime, float currentSpeedInKmPh, int tripDistance, float currentSpeedInMiPh, float averageSpeedInKmPh, float averageSpeedInMiPh) {
        setTripInfoValuesInTextViews(tripTime, currentSpeedInKmPh, tripDistance, averageSpeedInKmPh);
    }

    @Override
    public void onLocationRecorded(LocationItem newLocation) {
        Logger.logDebug("Location recorded...");
        mMapFragment.addPointToLine(newLocation.getLatLng());
    }

    @Override
    public void onCoarseLocationArrived(LatLng coarseLatLng) {
        mMapFragment.updateCamera(coarseLatLng);
        // After moving the camera to the first coarse fix, asks the recorder to notify its
        // listeners again.
        Globals.tripRecorder.notifyRecorderListeners();
    }

    private void setRecordingStatusInViews(TripRecordingState status) {
        // Both paused states show a red badge with white text and start the shimmer, while RUNNING
        // shows a white badge and stops it. Any other state leaves the badge as it was.
        switch (status) {
            case RUNNING:
                mRecordingStatusTextView.setBackgroundResource(R.drawable.rounded_rectangle_white);
                mRecordingStatusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                mRecordingStatusTextView.setText(getString(R.string.recording_status_text_view_on_text));
                cancelShimmer();
                break;
            case PAUSED_BY_SPEED:
                mRecordingStatusTextView.setBackgroundResource(R.drawable.rounded_rectangle_red);
                mRecordingStatusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                mRecordingStatusTextView.setText(getString(R.string.recording_status_text_view_paused_text));
                startShimmer(mRecordingStatusTextView);
                break;
            case PAUSED_BY_NO_LOCATION:
                mRecordingStatusTextView.setBackgroundResource(R.drawable.rounded_rectangle_red);
                mRecordingStatusTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                mRecordingStatusTextView.setText(getString(R.string.recording_status_text_view_waiting_for_location));
                startShimmer(mRecordingStatusTextView);
                break;
            default:
                break;
        }
    }

    private void startShimmer(ShimmerTextView textView) {
        // The guard keeps a change from one paused state to the other from restarting a shimmer
        // that is already running.
        if (!mShimmer.isAnimating()) {
            mShimmer.start(textView);
        }
    }

    private void cancelShimmer() {
        if (mShimmer.isAnimating()) {
            mShimmer.cancel();
        }
    }

    /**
     * Both unit arrays are indexed by the DistanceUnit ordinal, so their entry order must match
     * the enum's declaration order. For example, ordinal 1 picks the second entry of each array.
     */
    private void setTripInfoDistanceUnitsInTextViews() {
        String[] distanceUnits = getResources().getStringArray(R.array.distance_unit_abbreviated_upper_case);
        String[] speedUnits = getResources().getStringArray(R.array.speed_unit_abbreviated_upper_case);
        int index = Globals.distanceUnit.ordinal();

        mDistanceNameTextView.setText(getString(R.string.distance_name_text_view_text) + " (" + distanceUnits[index] + ")");
        mSpeedNameTextView.setText(getString(R.string.speed_name_text_view_text) + " (" + speedUnits[index] + ")");
        mAverageSpeedNameTextView.setText(getString(R.string.average_speed_name_text_view_text) + " (" + speedUnits[index] + ")");
    }

    /**
     * Distance is divided by 1000 and then scaled. For example, tripDistance 12340 in kilometres
     * mode gives 12340 * 1.0 / 1000, displayed as "12.34".
     */
    private void setTripInfoValuesInTextViews(long tripTime, float currentSpeed, long tripDistance, float averageSpeed) {
        float distanceFactor;

        // Kilometre-based values are converted to miles when needed
        if (Globals.distanceUnit == DistanceUnit.KILOMETERS)
            distanceFactor = 1.0F;
        else
            distanceFactor = Globals.KILOMETER_IN_MILES;

        mTimeValueTextView.setText(Globals.getClockFormat((int)tripTime));
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        mSpeedValueTextView.setText(String.format("%.1f", currentSpeed * distanceFactor));
        mAverageSpeedValueTextView.setText(String.format("%.1f", averageSpeed * distanceFactor));
        mDistanceValueTextView.setText(String.format("%.2f", tripDistance * distanceFactor / 1000));
    }

    /**
     * Shared tile click listener, assigned in onCreateView and reattached to a tile when its
     * overlay closes.
     */
    View.OnClickListener mBigViewListener;
    /**
     * Opens the overlay for the given tile with zero duration, for restoring the saved state
     * without visible animation.
     */
    private void showBigView(int infoLayoutViewId) {
        if (getView() != null) {
            animateBigView((ViewGroup) getView().findViewById(infoLayoutViewId), true, 0);
        }
    }

    /**
     * Copies the tile's text into the overlay and computes a scale and pivot so the overlay starts
     * at the tile's size and position. It then plays a scale-and-fade on the overlay and a shorter
     * fade on the tile. The show flag decides which click listener or watchers are attached when
     * the animation ends and is passed to RetroInterpolator.
     */
    private void animateBigView(ViewGroup infoLayout, boolean show, long animationDuration) {
        // Remembered so that onSaveInstanceState can store which tile is open.
        mBigViewContainer.setTag(infoLayout.getId());
        // Relies on each tile layout having its value view as the first child and its name view as
        // the second.
        TextView valueTextView = (TextView)infoLayout.getChildAt(0);
        TextView nameTextView = (TextView)infoLayout.getChildAt(1);

        mBigValueTextView.setText(valueTextView.getText().toString());
        mBigNameTextView.setText(nameTextView.getText().toString());

        // Both listeners are cleared so repeated taps cannot start overlapping animations;
        // onAnimationEnd attaches the correct one again.
        mBigViewContainer.setOnClickListener(null);
        infoLayout.setOnClickListener(null);

        int[] containerLocation = new int[2];
        mBigViewContainer.getLocationOnScreen(containerLocation);
        int[] location = new int[2];
        infoLayout.getLocationOnScreen(location);

        // The tile's offset inside the overlay container, derived from the two screen positions.
        int relativeX = location[0] - containerLocation[0];
        int relativeY = location[1] - containerLocation[1];
        // Starting scale factors that make the overlay begin at the tile's size. For example, a
        // 270 px wide tile in a 1080 px container gives 0.25.
        float xScale = (float) infoLayout.getWidth() / mBigViewContainer.getWidth();
        float yScale = (float) infoLayout.getHeight() / mBigViewContainer.getHeight();
        // The horizontal pivot snaps to the right edge for tiles starting right of the container's
        // middle, and to the left edge otherwise. Vertically, tiles in the lower half pivot on
        // their bottom edge and others on their top edge. For example, with a 1000 px high
        // container and a 200 px tile at relativeY 600, the pivot is (600 + 200) / 1000 = 0.8.
        float xPivot = relativeX > mBigViewContainer.getWidth() / 2 ? 1 : 0;
        float yPivot = relativeY > mBigViewContainer.getHeight() / 2 ?
                        (float) (relativeY + infoLayout.getHeight()) / mBigViewContainer.getHeight() :
                        (float) relativeY / mBigViewContainer.getHeight();

        // Made visible before the animation starts so the growth can be seen. It is hidden again
        // only in onAnimationEnd when closing.
        mBigViewContainer.setVisibility(View.VISIBLE);

        ScaleAnimation bigLayoutAnimation = new ScaleAnimation(xScale, 1, yScale, 1, Animation.RELATIVE_TO_SELF, xPivot, Animation.RELATIVE_TO_SELF, yPivot);
        AlphaAnimation fadeAnimation = new AlphaAnimation(0, 1);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(bigLayoutAnimation);
        animationSet.addAnimation(fadeAnimation);
        // No fill after; the overlay's final state comes from the visibility set in
        // onAnimationEnd.
        animationSet.setFillAfter(false);
        animationSet.setRepeatCount(0);
        animationSet.setDuration(animationDuration);
        animationSet.setInterpolator(new RetroInterpolator(show));
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Watchers attached at the start make later tile updates flow into the overlay
                // while it is open.
                if (show) {
                    valueTextView.addTextChangedListener(mValueTextWatcher);
                    nameTextView.addTextChangedListener(mNameTextWatcher);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (show) {
                    // While open, tapping the overlay runs this method again for the same tile
                    // with show false. The close path detaches the watchers, hides the overlay and
                    // gives the tile its click listener back.
                    mBigViewContainer.setOnClickListener((View targetLayout) -> {
                        animateBigView(infoLayout, false, 300);
                    });
                } else {
                    valueTextView.removeTextChangedListener(mValueTextWatcher);
                    nameTextView.removeTextChangedListener(mNameTextWatcher);
                    mBigViewContainer.setVisibility(View.INVISIBLE);
                    infoLayout.setOnClickListener(mBigViewListener);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mBigViewContainer.startAnimation(animationSet);
        // The tile's fade lasts half the overlay's duration; for example, 300 ms gives 150 ms.
        infoLayout.startAnimation(createInfoLayoutFadeAnimation(show, animationDuration / 2));
    }

    /**
     * When closing with a nonzero duration, the tile's fade is delayed by its own length. A 300 ms
     * close therefore fades the tile for 150 ms starting at 150 ms. Fill-after holds the tile at
     * its final alpha.
     */
    private AlphaAnimation createInfoLayoutFadeAnimation(boolean show, long animationDuration) {
        AlphaAnimation fadeAnimation = new AlphaAnimation(0, 1);
        if (!show && animationDuration != 0) {
            fadeAnimation.setStartOffset(animationDuration);
        }

        fadeAnimation.setInterpolator(new RetroInterpolator(!show));
        fadeAnimation.setFillAfter(true);
        fadeAnimation.setRepeatCount(0);
        fadeAnimation.setDuration(animationDuration);

        return fadeAnimation;
    }

    /**
     * These forward tile text changes to the overlay views set via setRemoteTextView in
     * onCreateView.
     */
    InfoTextWatcher mValueTextWatcher;
    InfoTextWatcher mNameTextWatcher;

    /**
     * Picks the camera centre from the GPS last known fix, then the network fix, but only when
     * location permission is granted. It then draws the already recorded locations and moves the
     * camera.
     */
    private void initializeMap(LocationItemList locations) {
        LatLng latLng = null;

        if (PermissionManager.getSharedPermissionManager().isPermissionGranted(Permission.LOCATION)) {
            LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
            } else {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());
                }
            }
        }

        if (latLng == null) {
            // Fallback centre used when permission is missing or neither provider has a last known
            // fix.
            latLng = new LatLng(47.486856, 19.045789);
        }

        mMapFragment.drawLine(locations);
        mMapFragment.updateCamera(latLng);
    }

    /**
     * Posts the type to the handler, which processes it later on the thread that created it in
     * onCreateView. Calls made while no view exists do nothing.
     */
    public static void sendMessage(MessageType type) {
        if (mMessageHandler != null) {
            Message msg = new Message();
            msg.obj = type;
            mMessageHandler.sendMessage(msg);
        }
    }

    /**
     * Holds the fragment weakly, so a pending message does not keep a destroyed fragment alive and
     * is skipped if the fragment is gone.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<MainTabMapFragment> mTarget;

        MessageHandler(MainTabMapFragment newTarget) {
            mTarget = new WeakReference<>(newTarget);
        }

        public void handleMessage(Message msg) {
            MainTabMapFragment target = mTarget.get();
            if (target == null) {
                return;
            }

            // Relies on sendMessage always putting a MessageType into obj.
            MainTabMapFragment.MessageType type = (MainTabMapFragment.MessageType) msg.obj;
            switch (type) {
                case SET_DISTANCE_UNITS :
                    target.setTripInfoDistanceUnitsInTextViews();
                    // After relabelling the units, asks the recorder to notify its listeners
                    // again.
                    Globals.tripRecorder.notifyRecorderListeners();
                    break;
            }
        }
    }
}

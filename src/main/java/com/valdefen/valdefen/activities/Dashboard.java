/*
 * Shows the live meters while a trip is being recorded. onCreate binds the views, sets the unit
 * labels from the global distance unit and registers the activity with the shared trip recorder,
 * which onDestroy unregisters. The recorder then pushes periodic readings to onRecord, which
 * rotates the speedometer needle and fills the value fields, and state changes to
 * onTripRecordingStateChanged, which sets the status text and starts or stops its shimmer. Globals
 * supplies the typeface, the unit choice, the recorder and the keep-awake setting.
 */
package com.valdefen.valdefen.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.triprecorder.TripRecorderListener;
import com.valdefen.valdefen.triprecorder.TripRecordingState;

/**
 * This class supplies the view for the dashboard activity, that displays the meters during a recording.
 * We create a dashboard with meters that show the values of meaningful data recorded during a trip. It consists of:
 * - An analog speedometer that moves the indicator in a curved axis.
 * - Text fields display values for maximum speed, average speed, the current altitude, traveled distance, and trip duration.
 */
public class Dashboard extends AppCompatActivity implements TripRecorderListener {

    /**
     * Speed at which the needle reaches full scale; faster speeds are clamped to MAX_ANGLE in
     * setIndicatorRotation.
     */
    private static final int MAX_SPEED = 450;
    /**
     * Degrees of needle rotation at full scale.
     */
    private static final float MAX_ANGLE = 270;

    private ImageView indicatorImageView;

    private TextView speedValueTextView;
    private TextView speedUnitTextView;
    private TextView maxSpeedValueTextView;
    private TextView maxSpeedUnitTextView;
    private TextView avgSpeedValueTextView;
    private TextView avgSpeedUnitTextView;
    private TextView altitudeValueTextView;
    private TextView altitudeUnitTextView;
    private TextView distanceValueTextView;
    private TextView distanceUnitTextView;
    private TextView timeValueTextView;
    private ShimmerTextView recordingStatusTextView;

    /**
     * One Shimmer is reused for the status text, so start and cancel are guarded by isAnimating.
     */
    private Shimmer shimmer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The language is activated before setContentView so the inflated layout picks up strings
        // in the chosen language.
        LanguageManager.activateLanguage(getResources());
        setContentView(R.layout.dashboard);

        indicatorImageView = findViewById(R.id.indicator_image);

        speedValueTextView = findViewById(R.id.speed_value_text_view);
        speedValueTextView.setTypeface(Globals.typeface);

        speedUnitTextView = findViewById(R.id.speed_unit_text_view);
        speedUnitTextView.setTypeface(Globals.typeface);

        maxSpeedValueTextView = findViewById(R.id.max_speed_value_text_view);
        maxSpeedValueTextView.setTypeface(Globals.typeface);

        maxSpeedUnitTextView = findViewById(R.id.max_speed_unit_text_view);
        maxSpeedUnitTextView.setTypeface(Globals.typeface);

        avgSpeedValueTextView = findViewById(R.id.avg_speed_value_text_view);
        avgSpeedValueTextView.setTypeface(Globals.typeface);

        avgSpeedUnitTextView = findViewById(R.id.avg_speed_unit_text_view);
        avgSpeedUnitTextView.setTypeface(Globals.typeface);

        altitudeValueTextView = findViewById(R.id.altitude_value_text_view);
        altitudeValueTextView.setTypeface(Globals.typeface);

        altitudeUnitTextView = findViewById(R.id.altitude_unit_text_view);
        altitudeUnitTextView.setTypeface(Globals.typeface);

        distanceValueTextView = findViewById(R.id.distance_value_text_view);
        distanceValueTextView.setTypeface(Globals.typeface);

        distanceUnitTextView = findViewById(R.id.distance_unit_text_view);
        distanceUnitTextView.setTypeface(Globals.typeface);


        timeValueTextView = findViewById(R.id.time_value_text_view);
        timeValueTextView.setTypeface(Globals.typeface);

        recordingStatusTextView = this.findViewById(R.id.recording_status_text_view);

        shimmer = new Shimmer();
        shimmer.setDuration(2000).setDirection(Shimmer.ANIMATION_DIRECTION_LTR).setStartDelay(1000);

        // Unit labels are set only here, so they reflect the unit chosen when the activity was
        // created.
        setTripInfoDistanceUnitsInTextViews();

        // Registration comes after every view is bound, because the callbacks write to those
        // views.
        Globals.tripRecorder.addTripRecorderListener(this);

        // The window flag stays on for the lifetime of this activity's window.
        if (Globals.keepScreenAwake) {
            keepScreenAwake();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the recorder from calling into the views of a destroyed activity.
        Globals.tripRecorder.removeTripRecorderListener(this);
    }

    private void setTripInfoDistanceUnitsInTextViews() {
        String[] distanceUnitAbbreviations = getResources().getStringArray(R.array.distance_unit_abbreviated_upper_case);
        String[] speedUnitAbbreviations = getResources().getStringArray(R.array.speed_unit_abbreviated_upper_case);
        // Both string arrays are indexed by the enum ordinal, so their entries must be in the same
        // order as the DistanceUnit constants.
        int indexInArray = Globals.distanceUnit.ordinal();

        // The resources hold upper-case abbreviations, which are shown in lower case.
        distanceUnitTextView.setText(distanceUnitAbbreviations[indexInArray].toLowerCase());
        speedUnitTextView.setText(speedUnitAbbreviations[indexInArray].toLowerCase());
        maxSpeedUnitTextView.setText(speedUnitAbbreviations[indexInArray].toLowerCase());
        avgSpeedUnitTextView.setText(speedUnitAbbreviations[indexInArray].toLowerCase());
    }

    @Override
    public void onTripRecordingStateChanged(TripRecordingState state) {
        // Any state not listed here leaves the status text, color and shimmer unchanged.
        switch (state) {
            case RUNNING:
                recordingStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
                recordingStatusTextView.setText(getString(R.string.recording_status_text_view_on_text));
                // While recording runs, the text is white and steady.
                cancelShimmer();
                break;
            case PAUSED_BY_SPEED:
                recordingStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.red));
                recordingStatusTextView.setText(getString(R.string.recording_status_text_view_paused_text));
                startShimmer(recordingStatusTextView);
                break;
            case PAUSED_BY_NO_LOCATION:
                recordingStatusTextView.setTextColor(ContextCompat.getColor(this, R.color.red));
                recordingStatusTextView.setText(getString(R.string.recording_status_text_view_waiting_for_location));
                startShimmer(recordingStatusTextView);
                break;
        }
    }

    /**
     * The guard keeps a running animation from restarting, so going from PAUSED_BY_SPEED to
     * PAUSED_BY_NO_LOCATION changes only the text and color.
     */
    private void startShimmer(ShimmerTextView shimmerTextView) {
        if (!shimmer.isAnimating()) {
            shimmer.start(shimmerTextView);
        }
    }

    private void cancelShimmer() {
        if (shimmer.isAnimating()) {
            shimmer.cancel();
        }
    }

    @Override
    public void onRecord(int tripTime, float currentSpeed, int totalDistance, float maxSpeed, float avgSpeed, float currentAltitude) {
        // The needle and the text fields are updated from the same reading.
        setIndicatorRotation(currentSpeed);
        setTripInfoValuesInTextViews(tripTime, currentSpeed, totalDistance, maxSpeed, avgSpeed, currentAltitude);
    }

    @Override
    public void onCoarseLocationArrived(LatLng coarseLocation) {
        // Do nothing
    }

    @Override
    public void onLocationRecorded(LocationItem locationItem) {
        // Do nothing
    }

    private void setIndicatorRotation(float currentSpeed) {
        /*
            We expect kmh values between 0 and MAX_SPEED and convert them to degrees between 0 and MAX_ANGLE.
            input:
                    0   -----> MAX_SPEED
            output:
                    0   -----> MAX_ANGLE

            The linear input is mapped onto a quadratic curve so the indicator moves faster at low speeds:
            1- Normalize the input to x between 0 and 1 and take its complement: n = 1 - x.
            2- Apply the quadratic function y = 1 - n^2.
            3- Multiply the result by MAX_ANGLE to get the angle.

            Final formula is: y = (1 - (1 - x)^2) * MAX_ANGLE
        */

        float normalizedInput = 1 - Math.min((currentSpeed / MAX_SPEED) * MAX_ANGLE, MAX_ANGLE) / MAX_ANGLE;
        // Worked example: at 225 the clamped angle is 135 and normalizedInput is 0.5, giving (1 -
        // 0.25) * 270 = 202.5 degrees, already past the linear 135. At 500 the clamp gives
        // normalizedInput 0 and the needle stops at 270.
        float inverseAngle = (1 - normalizedInput * normalizedInput) * MAX_ANGLE;

        // Each new reading starts a one-second animation toward the new angle, so the needle eases
        // between readings instead of jumping.
        indicatorImageView.animate()
                .rotation(inverseAngle)
                .setDuration(1000)
                .start();
    }

    private void setTripInfoValuesInTextViews(long tripTime, float currentSpeed, long totalDistance, float maxSpeed, float avgSpeed, float currentAltitude) {
        float factor = 1.0f;
        // Any unit other than kilometers scales speeds and distance by the kilometer-to-mile
        // factor.
        if (Globals.distanceUnit != DistanceUnit.KILOMETERS) {
            factor = Globals.KILOMETER_IN_MILES;
        }
        timeValueTextView.setText(Globals.getClockFormat((int) tripTime));
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        speedValueTextView.setText(String.format("%.0f", currentSpeed * factor));
        maxSpeedValueTextView.setText(String.format("%.1f", maxSpeed * factor));
        avgSpeedValueTextView.setText(String.format("%.1f", avgSpeed * factor));
        // Distance is divided by 1000 after scaling, and the int times float product keeps the
        // division in floating point. For example, 2500 with kilometers shows 2.50.
        distanceValueTextView.setText(String.format("%.2f", (totalDistance * factor) / 1000));
        // Altitude is not multiplied by the factor, so it appears in the recorded unit whatever
        // distance unit is chosen.
        altitudeValueTextView.setText(String.format("%.1f", currentAltitude));
    }

    private void keepScreenAwake() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

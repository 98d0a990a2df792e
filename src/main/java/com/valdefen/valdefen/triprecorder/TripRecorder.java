/*
 * Records a trip from GPS fixes. It creates or restores a Trip row, listens to
 * TripLocationManager, accumulates distance, moving time and speeds, and writes the trip and
 * sampled coordinates to the database. start() or continueTrip() set currentTrip and then call
 * startRecording(), which saves the trip id, starts location updates and starts the notification
 * service. The constructor resumes a trip whose id is still stored. stop() keeps the trip only if
 * it has more than one stored coordinate, deleting it otherwise, and then resets all counters.
 */
package com.valdefen.valdefen.triprecorder;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationProvider;

import com.google.android.gms.maps.model.LatLng;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.services.NotificationService;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.statics.NetworkHelper;

import java.util.HashSet;
import java.util.Set;

public class TripRecorder implements TripLocationManager.LocationUpdateListener {

    /**
     * Speed threshold in km/h. A fix slower than this pauses accumulation: for example, 1.2 m/s is
     * 4.32 km/h and counts as PAUSED_BY_SPEED.
     */
    private static final int MIN_SPEED_TO_UPDATE = 5; //kmh

    private Trip currentTrip;
    private LocationItemList currentLocationItems;
    /**
     * Set when a fix raises maxSpeed and cleared after the next stored coordinate, so that stored
     * point carries the new maximum.
     */
    private boolean maxSpeedChanged;
    /**
     * The last fix seen. Distance and duration are added only between it and the next fix, so a
     * null value makes the next moving fix add nothing.
     */
    private PastLocation previousLocation;
    private boolean isRecording;
    private Set<TripRecorderStartStopListener> startStopListeners = new HashSet<>();
    private Set<TripRecorderListener> recorderListeners = new HashSet<>();

    /**
     * Fix time in ms of the last stored coordinate. Storing waits until a moving fix is more than
     * routeRecordingFrequency seconds later.
     */
    private long lastStoredTimeStamp;
    private float distance;
    private int duration; //seconds
    private float currentAltitude;
    private float currentSpeed;
    private float maxSpeed;
    private float averageSpeed;
    private TripRecordingState selfState;

    private TripRecordingStore tripRecordingStore;
    private DatabaseManager dbManager;
    private TripLocationManager locationManager;


    // Initialization methods
    public TripRecorder(TripRecordingStore tripRecordingStore, DatabaseManager dbManager, TripLocationManager locationManager) {
        this.selfState = TripRecordingState.PAUSED_BY_NO_LOCATION;
        this.currentLocationItems = new LocationItemList();
        this.tripRecordingStore = tripRecordingStore;
        this.dbManager = dbManager;
        this.locationManager = locationManager;

        this.locationManager.setListener(this);

        // -1 is the store's default when no id is saved, so only a recording that was never
        // stopped is resumed here.
        if (tripRecordingStore.getCurrentTripId() != -1) {
            AnalyticsHelper.sendAction(AnalyticsAction.CONTINUE_TRIP_BY_THE_APP);
            restoreTrip(tripRecordingStore.getCurrentTripId(), true);
            // A stored id whose trip row is gone resumes nothing.
            if (currentTrip != null) {
                startRecording();
            }
        }
    }

    private void restoreTrip(int tripId, boolean setPreviousLocation) {
        currentTrip = dbManager.mTripsDao.getTrip(tripId);
        if (currentTrip != null) {
            currentLocationItems = dbManager.mLocationItemsDao.getLocationItems(currentTrip.getId());
            if (currentLocationItems == null) {
                currentLocationItems = new LocationItemList();
            }

            // Only the constructor's resume path seeds previousLocation from the last stored
            // point, so the gap since that point counts toward distance and time when the next
            // moving fix arrives. continueTrip passes false and leaves previousLocation as it is.
            if (setPreviousLocation && currentLocationItems.getLast() != null) {
                previousLocation = new PastLocation(currentLocationItems.getLast());
            }

            distance = currentTrip.getDistance();
            duration = currentTrip.getDuration();
            maxSpeed = currentTrip.getMaxSpeed();
            // Average speed in km/h from the stored metres and seconds; for example, 3000 m over
            // 600 s gives 18 km/h.
            averageSpeed = calculateAverageSpeed(duration, distance);
        }
    }


    // Getter methods
    public Trip getCurrentTrip() {
        return currentTrip;
    }

    public LocationItemList getCurrentLocationItems() {
        return currentLocationItems;
    }

    public LocationItem getLastLocationItem() {
        if (currentLocationItems.size() > 0) {
            return currentLocationItems.getLast();
        } else {
            return null;
        }
    }

    public boolean isRecording() {
        return isRecording;
    }


    // Observer methods
    public void addStartStopListener(TripRecorderStartStopListener listener) {
        if (listener == null) {
            return;
        } else {
            startStopListeners.add(listener);
        }
        if (isRecording) {
            listener.onTripRecordingStarted();
        }
        Logger.logDebug("TripRecorder: startStop listener added: " + listener.toString() + " (count: " + startStopListeners.size() + ")");
    }

    public void removeStartStopListener(TripRecorderStartStopListener listener) {
        boolean removed = startStopListeners.remove(listener);
        Logger.logDebug("TripRecorder: startStop listener removed? " + removed  + " : " + listener.toString() + " (count: " + startStopListeners.size() + ")");
    }

    public void addTripRecorderListener(TripRecorderListener listener) {
        // A listener is added only once. On adding, it immediately gets the current state and
        // metrics instead of waiting for the next fix.
        if (recorderListeners.contains(listener)) {
            return;
        }
        recorderListeners.add(listener);
        listener.onTripRecordingStateChanged(selfState);
        listener.onRecord(duration, currentSpeed, (int) distance, maxSpeed, averageSpeed, currentAltitude);
    }

    public void removeTripRecorderListener(TripRecorderListener listener) {
        if (!recorderListeners.contains(listener)) {
            return;
        }
        recorderListeners.remove(listener);
    }


    // Trip recording control methods
    public void start() {
        if (NetworkHelper.isCommunicationEnabled(false)) {
            AnalyticsHelper.sendAction(AnalyticsAction.RECORDING_IN_ONLINE_MODE);
        } else {
            AnalyticsHelper.sendAction(AnalyticsAction.RECORDING_IN_OFFLINE_MODE);
        }
        createTrip();
        startRecording();
    }

    private void createTrip() {
        currentTrip = new Trip();
        // The bike id is set only when a bike is selected (an id above 0), and the row's generated
        // id is then copied into the trip.
        if (Globals.selectedBikeId > 0) {
            currentTrip.setBikeId(Globals.selectedBikeId);
        }
        int id = (int) dbManager.mTripsDao.insertTrip(currentTrip);
        currentTrip.setId(id);
    }

    public void continueTrip(int tripId) {
        AnalyticsHelper.sendAction(AnalyticsAction.CONTINUE_TRIP_FOR_USER_INTENT);
        restoreTrip(tripId, false);

        if (currentTrip == null) {
            return;
        }

        startRecording();
    }

    private void startRecording() {
        isRecording = true;
        notifyStartStopListenersAboutStart();
        // Saving the id lets the constructor of a later TripRecorder resume this trip until stop()
        // removes it.
        tripRecordingStore.saveTripId(currentTrip.getId());

        locationManager.startLocationUpdate();

        Context context = ValdeFenApplication.getAppContext();
        Intent serviceIntent = new Intent(context, NotificationService.class);

        // From Android O onward, the service is started with startForegroundService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    private void notifyStartStopListenersAboutStart() {
        for (TripRecorderStartStopListener listener: startStopListeners) {
            listener.onTripRecordingStarted();
        }
    }

    private void notifyStartStopListenersAboutEnd(int tripId, boolean success) {
        for (TripRecorderStartStopListener listener: startStopListeners) {
            listener.onTripRecordingEnded(tripId, success);
        }
    }

    public void stop() {
        stopRecording();
        resetValues();
    }

    private void stopRecording() {
        isRecording = false;

        locationManager.stopLocationUpdate();

        // Updates are stopped before this check, so stop() halts GPS even when there is no trip.
        if (currentTrip == null) {
            return;
        }

        Context context = ValdeFenApplication.getAppContext();
        Intent serviceIntent = new Intent(context, NotificationService.class);
        context.stopService(serviceIntent);

        // A discarded trip's row is deleted, and listeners still receive its id, with success
        // false.
        if (isTripValid()) {
            AnalyticsHelper.sendAction(AnalyticsAction.TRIP_SAVED);
            updateTripToDB();
        } else {
            dbManager.mTripsDao.deleteTrip(currentTrip.getId());
        }
        notifyStartStopListenersAboutEnd(currentTrip.getId(), isTripValid());
        // Clearing the stored id keeps the next TripRecorder from resuming a finished trip.
        tripRecordingStore.removeTripId();
    }

    private void resetValues() {
        previousLocation = null;
        lastStoredTimeStamp = 0;
        distance = 0;
        duration = 0;
        currentSpeed = 0;
        averageSpeed = 0;
        maxSpeed = 0;
        maxSpeedChanged = false;
        selfState = TripRecordingState.PAUSED_BY_NO_LOCATION;
        currentTrip = null;
        currentLocationItems = new LocationItemList();
    }


    // Trip update methods
    @Override
    public void onLocationUpdated(Location location) {
        if (currentTrip == null) { //trip may be finished by the time location changes
            return;
        }

        currentAltitude = (float) location.getAltitude();
        // Location speed is in m/s, and multiplying by 3.6 gives km/h: for example, 5 m/s becomes
        // 18 km/h.
        currentSpeed = (float) (location.getSpeed() * 3.6);

        // A slow fix still updates speed and altitude for listeners but adds no distance or time.
        // previousLocation still moves to this fix, so the slow stretch is skipped when movement
        // resumes.
        if (currentSpeed < MIN_SPEED_TO_UPDATE) {
            updateSelfState(TripRecordingState.PAUSED_BY_SPEED);
        } else {
            updateSelfState(TripRecordingState.RUNNING);

            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed;
                maxSpeedChanged = true;
            }

            if (previousLocation != null) {
                // Seconds are truncated per step: fixes 1.9 s apart add 1 s. Metres add up unrounded.
                duration += previousLocation.getSecondsBetween(location);
                distance += previousLocation.getDistanceBetween(location);
                averageSpeed = calculateAverageSpeed(duration, distance);
            }

            // Coordinates are sampled. With a frequency of 5 s, a fix 5.5 s after the last stored
            // one is stored, while a fix 5.0 s after it is not.
            if (isStoringTimeExpired(lastStoredTimeStamp, location.getTime())) {
                lastStoredTimeStamp = location.getTime();

                // The trip row is saved with each stored coordinate, so the saved totals lag the
                // live ones by at most one sampling interval.
                updateTripToDB();

                if (maxSpeedChanged) {
                    // Speed is written back in m/s, so the stored point holds the trip's new
                    // maximum rather than this fix's own speed.
                    location.setSpeed((float) (maxSpeed / 3.6));
                }

                LocationItem item = storeCoordinate(location, currentTrip.getId());
                currentLocationItems.addLocationItem(item);
                maxSpeedChanged = false;

                for (TripRecorderListener listener : recorderListeners) {
                    listener.onLocationRecorded(item);
                }
            }
        }
        // Listeners get the metrics on every fine fix, whether moving or slow.
        notifyRecorderListeners();
        previousLocation = new PastLocation(location);
    }

    private void updateTripToDB() {
        // Distance and max speed are truncated to ints in the row, so 1234.9 m is stored as 1234.
        currentTrip.setDistance((int) distance);
        currentTrip.setDuration(duration);
        currentTrip.setMaxSpeed((int) maxSpeed);
        currentTrip.setSynchronized(false);
        dbManager.mTripsDao.updateTrip(currentTrip);
    }

    private LocationItem storeCoordinate(Location location, int tripId) {

        LocationItem locationItem = LocationItem.createLocationItem(location, tripId);
        dbManager.mLocationItemsDao.insertLocationItem(locationItem);
        return locationItem;
    }

    @Override
    public void onCoarseLocationUpdated(Location location) {
        // Coarse fixes add nothing to the trip: listeners only get the position, and the state
        // drops to PAUSED_BY_NO_LOCATION.
        for (TripRecorderListener listener: recorderListeners) {
            listener.onCoarseLocationArrived(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        updateSelfState(TripRecordingState.PAUSED_BY_NO_LOCATION);
        notifyRecorderListeners();
    }

    @Override
    public void onProviderStatusChanged(int status) {
        Logger.logDebug("Provider status changed to: " + status);
        // Both outage statuses pause the state, and AVAILABLE changes nothing. The state leaves
        // PAUSED_BY_NO_LOCATION only through a fine fix.
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                updateSelfState(TripRecordingState.PAUSED_BY_NO_LOCATION);
                return;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                updateSelfState(TripRecordingState.PAUSED_BY_NO_LOCATION);
                return;
            default:
        }
    }

    public void notifyRecorderListeners() {
        for (TripRecorderListener listener : recorderListeners) {
            listener.onRecord(duration, currentSpeed, (int) distance, maxSpeed, averageSpeed, currentAltitude);
        }
    }

    private void updateSelfState(TripRecordingState state) {
        if (selfState != state) {
            selfState = state;

            // When location is lost and the last fix was slower than 5 km/h, previousLocation is
            // dropped so the gap is not counted. A faster last fix is kept, so the gap counts once
            // fixes return. A point restored from the database has speed 0 and is dropped here.
            if (selfState == TripRecordingState.PAUSED_BY_NO_LOCATION && previousLocation.getSpeed() * 3.6 < MIN_SPEED_TO_UPDATE) {
                previousLocation = null;
            }

            for (TripRecorderListener listener : recorderListeners) {
                listener.onTripRecordingStateChanged(selfState);
            }
        }
    }


    // Calculating methods
    private float calculateAverageSpeed(int duration, float distance) {
        // Returns 0 when duration is zero, which avoids dividing by zero.
        return (duration != 0) ? (float) ((distance / duration) * 3.6) : 0.0f;
    }


    private boolean isStoringTimeExpired(long lastTimeStamp, long currentTime) {
        return (currentTime - lastTimeStamp) > (Globals.routeRecordingFrequency * 1000);
    }

    private boolean isTripValid() {
        // This counts stored coordinates, not fixes, so a trip with a single stored point is
        // discarded.
        if (currentLocationItems.size() > 1) {
            return true;
        } else {
            return false;
        }
    }


    // Data structures
    private static class PastLocation {

        LatLng latLng;
        float speed;
        long time;

        public PastLocation(Location past) {
            this.latLng = new LatLng(past.getLatitude(), past.getLongitude());
            this.time = past.getTime();
            this.speed = past.getSpeed();
        }

        /**
         * A point rebuilt from a LocationItem keeps its speed at 0.
         */
        public PastLocation(LocationItem locationItem) {
            this.latLng = locationItem.getLatLng();
            this.time = locationItem.getTime();
        }

        // returns in meters
        private float getDistanceBetween(Location current) {
            float[] results = new float[3];
            Location.distanceBetween(this.latLng.latitude, this.latLng.longitude, current.getLatitude(), current.getLongitude(), results);
            // results[0] holds the distance in meters.
            return results[0];
        }

        private int getSecondsBetween(Location current) {
            return (int) (current.getTime() - this.time) / 1000;
        }

        public float getSpeed() {
            return speed;
        }
    }
}

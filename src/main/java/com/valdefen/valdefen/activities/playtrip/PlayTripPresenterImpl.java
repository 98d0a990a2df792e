/*
 * Drives the trip replay screen. It loads a trip's stored locations in sorted order and hands them
 * to a TripPlayer. It turns button, seek bar and chart input into player calls, and forwards the
 * player's start, tick, end and speed events back to the attached PlayTripView. The view is
 * attached in onViewStarted and cleared in onViewStopped, so every player callback checks it for
 * null, because playback keeps running while no view is shown. The map flag records whether the
 * map is ready for the current view, and the player listener is removed only in onViewDestroyed.
 */
package com.valdefen.valdefen.activities.playtrip;

import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.LocationItemList;

import java.util.LinkedList;
import java.util.List;

public class PlayTripPresenterImpl implements PlayTripPresenter, TripPlayer.TripPlayerListener {
    private PlayTripView playTripView;
    /**
     * Reset on every stop, so the map is refreshed again once the restarted view reports that its
     * map exists.
     */
    private boolean isMapViewCreated = false;
    private TripPlayer tripPlayer;
    private List<LocationItem> locationItems;

    PlayTripPresenterImpl(int tripId) {
        LocationItemList items = Globals.dbHelper.mLocationItemsDao.getLocationItems(tripId);

        // A missing trip yields an empty list instead of null, so the chart and the player get a
        // list in both cases.
        if (items != null) {
            locationItems = items.getSortedLocations();
        } else {
            locationItems = new LinkedList<>();
        }

        tripPlayer = new TripPlayer(locationItems);
        tripPlayer.setListener(this);
    }

    @Override
    public void onViewStarted(PlayTripView view) {
        playTripView = view;
        // Before the map exists, only the controls are restored here; onMapViewCreated places the
        // marker later.
        if (isMapViewCreated)
            playTripView.updateMarker(tripPlayer.getCurrent());
        playTripView.setPlayButton(tripPlayer.isRunning());
        playTripView.setTripSpeedText(tripPlayer.getSpeed().text);
        // The maximum is the last index; for example, 50 locations give a range of 0 to 49.
        playTripView.setSeekerPosition(tripPlayer.getCurrentPosition(), tripPlayer.getLocationCount()-1);
        playTripView.animateChartPosition(tripPlayer.getCurrentPosition(), 0);
    }

    @Override
    public void onViewStopped() {
        playTripView = null;
        isMapViewCreated = false;
    }

    @Override
    public void onViewDestroyed() {
        tripPlayer.setListener(null);
    }

    @Override
    public void onMapViewCreated() {
        // Acts once per view start and only when a view is attached; the flag is set in either
        // case.
        if (playTripView != null && !isMapViewCreated) {
            playTripView.updateMarker(tripPlayer.getCurrent());
            playTripView.updateMap(tripPlayer.getCurrent());
        }
        isMapViewCreated = true;
    }

    @Override
    public void playTripButtonPressed() {
        if (tripPlayer.isRunning()) {
            // Stopping lifts the zoom cap back to 20, the same as the 1x limit, and ends map
            // following.
            playTripView.setMaxZoomOfMap(20.0f);
            tripPlayer.stop();
            playTripView.followMapCenter(false);
        } else {
            playTripView.setMaxZoomOfMap(tripPlayer.getSpeed().maxZoom);
            playTripView.followMapCenter(true);
            // Centers the map on the current point before start() immediately emits a tick for
            // that point.
            playTripView.updateMap(tripPlayer.getCurrent());
            tripPlayer.start();
        }
    }

    @Override
    public void speedViewPressed() {
        // switchSpeed restarts a running timer with the new interval; a paused player only needs
        // its map re-centered under the new zoom cap.
        tripPlayer.switchSpeed();
        playTripView.setMaxZoomOfMap(tripPlayer.getSpeed().maxZoom);
        if (!tripPlayer.isRunning()) {
            playTripView.updateMap(tripPlayer.getCurrent());
        }
    }

    @Override
    public void seekBarPositionChanged(int position) {
        playTripView.updateMarker(tripPlayer.getLocation(position));
        playTripView.updateMap(tripPlayer.getLocation(position));
        playTripView.animateChartPosition(position, 1000);
        // The index is set last; if playback is running, the next tick continues from position +
        // 1.
        tripPlayer.setIndex(position);
    }

    @Override
    public void playStarted() {
        if (playTripView != null)
            playTripView.setPlayButton(true);
    }

    @Override
    public void onTick(LocationItem locationItem, int index) {
        if (playTripView != null) {
            // Map and chart animations last exactly one tick interval, for example 200 ms at 5x,
            // so the motion fills the gap until the next tick.
            playTripView.animateMap(locationItem, tripPlayer.getTickInterval());
            playTripView.setSeekerPosition(index, tripPlayer.getLocationCount()-1);
            playTripView.animateChartPosition(index, tripPlayer.getTickInterval());
        }
    }

    @Override
    public void playEnded() {
        if (playTripView != null)
            playTripView.setPlayButton(false);
    }

    @Override
    public void speedChanged(TripPlayer.PlaySpeed speed) {
        if (playTripView != null)
            playTripView.setTripSpeedText(speed.text);
    }

    @Override
    public List<LocationItem> onRequestChartData() {
        return locationItems;
    }

    @Override
    public void onTripPositionSelected(int position) {
        // Unlike the seek bar path, this ignores selections while no view is attached and does not
        // animate the chart.
        if (playTripView != null) {
            playTripView.updateMarker(tripPlayer.getLocation(position));
            playTripView.updateMap(tripPlayer.getLocation(position));
            playTripView.setSeekerPosition(position, tripPlayer.getLocationCount()-1);
            tripPlayer.setIndex(position);
        }
    }
}

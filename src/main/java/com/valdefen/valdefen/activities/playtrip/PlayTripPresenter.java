/*
 * Calls the PlayTrip activity makes on its presenter: lifecycle hooks, user input from the
 * buttons, seek bar and charts, and the location list to chart.
 */
package com.valdefen.valdefen.activities.playtrip;

import com.valdefen.valdefen.objects.LocationItem;

import java.util.List;

public interface PlayTripPresenter {
	void onViewStarted(PlayTripView view);

	void onViewStopped();

	void onViewDestroyed();

	void playTripButtonPressed();

	void seekBarPositionChanged(int position);

	void speedViewPressed();

	void onMapViewCreated();

	void onTripPositionSelected(int position);

	List<LocationItem> onRequestChartData();
}

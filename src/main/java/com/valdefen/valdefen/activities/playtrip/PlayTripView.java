/*
 * Operations the trip replay presenter calls on its screen: placing and animating the map and
 * marker, moving the chart and seek bar, and showing play state, speed label, map following and
 * zoom cap.
 */
package com.valdefen.valdefen.activities.playtrip;

import com.valdefen.valdefen.objects.LocationItem;

public interface PlayTripView {
    void updateMap(LocationItem locationItem);
    void updateMarker(LocationItem locationItem);
    void animateMap(LocationItem locationItem, int duration);
    void animateChartPosition(int position, long duration);
    void setPlayButton(boolean isRunning);
    void setTripSpeedText(String text);
    void followMapCenter(boolean follow);
    void setMaxZoomOfMap(float maxZoom);
    void setSeekerPosition(int currentPosition, int maxPosition);
}

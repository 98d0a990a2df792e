/*
 * Builds map drawing data for one trip in the background from its stored location points. The data
 * holds coloured polylines split by speed band, start, end and top-speed markers, and the bounds
 * of all points. Each change of speed band closes the current segment and starts a new one at the
 * previous segment's last point, so the drawn line has no gaps. The finished data is kept in the
 * task, so a listener set after completion still receives it. cancel clears the listener and stops
 * the point loop at its next check.
 */
package com.valdefen.valdefen.tasks;

import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.LocationItemList;

import java.util.LinkedList;
import java.util.List;

public class PolyLineTask extends AsyncTask<Void, Void, PolyLineTask.TripVisualizationData>
{
    public interface PolyLineTaskListener
    {
        void onCompleted(TripVisualizationData data);
    }

    public static class TripVisualizationData
    {
        /**
         * Segments in drawing order, each drawn in a single colour.
         */
        public List<PolylineOptions> polylineOptions = new LinkedList<>();
        public MarkerOptions startMarker;
        public MarkerOptions endMarker;
        public MarkerOptions maxSpeedMarker;
        public LatLngBounds bounds;
    }

    private PolyLineTaskListener listener;
    private int tripId;
    private TripVisualizationData data;
    /**
     * Written by cancel on the caller's thread and read inside the background loop, so it is
     * volatile to make the change visible there.
     */
    private volatile boolean isCancelled;

    private enum Speed
    {
        SLOW,
        MEDIUM,
        FAST,
    }

    public PolyLineTask(int tripId)
    {
        this.tripId = tripId;
    }

    public void cancel()
    {
        listener = null;
        isCancelled = true;
    }

    public void setListener(PolyLineTaskListener listener)
    {
        this.listener = listener;

        if (this.listener != null)
        {
            // If the task has already finished, the new listener is served the stored result at
            // once.
            if (data != null)
            {
                this.listener.onCompleted(data);
            }
        }
    }

    @Override
    protected TripVisualizationData doInBackground(Void... params)
    {
        TripVisualizationData result = new TripVisualizationData();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Starts as a blank item, so the max-speed marker is placed only when some point is faster
        // than it; see the check after the loop.
        LocationItem maxSpeedLocation = new LocationItem();

        LocationItemList locationItems = Globals.dbHelper.mLocationItemsDao.getLocationItems(tripId);

        // A null list from the DAO gives a null result, which onPostExecute passes to no listener.
        if (locationItems == null)
        {
            return null;
        }

        PolylineOptions polyLineOptions = null;
        int prevLocationSpeed = -1;
        for (int i = 0; i < locationItems.size(); i++)
        {
            LocationItem locationItem = locationItems.getLocationItem(i);
            if (locationItem.getSpeed() > maxSpeedLocation.getSpeed())
            {
                maxSpeedLocation = locationItem;
            }
            // Latitude and longitude are stored as strings and parsed here; a value that does not
            // parse throws NumberFormatException.
            LatLng point = new LatLng(Double.parseDouble(locationItem.getLat()), Double.parseDouble(locationItem.getLon()));

            // The first point seeds the previous speed with its own value, so no segment split
            // happens there.
            if (i == 0)
            {
                prevLocationSpeed = locationItem.getSpeed();
                polyLineOptions = getPolyLineOptionsFromSpeed(getSpeed(prevLocationSpeed));

                // Add start point
                result.startMarker = new MarkerOptions().position(point);
            }
            // Add end point
            if (i == (locationItems.size() - 1))
            {
                result.endMarker = new MarkerOptions().position(point);
            }

            // Check if speed has changed
            Speed speed = getSpeed(locationItem.getSpeed());
            Speed prevSpeed = getSpeed(prevLocationSpeed);
            // Example: bands SLOW, SLOW, FAST, FAST for points p0 to p3 give two segments, [p0,
            // p1] in the slow colour and [p1, p2, p3] in the fast one, because the new segment
            // starts with the old one's last point.
            if (speed != prevSpeed)
            {
                // Close the current segment and start a new one joined to its last point
                result.polylineOptions.add(polyLineOptions);

                LatLng pointForJoining = getLastPoint(polyLineOptions);

                polyLineOptions = getPolyLineOptionsFromSpeed(getSpeed(locationItem.getSpeed()));
                polyLineOptions.add(pointForJoining);
            }
            polyLineOptions.add(point);
            builder.include(point);
            prevLocationSpeed = locationItem.getSpeed();

            // Cancellation is checked once per point, after that point has been processed.
            if (isCancelled)
            {
                return null;
            }
        }

        if (maxSpeedLocation.getSpeed() > 0)
        {
            // Add max speed point
            LatLng maxPoint = new LatLng(Double.parseDouble(maxSpeedLocation.getLat()), Double.parseDouble(maxSpeedLocation.getLon()));
            result.maxSpeedMarker = new MarkerOptions().position(maxPoint);
        }

        // The last open segment is added only here, since inside the loop a segment is added only
        // when the band changes.
        result.polylineOptions.add(polyLineOptions);

        result.bounds = builder.build();

        return result;
    }

    @Override
    protected void onPostExecute(TripVisualizationData result)
    {
        data = result;

        // data is stored even when no listener is attached, so that setListener can deliver it
        // later.
        if (listener != null && result != null)
        {
            listener.onCompleted(result);
        }
    }

    private PolylineOptions getPolyLineOptionsFromSpeed(Speed speed)
    {
        int color = 0;

        switch (speed)
        {
            case SLOW:
                color = ContextCompat.getColor(ValdeFenApplication.getAppContext(), R.color.color_speed_slow);
                break;
            case MEDIUM:
                color = ContextCompat.getColor(ValdeFenApplication.getAppContext(), R.color.color_speed_medium);
                break;
            case FAST:
                color = ContextCompat.getColor(ValdeFenApplication.getAppContext(), R.color.color_speed_fast);
                break;
            default:
                break;
        }

        // Width 10 and geodesic drawing apply to every segment; only the colour differs between
        // bands.
        return new PolylineOptions().color(color).width(10).geodesic(true);
    }

    private Speed getSpeed(int speed)
    {
        Speed band = Speed.FAST;

        // Both limits are read from integer resources on each call. Speeds below the slow limit
        // are SLOW, speeds below the fast limit are MEDIUM, and all others, including a speed
        // exactly at the fast limit, are FAST.
        if (speed < ValdeFenApplication.getAppContext().getResources().getInteger(R.integer.speed_limit_slow))
        {
            band = Speed.SLOW;
        } else if (speed < ValdeFenApplication.getAppContext().getResources().getInteger(R.integer.speed_limit_fast))
        {
            band = Speed.MEDIUM;
        }

        return band;
    }

    private LatLng getLastPoint(PolylineOptions options)
    {
        // This is called only on a segment that already holds at least one point, because every
        // segment gets a point added before the next band change.
        return options.getPoints().get(options.getPoints().size() - 1);
    }
}

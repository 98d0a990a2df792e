/*
 * Represents one recorded position of a trip: coordinates and accuracy held as decimal text, a
 * formatted date string, speed in km/h and altitude in whole metres. Items come from an Android
 * Location through createLocationItem, or from server JSON. getJSON writes them back with numeric
 * coordinates, and getLatLng and getTime turn the stored text into map coordinates and epoch
 * milliseconds.
 */
package com.valdefen.valdefen.objects;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.valdefen.valdefen.globals.Globals;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationItem implements Comparable<LocationItem>{

    // ------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------
    private int id;
    private String date;
    private String lat; // decimal
    private String lon; // decimal
    private String accuracy; // meter
    private int tripId;
    private int speed;
    private int altitude;

    // ------------------------------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------------------------------
    public LocationItem() {
        id = -1;
        date = null;
        lat = null;
        lon = null;
        accuracy = null;
        tripId = -1;
        speed = 0;
        altitude = 0;
    }

    public LocationItem(double latitude, double longitude, float accuracy, int speed, int altitude,
                        long timeMillis, int tripId)
    {
        // The date is stored as text through the shared formatter and getTime parses it back with
        // the same formatter, so both depend on one pattern.
        this.date = Globals.dateFormatter.format(new Date(timeMillis));

        // Values are rounded to at most five decimals without grouping; for example, 48.1234567
        // becomes "48.12346" and an accuracy of 3.0 becomes "3".
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
        df.setMaximumFractionDigits(5);
        df.setGroupingUsed(false);
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Forcing '.' keeps the text readable by Double.parseDouble in getLatLng and getJSON,
        // which would fail on a locale comma such as "48,12346".
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);

        this.lat = df.format(latitude);
        this.lon = df.format(longitude);
        this.accuracy = df.format(accuracy);
        this.tripId = tripId;
        this.speed = speed;
        this.altitude = altitude;
    }

    public LocationItem(JSONObject locationJSON) {
        try {
            date = locationJSON.getString("date");
            lat = String.valueOf(locationJSON.getDouble("lat"));
            lon = String.valueOf(locationJSON.getDouble("lon"));
            speed = locationJSON.getInt("speed");
            // JSON input carries no accuracy, so it is set to "0"; id and tripId are not read and
            // keep their field defaults of 0.
            accuracy = "0";
            if(!locationJSON.isNull("alt"))
                altitude = locationJSON.getInt("alt");
            else
                altitude = 0;
        } catch(JSONException e) {
        }
    }

    public static LocationItem createLocationItem(Location location, int tripId)  {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        float accuracy = location.getAccuracy();
        // Location speed is in metres per second; multiplying by 3.6 gives km/h and the cast
        // truncates, so 5.5 m/s gives 19.8 and is stored as 19.
        int speed = (int)(location.getSpeed() * 3.6);
        int altitude = (int)location.getAltitude();
        long timeMillis = location.getTime();

        return new LocationItem(latitude, longitude, accuracy, speed, altitude, timeMillis, tripId);
    }

    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public long getTime() {
        // Stays 0 when the date string does not match the formatter's pattern.
        long time = 0;
        try {
            time = Globals.dateFormatter.parse(date).getTime();
        } catch (ParseException e) {
        }
        return time;
    }

    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }

    public String getLon() { return lon; }
    public void setLon(String lon) { this.lon = lon; }

    public String getAccuracy() { return accuracy; }
    public void setAccuracy(String accuracy) { this.accuracy = accuracy; }

    public int getTripId() { return tripId; }
    public void setTripId(int tripId) { this.tripId = tripId; }

    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }

    public int getAltitude() { return altitude; }
    public void setAltitude(int altitude) { this.altitude = altitude; }

    // ------------------------------------------------------------------------------------------------
    // JSON
    // ------------------------------------------------------------------------------------------------
    public JSONObject getJSON() {
        // Only lat, lon, date, speed and alt are written, which are the keys the JSON constructor
        // reads; accuracy, id and tripId are left out.
        JSONObject jsonLocation = new JSONObject();
        try {
            jsonLocation.put("lat", Double.parseDouble(lat));
            jsonLocation.put("lon", Double.parseDouble(lon));
            jsonLocation.put("date", date);
            jsonLocation.put("speed", speed);
            jsonLocation.put("alt", altitude);
        } catch(JSONException e) {
        }
        return jsonLocation;
    }

    // ------------------------------------------------------------------------------------------------
    // Overridden Methods
    // ------------------------------------------------------------------------------------------------
    @Override
    public int compareTo(LocationItem locationItem) {
        // Compares the date strings character by character, so sorted order follows time only if
        // the formatter's pattern puts larger units first with fixed widths.
        return date.compareTo(locationItem.date);
    }
}

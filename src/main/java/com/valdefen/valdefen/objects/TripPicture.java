package com.valdefen.valdefen.objects;

import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.globals.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A photo of a trip. link is the local image name, without folder or ".jpg"; the file lives at
 * ImageManager.createLocalLinkFromName(link). remoteLink is the server URL of the same image.
 */
public class TripPicture {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------
    private int id;
    private String link;
    private String remoteLink;
    /**
     * Boxed, because a picture taken without a location fix has no coordinates.
     */
    private Float lat;
    private Float lon;
    private String dateTime;
    private TripPictureStatus status;
    private int tripId;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public TripPicture() {
        id = -1;
        link = null;
        remoteLink = null;
        lat = null;
        lon = null;
        dateTime = null;
        status = TripPictureStatus.LOCAL;
        tripId = -1;
    }

    /**
     * Builds a picture known by the server: "name" is the local name, "url" the remote link.
     * The image is not on the device yet, so the status is DOWNLOAD_REQUIRED. A missing name or
     * url is swallowed and leaves the fields after it at their defaults.
     */
    public TripPicture(int tripId, JSONObject jsonObject) {
        this();
        this.tripId = tripId;
        this.status = TripPictureStatus.DOWNLOAD_REQUIRED;
        try {
            link = jsonObject.getString("name");
            remoteLink = jsonObject.getString("url");
            if (!jsonObject.isNull("date"))
                dateTime = jsonObject.getString("date");
            // Both coordinates or none, as the DAO stores them.
            if (!jsonObject.isNull("lat") && !jsonObject.isNull("lon")) {
                lat = (float) jsonObject.getDouble("lat");
                lon = (float) jsonObject.getDouble("lon");
            }
        } catch (JSONException e) {}
    }

    // ---------------------------------------------------------------------------------------------
    // Getters and setters
    // ---------------------------------------------------------------------------------------------
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }

    public String getRemoteLink() { return remoteLink; }
    public void setRemoteLink(String remoteLink) { this.remoteLink = remoteLink; }

    public Float getLat() { return lat; }
    public void setLat(Float lat) { this.lat = lat; }

    public Float getLon() { return lon; }
    public void setLon(Float lon) { this.lon = lon; }

    public String getDateTime() { return dateTime; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }

    /**
     * Formats with the pattern of Globals.dateFormatter. A new formatter is used, because this
     * also runs on background threads (CopyImagesTask).
     */
    public void setDateTime(long millis) {
        this.dateTime = new SimpleDateFormat(Globals.dateFormatter.toPattern()).format(new Date(millis));
    }

    public TripPictureStatus getStatus() { return status; }
    public void setStatus(TripPictureStatus status) { this.status = status; }

    public int getTripId() { return tripId; }
    public void setTripId(int tripId) { this.tripId = tripId; }
}

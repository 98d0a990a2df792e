package com.valdefen.valdefen.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Summary of another user's trip, shown in the profile detail list.
 */
public class TripPreview {

    public TripPreview() {
        this.id = -1;
        this.name = null;
        this.startDate = null;
        this.distance = 0;
        this.averageSpeed = 0;
    }

    /**
     * The server sends the distance in kilometres; it is stored in metres, so 12.5 becomes
     * 12500. A missing key is swallowed and leaves the later fields at their defaults.
     */
    public TripPreview(JSONObject jsonObject) {
        this();
        try {
            this.id = jsonObject.getInt("id");
            this.name = jsonObject.getString("name");
            this.startDate = jsonObject.getString("date");
            this.distance = (int) (jsonObject.getDouble("distance") * 1000);
            this.averageSpeed = jsonObject.getInt("avg_speed");
        } catch (JSONException e) {}
    }

    /**
     * The server trip id, also used for the map image link.
     */
    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getStartDate() {
        return this.startDate;
    }

    public int getDistance() {
        return this.distance;
    }

    public int getAverageSpeed() {
        return this.averageSpeed;
    }

    private int id;
    private String name;
    private String startDate;
    /**
     * Metres.
     */
    private int distance;
    /**
     * km/h.
     */
    private int averageSpeed;

}

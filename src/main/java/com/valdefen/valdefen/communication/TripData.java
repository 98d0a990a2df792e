package com.valdefen.valdefen.communication;

import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripPictureList;

import org.json.JSONObject;

/**
 * The full data of one trip as the server sends it: the trip, its "locations" and its
 * "pictures". An absent array gives an empty list. The pictures carry trip id 0; the DAO's
 * insertOrUpdateTripPictures sets the local id.
 */
public class TripData {
    private Trip trip;
    private LocationItemList locationItemList;
    private TripPictureList tripPictureList;

    public TripData(JSONObject jsonObject) {
        this.trip = new Trip(jsonObject);
        // Trip(JSONObject) does not read the categories.
        if (!jsonObject.isNull("category"))
            this.trip.setCategoryId(jsonObject.optInt("category"));
        if (!jsonObject.isNull("campaign_category"))
            this.trip.setCampaignCategoryId(jsonObject.optInt("campaign_category"));

        this.locationItemList = jsonObject.isNull("locations") ? new LocationItemList()
                : new LocationItemList(jsonObject.optJSONArray("locations"));
        this.tripPictureList = jsonObject.isNull("pictures") ? new TripPictureList()
                : new TripPictureList(0, jsonObject.optJSONArray("pictures"));
    }

    /**
     * Its status is null when a required key was missing.
     */
    public Trip getTrip() {
        return this.trip;
    }

    public LocationItemList getLocationItemList() {
        return this.locationItemList;
    }

    public TripPictureList getTripPictureList() {
        return this.tripPictureList;
    }
}

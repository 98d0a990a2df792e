package com.valdefen.valdefen.communication;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSONArray wrapper for Trip data.
 */
public class TripDataList {
    private LinkedList<TripData> tripDataList;

    public TripDataList() {
        tripDataList = new LinkedList<TripData>();
    }

    /**
     * A null array leaves the list null, and every accessor then throws. An element that is not
     * an object is skipped.
     */
    public TripDataList(JSONArray jsonArray) {
        if (jsonArray != null) {
            tripDataList = new LinkedList<TripData>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    tripDataList.add(new TripData(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {

                }
            }
        }
    }

    public LinkedList<TripData> getTripDataList() {
        return this.tripDataList;
    }

    public TripData getTripData(int position) {
        return tripDataList.get(position);
    }

    public void setTripData(int position, TripData data) {
        this.tripDataList.set(position, data);
    }

    public void addTripData(TripData data) {
        this.tripDataList.add(data);
    }

    public int size() {
        return this.tripDataList.size();
    }
}

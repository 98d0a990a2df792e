/*
 * Keeps an ordered list of LocationItem objects, filled one at a time or parsed from a JSON array,
 * and turns it back into JSON for sending. getSortedLocations returns a date-ordered copy, and the
 * stored order stays the order in which items were added.
 */
package com.valdefen.valdefen.objects;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationItemList {

    // ------------------------------------------------------------------------------------------------
    // Members
    // ------------------------------------------------------------------------------------------------
    private LinkedList<LocationItem> locationItems;

    // ------------------------------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------------------------------
    public LocationItemList() {
        locationItems = new LinkedList<LocationItem>();
    }

    /**
     * One element that is not an object ends the loop: items parsed before it are kept and the
     * rest are dropped.
     */
    public LocationItemList(JSONArray locationArray) {
        if(locationArray != null)
        try {
            locationItems = new LinkedList<LocationItem>();
            int count = locationArray.length();
            for(int i = 0; i < count; i++)
            {
                JSONObject locationJSON = locationArray.getJSONObject(i);
                LocationItem locationItem = new LocationItem(locationJSON);
                locationItems.add(locationItem);
            }
        } catch(JSONException e) {
        }
    }

    // ------------------------------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------------------------------
    public LinkedList<LocationItem> getLocationItems() { return locationItems; }
    public LocationItem getLocationItem(int pos) { return locationItems.get(pos); }
    /**
     * Replaces the item at pos; as with getLocationItem, pos must lie between 0 and size minus
     * one.
     */
    public void setLocationItem(int pos, LocationItem locationItem) { locationItems.set(pos, locationItem); }
    public void addLocationItem(LocationItem locationItem) { locationItems.add(locationItem); }
    public int size() { return locationItems.size(); }

    /**
     * Returns null on an empty list instead of letting LinkedList.getLast throw
     * NoSuchElementException.
     */
    public LocationItem getLast() {
        LocationItem locationItem = null;
        if(locationItems.size() > 0)
            locationItem = locationItems.getLast();
        return locationItem;
    }

    public List<LocationItem> getSortedLocations() {
        // Sorting a copy leaves the stored order untouched; the order comes from
        // LocationItem.compareTo, which compares date strings.
        LinkedList<LocationItem> locations = new LinkedList<LocationItem>(locationItems);
        Collections.sort(locations);
        return locations;
    }

    public JSONArray getJSONArray() {
        // Returns null rather than an empty array when there are no items, so callers must check
        // the result before using it.
        JSONArray jsonLocationArray = null;
        if (locationItems.size() > 0) {
            jsonLocationArray = new JSONArray();
            for (LocationItem locationItem : locationItems) {
                jsonLocationArray.put(locationItem.getJSON());
            }
        }
        return jsonLocationArray;
    }

}

/*
 * Wraps a mutable list of TripCampaignCategory entries that is either built empty and filled with
 * addTripCampaignCategory, or parsed from a JSON array. The getter returns the live list, so
 * changes made through it show up in this object.
 */
package com.valdefen.valdefen.objects;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class TripCampaignCategoryList {
	
	public TripCampaignCategoryList() {
		tripCampaignCategories = new LinkedList<TripCampaignCategory>();
	}

	/**
	 * A null array leaves the list null, so every later method throws NullPointerException. An
	 * element that is not an object is skipped.
	 */
	public TripCampaignCategoryList(JSONArray jsonArray) {
		if (jsonArray != null) {
			tripCampaignCategories = new LinkedList<TripCampaignCategory>();
			for (int i = 0; i < jsonArray.length(); ++i)
				try {
					tripCampaignCategories.add(new TripCampaignCategory(jsonArray.getJSONObject(i)));
				} catch (JSONException e) {}
		}
	}
	
	public LinkedList<TripCampaignCategory> getTripCampaignCategories() {
		return tripCampaignCategories;
	}
	
	/**
	 * get and set take zero-based positions and throw for an index outside the list.
	 */
	public TripCampaignCategory getTripCampaignCategory(int index) {
		return tripCampaignCategories.get(index);
	}
	
	public void setTripCampaignCategory(int index, TripCampaignCategory tripCampaignCategory) {
		tripCampaignCategories.set(index, tripCampaignCategory);
	}
	
	public void addTripCampaignCategory(TripCampaignCategory tripCampaignCategory) {
		tripCampaignCategories.add(tripCampaignCategory);
	}
	
	public int size() {
		return tripCampaignCategories.size();
	}

	private LinkedList<TripCampaignCategory> tripCampaignCategories;

}

/*
 * Builds a list of TripCategory entries from a JSON object whose keys are numeric ids and whose
 * values are objects holding the category names.
 */
package com.valdefen.valdefen.objects;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class TripCategoryList {
	
	public TripCategoryList() {
		tripCategories = new LinkedList<TripCategory>();
	}

	public TripCategoryList(JSONObject jsonObject) {
		try {
			Iterator<String> iter = jsonObject.keys();
			// An empty object leaves the list null, so the other methods then throw
			// NullPointerException. A key that is not a number, or a value that is not an object,
			// throws an unchecked exception that is not caught.
			if (iter.hasNext())
				tripCategories = new LinkedList<TripCategory>();
			while (iter.hasNext()) {
				String id = iter.next();
				tripCategories.add(new TripCategory(Integer.valueOf(id), (JSONObject)jsonObject.get(id)));
			}
		} catch (JSONException e) {}
	}
	
	public LinkedList<TripCategory> getTripCategories() {
		return tripCategories;
	}
	
	public TripCategory getTripCategory(int index) {
		return tripCategories.get(index);
	}
	
	public void addTripCategory(TripCategory tripCategory) {
		tripCategories.add(tripCategory);
	}
	
	public int size() {
		return tripCategories.size();
	}

	private LinkedList<TripCategory> tripCategories;

}

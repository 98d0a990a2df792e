/*
 * Collects trip previews page by page: append adds each parsed page, and foundCount holds the
 * total number of matches, set by the caller.
 */
package com.valdefen.valdefen.objects;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class TripPreviewList {
	
	public TripPreviewList() {
		tripPreviews = new LinkedList<TripPreview>();
	}

	public TripPreviewList(JSONArray jsonArray) {
		// A null array leaves the list null. An element that is not an object stops the loop, and
		// the previews read before it are kept.
		if (jsonArray != null) {
			try {
				tripPreviews = new LinkedList<TripPreview>();
				for (int i = 0; i < jsonArray.length(); ++i)
					tripPreviews.add(new TripPreview(jsonArray.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
	}
	
	public LinkedList<TripPreview> getTripPreviewList() {
		return tripPreviews;
	}
	
	public TripPreview getTripPreview(int index) {
		return tripPreviews.get(index);
	}
	
	public void setTripPreview(int index, TripPreview tripPreview) {
		tripPreviews.set(index, tripPreview);
	}
	
	public void addTripPreview(TripPreview tripPreview) {
		tripPreviews.add(tripPreview);
	}
	
	public void append(TripPreviewList tripPreviewList) {
		tripPreviews.addAll(tripPreviewList.getTripPreviewList());
	}
	
	public void clear() {
		tripPreviews.clear();
	}
	
	public int size() {
		return tripPreviews.size();
	}
	
	public void setFoundCount(int foundCount) {
		this.foundCount = foundCount;
	}
	
	public int getFoundCount() {
		return this.foundCount;
	}
	
	/**
	 * True while the number loaded differs from foundCount. foundCount starts at 0, so an empty
	 * list reports false, and a filled list reports true until setFoundCount is called.
	 */
	public boolean isMore() {
		return (this.foundCount != tripPreviews.size());
	}
	
	private LinkedList<TripPreview> tripPreviews;
	private int foundCount;
	
}

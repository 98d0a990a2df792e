/*
 * Holds the pictures of one trip, either added one at a time or parsed from a JSON array with the
 * trip id given to each picture.
 */
package com.valdefen.valdefen.objects;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class TripPictureList {
	
	public TripPictureList() {
		pictures = new LinkedList<TripPicture>();
	}
	
	public TripPictureList(int tripId, JSONArray jsonArray) {
		try {
			// A null array leaves the list null. An element that is not an object stops the loop,
			// and the pictures read before it are kept.
			if (jsonArray != null) {
				pictures = new LinkedList<TripPicture>();
				for (int i = 0; i < jsonArray.length(); ++i)
					pictures.add(new TripPicture(tripId, jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {}
	}

	public void addPicture(TripPicture picture) {
		pictures.add(picture);
	}
	
	/**
	 * Removes the first picture that equals the argument, and does nothing if none does.
	 */
	public void removePicture(TripPicture picture) {
		pictures.remove(picture);
	}
	
	public LinkedList<TripPicture> getPictures() {
		return pictures;
	}
	
	public void setPictures(LinkedList<TripPicture> pictures) {
		this.pictures = pictures;
	}
	
	private LinkedList<TripPicture> pictures;

}

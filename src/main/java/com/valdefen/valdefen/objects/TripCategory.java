package com.valdefen.valdefen.objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TripCategory {
	
	public TripCategory() {
		languageCodeToName = new HashMap<String,String>();
	}

	/**
	 * Each key is a language code whose value is the category name in that language. A
	 * failing read stops the loop and keeps the names read so far.
	 */
	public TripCategory(int id, JSONObject jsonObject) {
		this.id = id;
		languageCodeToName = new HashMap<String,String>();
		try {
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String languageCode = iter.next();
				languageCodeToName.put(languageCode, jsonObject.getString(languageCode));
			}
		} catch (JSONException e) {}
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void addName(String languageCode, String name) {
		languageCodeToName.put(languageCode, name);
	}
	
	/**
	 * A live view backed by the map.
	 */
	public Set<String> getLanguageCodes() {
		return languageCodeToName.keySet();
	}
	
	public String getName(String languageCode) {
		return languageCodeToName.get(languageCode);
	}
	
	private int id;
	private HashMap<String,String> languageCodeToName;

}

/*
 * Wraps a linked list of Profile objects. The list is built empty, parsed from a JSON array, or
 * converted from a FriendList with one Profile per friend in the same order.
 */
package com.valdefen.valdefen.objects;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileList {

	// ---------------------------------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------------------------------
	private LinkedList<Profile> profiles;
	
	// ---------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------
	public ProfileList() {
		profiles = new LinkedList<Profile>();
	}
	
	public ProfileList(JSONArray jsonProfiles) {
		setProfiles(jsonProfiles);
	}
	
	public ProfileList(FriendList friendList) {
		profiles = new LinkedList<Profile>();
		// The Profile(Friend) constructor turns each friend's FriendStatus into a ProfileStatus.
		for(Friend friend : friendList.getFriendList())
			profiles.add(new Profile(friend));
	}
	
	// ---------------------------------------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------------------------------------
	public void setProfiles(JSONArray jsonProfiles) {
		// A null array keeps the current list; a non-null one replaces it, skipping any element
		// that is not an object.
		if(jsonProfiles != null) {
			profiles = new LinkedList<Profile>();
			int count = jsonProfiles.length();
			for(int i = 0; i < count; i++) 
			{
				// Skipped elements leave no gap, so a profile's list position can be lower than
				// its array index; if element 1 is skipped, element 2 becomes position 1.
				try {
					JSONObject profileJSON = jsonProfiles.getJSONObject(i);
					Profile profile = new Profile(profileJSON);
					profiles.add(profile);
				} catch(JSONException e) {
				}
			}
		}
	}
	
	public LinkedList<Profile> getProfileList() { return profiles; }
	
	public Profile getProfile(int pos) { return profiles.get(pos); }
	
	public void addProfile(Profile profile) { profiles.add(profile); }
	
	/**
	 * Empties the current list in place, so a caller holding the list from getProfileList sees it
	 * emptied too.
	 */
	public void clear() { profiles.clear(); }
	
	public int size() { return profiles.size(); }
}

/*
 * Holds one friend entry: id, name, friendship status, avatar flag, birth year and city. It is
 * built empty as a pending request, copied from a Profile with a given status, or parsed from
 * JSON. In JSON the numeric status names a server operation, which is folded into one of three
 * FriendStatus values.
 */
package com.valdefen.valdefen.objects;

import com.valdefen.valdefen.enums.FriendStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {

	// ---------------------------------------------------------------------------------------------
	// Declarations
	// ---------------------------------------------------------------------------------------------
	private enum Operation {
		ADD_FRIEND_REQUEST,
		MODIFY_FRIEND_REQUEST,
		DELETE_FRIEND_REQUEST,
		ADD_FRIEND,
		MODIFY_FRIEND,
		DELETE_FRIEND
	}
	
	// ---------------------------------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------------------------------
	private int id;
	private String name;
	private FriendStatus status;
	private boolean hasAvatar;
	private String birthYear;
	private String city;

	// ---------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------
	public Friend() {
		id = -1;
		name = null;
		status = FriendStatus.REQUESTING;
		hasAvatar = false;
		birthYear = null;
		city = null;
	}

	public Friend(Profile profile, FriendStatus status) {
		id = profile.getId();
		name = profile.getName();
		this.status = status;
		hasAvatar = profile.hasAvatar();
		birthYear = profile.getBirthYear();
		city = profile.getCity();
	}
	
	public Friend(JSONObject friendJSON) {
		
		// init object
		try {
			// A missing or mistyped key stops parsing at that key; fields read before it keep
			// their values and the rest stay at their Java defaults.
			id = friendJSON.getInt("id");
			name = friendJSON.getString("name");
			// For example, a status of 4 selects MODIFY_FRIEND and becomes FRIENDSHIP, while 2
			// selects DELETE_FRIEND_REQUEST and becomes DELETED.
			Operation operation = Operation.values()[friendJSON.getInt("status")];
			switch(operation) {
			case ADD_FRIEND_REQUEST:
			case MODIFY_FRIEND_REQUEST:
				status = FriendStatus.REQUESTING;
				break;
			case ADD_FRIEND:
			case MODIFY_FRIEND:
				status = FriendStatus.FRIENDSHIP;
				 break;
			case DELETE_FRIEND:
			case DELETE_FRIEND_REQUEST:
				status = FriendStatus.DELETED;
				break;
			}
			hasAvatar = friendJSON.getBoolean("avatar");
			// A JSON null for birth year or city leaves the field null instead of storing the text
			// "null".
			if(!friendJSON.isNull("birth_year"))
				birthYear = friendJSON.getString("birth_year");
			if(!friendJSON.isNull("city"))
				city = friendJSON.getString("city");
		} catch(JSONException e) {
		}
		
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public FriendStatus getStatus() { return status; }
	public void setStatus(FriendStatus status) { this.status = status; }

	public boolean hasAvatar() { return hasAvatar; }
	public void setHasAvatar(boolean hasAvatar) { this.hasAvatar = hasAvatar; }

	public String getBirthYear() { return birthYear; }
	public void setBirthYear(String birthYear) { this.birthYear = birthYear; }

	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }

}

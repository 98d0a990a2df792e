/*
 * Holds a user's public profile: id, name, relation status, avatar flag, birth year and city. It
 * is built empty as a stranger, parsed from JSON, converted from a Friend, or read back from a
 * Parcel. The status is stored as a ProfileStatus and travels in JSON and parcels as its ordinal
 * number.
 */
package com.valdefen.valdefen.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.valdefen.valdefen.enums.ProfileStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements Parcelable {

	// ---------------------------------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------------------------------
	private int id;
	private String name;
	private ProfileStatus status;
	private boolean hasAvatar;
	private String birthYear;
	private String city;

	// ---------------------------------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------------------------------
	public Profile() {
		id = -1;
		name = null;
		status = ProfileStatus.STRANGER;
		hasAvatar = false;
		birthYear = null;
		city = null;
	}

	public Profile(JSONObject profileJSON) {
		try {
			id = profileJSON.getInt("id");
			name = profileJSON.getString("name");
			// The JSON status number indexes ProfileStatus.values(), so the numbers the server
			// sends must follow the enum's declaration order.
			status = ProfileStatus.values()[profileJSON.getInt("status")];
			hasAvatar = profileJSON.getBoolean("avatar");
			if(!profileJSON.isNull("birth_year"))
				birthYear = profileJSON.getString("birth_year");
			if(!profileJSON.isNull("city"))
				city = profileJSON.getString("city");
		} catch(JSONException e) {
		}
	}
	
	public Profile(Friend friend) {
		this.id = friend.getId();
		this.name = friend.getName();
		this.city = friend.getCity();
		// Friend and Profile use different status enums, and ProfileStatus.create maps one to the
		// other.
		this.status = ProfileStatus.create(friend.getStatus());
		this.birthYear = friend.getBirthYear();
		this.hasAvatar = friend.hasAvatar();
	}
	
	public int getId() { return id; }	
	public void setId(int id) { this.id = id; }
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public ProfileStatus getStatus() { return status; }
	public void setStatus(ProfileStatus status) { this.status = status; }

	public boolean hasAvatar() { return hasAvatar; }
	public void setHasAvatar(boolean hasAvatar) { this.hasAvatar = hasAvatar; }
	
	public String getBirthYear() { return birthYear; }
	public void setBirthYear(String birthYear) { this.birthYear = birthYear; }
	
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	
	// ---------------------------------------------------------------------------------------------
	// Interface Parcelable
	// ---------------------------------------------------------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are written in a fixed order that Profile(Parcel) reads back in the same order;
	 * changing one side without the other scrambles every field after the change.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		// Null strings are written as empty text, so after a round trip a missing name, birth year
		// or city comes back as "" rather than null.
		out.writeString(name != null? name: "");
		out.writeInt(status.ordinal());
		// The boolean is written as 1 or 0 and read back by comparing with 1.
		out.writeInt(hasAvatar? 1: 0);
		out.writeString(birthYear != null? birthYear: "");
		out.writeString(city != null? city: "");
	}
	
	/**
	 * Android uses CREATOR to rebuild Profile objects from a Parcel, for example when one is
	 * passed in an Intent or Bundle.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {
		@Override
		public Object[] newArray(int size) {
			return new Profile[size];
		}
		
		@Override
		public Object createFromParcel(Parcel in) {
			return new Profile(in);
		}
	};
	
	public Profile(Parcel in) {
		id = in.readInt();
		name = in.readString();
		status = ProfileStatus.values()[in.readInt()];
		hasAvatar = in.readInt() == 1;
		birthYear = in.readString();
		city = in.readString();
	}

}

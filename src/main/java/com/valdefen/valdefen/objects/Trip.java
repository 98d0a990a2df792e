/*
 * Describes one recorded trip, mainly its name, start date, duration in seconds, distance in
 * metres and max speed, along with its sync state and sharing options. A trip comes from one of
 * three places: the no-argument constructor for a new local trip, the JSON constructor for a trip
 * read from the server, or recoverTrip, which rebuilds totals from stored location points through
 * the private date constructor. getJSON writes the fields back out using the same key names, km
 * scaling and share ordinal that the JSON constructor reads.
 */
package com.valdefen.valdefen.objects;

import android.location.Location;

import com.valdefen.valdefen.enums.TripShareType;
import com.valdefen.valdefen.enums.TripStatus;
import com.valdefen.valdefen.globals.Globals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Trip {
	
	/**
	 * Works through the points returned by getSortedLocations in pairs of neighbours. An empty
	 * list fails at get(0). A single point gives zero duration and distance. Example: points at 0,
	 * 2 and 12 minutes give gaps of 120000 and 600000 ms; the second is capped to 300000, so the
	 * duration is 420 s.
	 */
	public static Trip recoverTrip(LocationItemList locations) throws Exception {
		List<LocationItem> sortedLocations = locations.getSortedLocations();
		int maxSpeed = sortedLocations.get(0).getSpeed();
		int duration = 0;
		double distance = 0;
		LocationItem start;
		LocationItem end;
		for (int i = 1; i < sortedLocations.size(); ++i) {
			if (sortedLocations.get(i).getSpeed() > maxSpeed)
				maxSpeed = sortedLocations.get(i).getSpeed();
			start = sortedLocations.get(i - 1);
			end = sortedLocations.get(i);
			// A date that does not parse throws here and ends the recovery.
			long timeDiff = getTimeDifference(start, end);
			// gaps between two points count for at most five minutes
			duration += (timeDiff < 300000 ? timeDiff : 300000);
			// Summed in double and truncated to whole metres only once, so segments shorter than
			// 1 m still add up.
			distance += getDistance(start, end);
		}
		// The trip is named and dated after the first point, and the totals are set afterwards.
		Trip trip = new Trip(Globals.dateFormatter.parse(sortedLocations.get(0).getDate()));
		// The sum is kept in milliseconds, so it is divided down to whole seconds here.
		trip.setDuration(duration / 1000);
		trip.setDistance((int) distance);
		trip.setMaxSpeed(maxSpeed);
		return trip;
	}
	
	/**
	 * Throws NumberFormatException when a coordinate string is not a number.
	 */
	private static float getDistance(LocationItem start, LocationItem end) throws Exception {
		// distanceBetween can also write bearings into slots 1 and 2, so the array is given room
		// for them; only slot 0, the distance in metres, is used.
		float[] results = new float[3];
	    Location.distanceBetween(Double.parseDouble(start.getLat()), Double.parseDouble(start.getLon()), 
	                                Double.parseDouble(end.getLat()), Double.parseDouble(end.getLon()), results);
	    return results[0];
	}
	
	private static long getTimeDifference(LocationItem start, LocationItem end) throws Exception {
		Date startDate = Globals.dateFormatter.parse(start.getDate());
		Date endDate = Globals.dateFormatter.parse(end.getDate());
		return endDate.getTime() - startDate.getTime();
	}
	
	/**
	 * Used only by recoverTrip. The caller sets duration, distance and max speed. The timeStamp is
	 * the time of recovery, not the trip date.
	 */
	private Trip(Date date) {
		this.name = "Recovered_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
		this.startDate =  Globals.dateFormatter.format(date);
		this.isShared = false;
		this.isSynchronized = false;
		this.status = TripStatus.ADDED;
		this.shareType = TripShareType.PUBLIC;
		this.token = null;
		this.timeStamp = Globals.dateFormatter.format(new Date());
		this.bikeId = null;
		this.serverPhotoCount = 0;
		this.description = null;
	}

	public Trip() {
		Date date = new Date();
		// The name is the creation time, down to the second.
		this.name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
		this.startDate =  Globals.dateFormatter.format(date);
		this.duration = 0;
		this.distance = 0;
		this.isShared = false;
		this.maxSpeed = 0;
		this.isSynchronized = false;
		this.status = TripStatus.ADDED;
		this.shareType = TripShareType.PUBLIC;
		this.token = null;
		this.timeStamp = Globals.dateFormatter.format(date);
		this.bikeId = null;
		this.serverPhotoCount = 0;
		this.hasPhoto = false;
		this.description = null;
		this.categoryId = null;
		this.campaignCategoryId = null;
	}
	
	/**
	 * The server sends distance in kilometres, which is scaled to whole metres here, e.g. 12.3456
	 * becomes 12345. If a required key is missing, the JSONException is swallowed, and the fields
	 * not yet read, including status and isSynchronized at the end, keep their defaults. A share
	 * value outside the enum's range throws ArrayIndexOutOfBoundsException, which is not caught.
	 */
	public Trip(JSONObject jsonObject) {
		try {
			this.name = jsonObject.getString("name");
			this.startDate = jsonObject.getString("date");
			this.duration = jsonObject.getInt("duration");
			this.distance = (int) (jsonObject.getDouble("distance") * 1000);
			this.maxSpeed = jsonObject.getInt("max_speed");
			this.token = jsonObject.getString("trip_token");
			// share is the enum ordinal, the same value getJSON writes.
			this.shareType = TripShareType.values()[jsonObject.getInt("share")];
			this.timeStamp = jsonObject.getString("lastupdate");
			if (!jsonObject.isNull("bike_id"))
				this.bikeId = jsonObject.getInt("bike_id");
			if (!jsonObject.isNull("photo"))
				this.serverPhotoCount = jsonObject.getInt("photo");
			else
				this.serverPhotoCount = 0;
			if (!jsonObject.isNull("description"))
				this.description = jsonObject.getString("description");
			// Shared only when the key is present and its value is exactly 1.
			this.isShared = (!jsonObject.isNull("facebook_shared") && jsonObject.getInt("facebook_shared") == 1);
			this.status = TripStatus.EDITED;
			this.isSynchronized = true;
		} catch (JSONException e) {}
	}
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the part before the first space. A date without a space is returned whole by both
	 * this method and getStartTime.
	 */
	public String getStartDay() {
		return startDate.split(" ")[0];
	}
	
	public String getStartTime() {
		String[] date = startDate.split(" ");
		return (date.length > 1 ? date[1] : date[0]);
	}
	
	public String getStartDate() {
		return this.startDate;
	}
	
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public int getDistance() {
		return this.distance;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public boolean isShared() {
		return this.isShared;
	}
	
	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}
	
	public int getMaxSpeed() {
		return this.maxSpeed;
	}
	
	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	
	public boolean isSynchronized() {
		return this.isSynchronized;
	}
	
	public void setSynchronized(boolean isSynchronized) {
		this.isSynchronized = isSynchronized;
	}
	
	public TripStatus getStatus() {
		return this.status;
	}
	
	public void setStatus(TripStatus status) {
		this.status = status;
	}
	
	public TripShareType getShareType() {
		return this.shareType;
	}
	
	public void setShareType(TripShareType shareType) {
		this.shareType = shareType;
	}
	
	public String getToken() {
		return this.token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getTimeStamp() {
		return this.timeStamp;
	}
	
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public Integer getBikeId() {
		return this.bikeId;
	}
	
	public void setBikeId(Integer bikeId) {
		this.bikeId = bikeId;
	}
	
	public boolean hasPhotos() {
		return this.hasPhoto;
	}
	
	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}
	
	public Integer getServerPhotoCount() {
		return this.serverPhotoCount;
	}
	
	public void setServerPhotoCount(Integer serverPhotoCount) {
		this.serverPhotoCount = serverPhotoCount;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Integer getCategoryId() {
		return this.categoryId;
	}
	
	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}
	
	public Integer getCampaignCategoryId() {
		return this.campaignCategoryId;
	}
	
	public void setCampaignCategoryId(Integer campaignCategoryId) {
		this.campaignCategoryId = campaignCategoryId;
	}
	
	/**
	 * Writes distance as kilometres to match what the JSON constructor reads. Optional keys are
	 * left out rather than sent as null.
	 */
	public JSONObject getJSON() {
		JSONObject trip = new JSONObject();
		
		try {
			trip.put("name", name);
			trip.put("date", startDate);
			trip.put("distance", distance / 1000.0f);
			trip.put("duration", duration);
			// Metres per second times 3.6 gives km/h, truncated; e.g. 5000 m in 1200 s gives 15.
			// The division is done in float, so a zero duration gives no exception: it yields
			// Integer.MAX_VALUE when the distance is positive, and 0 when the distance is also 0.
			int avgSpeed = (int) (3.6 * ((float) distance / (float) duration));
			trip.put("avg_speed", avgSpeed);
			trip.put("max_speed", maxSpeed);
			trip.put("share", shareType.ordinal());
			if (this.bikeId != null)
				trip.put("bike_id", this.bikeId);
			// Only a true value is written, and the JSON constructor treats the missing key as
			// false.
			if (isShared)
				trip.put("facebook_shared", 1);
			if (description != null)
				trip.put("description", this.description);
			if (this.categoryId != null)
				trip.put("category", this.categoryId);
			if (this.campaignCategoryId != null)
				trip.put("campaign_category", this.campaignCategoryId);
		} catch (JSONException e) {}
		
		return trip;
	}
	
	/**
	 * Stays 0 until setId is called; none of the constructors set it.
	 */
	private int id;
	private String name;
	private String startDate;
	private int duration;
	private int distance;
	private boolean isShared;
	private int maxSpeed;
	private boolean isSynchronized;
	private TripStatus status;
	private TripShareType shareType;
	private String token;
	private String timeStamp;
	private Integer bikeId;
	/**
	 * The photo count reported by the server. It is separate from hasPhoto, which only setHasPhoto
	 * changes.
	 */
	private Integer serverPhotoCount;
	private boolean hasPhoto;
	private String description;
	private Integer categoryId;
	private Integer campaignCategoryId;
	
}

/*
 * Holds one partner company. Built from a server object, it is marked synchronized and its string
 * fields are never null. distanceTo is never parsed or stored: it stays 0 until setDistanceTo is
 * called, which has to happen before sorting for distance to matter. compareTo orders companies by
 * preferred flag, then by known distance, then by order number.
 */
package com.valdefen.valdefen.objects.company;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A partner company shown in the companies tab, within one category.
 */
public class Company implements Comparable<Company>
{
    private int id;
    private String name;
    private String description;
    private String address;
    private String url;
    private String email;
    private float lat;
    private float lon;
    private boolean isPreferred;
    private int orderNumber;
    private String timeStamp;
    private float rating;
    private int userRating;
    private boolean isSynchronized;
    private int categoryId;
    /**
     * Kilometres from the last location, not stored. 0 means unknown.
     */
    private float distanceTo;

    public Company()
    {
        // Ids start at -1 and numbers at 0. For compareTo, a 0 distanceTo means unknown and a 0
        // orderNumber ranks as a low order.
        this.id = -1;
        this.name = null;
        this.description = null;
        this.address = null;
        this.url = null;
        this.email = null;
        this.lat = 0;
        this.lon = 0;
        this.isPreferred = false;
        this.orderNumber = 0;
        this.timeStamp = null;
        this.rating = 0;
        this.userRating = 0;
        this.isSynchronized = false;
        this.categoryId = -1;
        this.distanceTo = 0;
    }

    /**
     * Builds a synchronized company from a server object. Every column is NOT NULL, so missing
     * strings become "". Tombstones ("deleted") are not passed here.
     */
    public Company(JSONObject jsonObject)
    {
        this();
        // Strings are set to "" before parsing. So even when a required key fails and the rest is
        // skipped, no string field is left null.
        this.name = "";
        this.description = "";
        this.address = "";
        this.url = "";
        this.email = "";
        this.timeStamp = "";
        // Set before the try, so a company built from JSON counts as synchronized whether or not
        // parsing succeeds.
        this.isSynchronized = true;
        try
        {
            // id, category_id, name, lat and lon are required, and a JSONException from any of
            // them ends parsing. For example, a missing lat leaves lat, lon, preferred, order,
            // rating and userRating at 0 or false, while the optional strings already read keep
            // their values.
            this.id = jsonObject.getInt("id");
            this.categoryId = jsonObject.getInt("category_id");
            this.name = jsonObject.getString("name");
            this.description = getOptionalString(jsonObject, "description");
            this.address = getOptionalString(jsonObject, "address");
            this.url = getOptionalString(jsonObject, "url");
            this.email = getOptionalString(jsonObject, "email");
            this.timeStamp = getOptionalString(jsonObject, "timestamp");
            this.lat = (float) jsonObject.getDouble("lat");
            this.lon = (float) jsonObject.getDouble("lon");
            // A missing or null preferred counts as false; getBoolean is only reached when a value
            // is present.
            this.isPreferred = !jsonObject.isNull("preferred") && jsonObject.getBoolean("preferred");
            // Missing order, rating and user_rating fall back to 0; for userRating, 0 also means
            // not rated.
            this.orderNumber = jsonObject.isNull("order") ? 0 : jsonObject.getInt("order");
            this.rating = jsonObject.isNull("rating") ? 0 : (float) jsonObject.getDouble("rating");
            this.userRating = jsonObject.isNull("user_rating") ? 0 : jsonObject.getInt("user_rating");
        }
        catch (JSONException je)
        {

        }
    }

    /**
     * Treats an absent key and a JSON null alike and returns "", so every string column gets a
     * value.
     */
    private static String getOptionalString(JSONObject jsonObject, String key) throws JSONException
    {
        return jsonObject.isNull(key) ? "" : jsonObject.getString(key);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public boolean isPreferred() {
        return isPreferred;
    }

    public void setPreferred(boolean isPreferred) {
        this.isPreferred = isPreferred;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Average rating of all users.
     */
    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    /**
     * This user's own rating, 0 when not rated.
     */
    public int getUserRating() {
        return userRating;
    }

    public void setUserRating(int userRating) {
        this.userRating = userRating;
    }

    /**
     * False while a user rating is waiting for upload.
     */
    public boolean isSynchronized() {
        return isSynchronized;
    }

    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Kilometres, set from outside; this class never computes it.
     */
    public float getDistanceTo() {
        return distanceTo;
    }

    public void setDistanceTo(float distanceTo) {
        this.distanceTo = distanceTo;
    }

    /**
     * Preferred companies first, then by known distance, nearest first, with unknown (0)
     * distances after them, then by order number.
     */
    @Override
    public int compareTo(Company company)
    {
        // The preferred flag outranks everything. A preferred company 50 km away sorts before a
        // non-preferred one 1 km away.
        if(this.isPreferred != company.isPreferred)
            return this.isPreferred ? -1 : 1;

        // Only a positive distance counts as known; 0 or a negative value counts as unknown and
        // sorts after every known distance.
        boolean hasDistance = this.distanceTo > 0;
        if(hasDistance != company.distanceTo > 0)
            return hasDistance ? -1 : 1;
        // When both distances are known and differ, the nearer comes first, so 2.5 km sorts before
        // 7 km. Equal known distances, or two unknown ones, fall through to the order number.
        if(hasDistance && this.distanceTo != company.distanceTo)
            return Float.compare(this.distanceTo, company.distanceTo);

        // The lower order number comes first. Equal numbers give 0, leaving their relative order
        // to the sort that is used.
        return Integer.compare(this.orderNumber, company.orderNumber);
    }
}

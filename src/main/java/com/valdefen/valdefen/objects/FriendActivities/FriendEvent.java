package com.valdefen.valdefen.objects.FriendActivities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event a friend takes part in, shown in the feed beside the friends' trips.
 */
public class FriendEvent implements FeedItem
{
    private int id;
    private String name;
    private int friendId;
    private String startDate;
    private int distance;
    private String eventDescription;
    private String image;
    private String from;
    private String to;
    private String url;

    public FriendEvent()
    {
        this.id = -1;
        this.name = null;
        this.friendId = -1;
        this.startDate = null;
        this.distance = 0;
        this.eventDescription = null;
        this.image = null;
        this.from = null;
        this.to = null;
        this.url = null;
    }

    /**
     * Builds an event from a server object; tombstones ("deleted") are not passed here. name,
     * user_id and date are required. Missing description, from, to and url become "", because
     * insertFriendEventList binds them with bindString. A missing or empty image stays null,
     * because Picasso rejects an empty path.
     */
    public FriendEvent(JSONObject jsonObject)
    {
        this();
        try
        {
            this.id = jsonObject.getInt("id");
            this.name = jsonObject.getString("name");
            this.friendId = jsonObject.getInt("user_id");
            this.startDate = jsonObject.getString("date");
            this.distance = jsonObject.isNull("distance") ? 0 : jsonObject.getInt("distance");
            this.eventDescription = getOptionalString(jsonObject, "description");
            this.from = getOptionalString(jsonObject, "from");
            this.to = getOptionalString(jsonObject, "to");
            this.url = getOptionalString(jsonObject, "url");
            if(!jsonObject.isNull("image") && jsonObject.getString("image").length() > 0)
                this.image = jsonObject.getString("image");
        }
        catch (JSONException je)
        {

        }
    }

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

    public int getFriendId() {
        return friendId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * "from - to", leaving out an empty part and the dash with it; "" when both are empty.
     */
    public String getFromToLabelText()
    {
        boolean hasFrom = from != null && from.length() > 0;
        boolean hasTo = to != null && to.length() > 0;
        if(hasFrom && hasTo)
            return from + " - " + to;
        return hasFrom ? from : (hasTo ? to : "");
    }

    @Override
    public FeedItemType getFeedItemType(){return FeedItemType.EVENT;}

    /**
     * Same order as FriendTrip: startDate descending, compared as text.
     */
    @Override
    public int compareTo(FeedItem feedItem)
    {
        return feedItem.getStartDate().compareTo(this.startDate);
    }
}

/*
 * Models a friend's trip as a feed entry, built from defaults or from a server JSON object. A JSON
 * object with a non-null "deleted" value yields only an id and DELETED status; otherwise every
 * field is read and status becomes ADDED. compareTo puts the argument's start date first, so
 * sorting places larger date strings first.
 */
package com.valdefen.valdefen.objects.FriendActivities;

import com.valdefen.valdefen.enums.TripShareType;
import com.valdefen.valdefen.enums.TripStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendTrip implements FeedItem
{
    private int id;
    private String name;
    private int friendId;
    private TripShareType shareType;
    private String startDate;
    private int duration;
    private int distance;
    private int averageSpeed;
    private int maxSpeed;
    private String bike;
    private TripStatus status;
    private boolean liked;

    /**
     * Defaults use -1 as the unset id and friend id, with PRIVATE sharing and ADDED status.
     */
    public FriendTrip()
    {
        this.id = -1;
        this.name = null;
        this.friendId = -1;
        this.shareType = TripShareType.PRIVATE;
        this.startDate = null;
        this.duration = 0;
        this.distance = 0;
        this.averageSpeed = 0;
        this.maxSpeed = 0;
        this.bike = null;
        this.status = TripStatus.ADDED;
        this.liked = false;
    }

    /**
     * Fields start at Java defaults here, not the -1 and PRIVATE values above. A missing or
     * mistyped key stops reading, so later fields keep 0, null or false, and status may stay null.
     */
    public FriendTrip(JSONObject jsonObject)
    {
        try
        {
            this.id = jsonObject.getInt("id");

            // isNull is true for an absent key or a JSON null, so any other value, even false,
            // marks the trip deleted.
            if(!jsonObject.isNull("deleted"))
            {
                this.status = TripStatus.DELETED;
            }
            else
            {
                this.name = jsonObject.getString("name");
                this.friendId = jsonObject.getInt("user_id");
                // The integer is an enum ordinal, so 0 picks the first TripShareType. An
                // out-of-range value throws ArrayIndexOutOfBoundsException, which the
                // JSONException catch does not handle.
                this.shareType = TripShareType.values()[jsonObject.getInt("share")];
                this.startDate = jsonObject.getString("date");
                this.duration = jsonObject.getInt("duration");
                // The value is scaled by 1000 and truncated: 2.5 becomes 2500, and 0.0019 becomes
                // 1.
                this.distance = (int) (jsonObject.getDouble("distance") * 1000);
                this.averageSpeed = jsonObject.getInt("avg_speed");
                this.maxSpeed = jsonObject.getInt("max_speed");
                this.liked = jsonObject.getBoolean("liked");

                // Bike is optional; an absent key or a JSON null leaves it null.
                if(!jsonObject.isNull("bike"))
                    this.bike = jsonObject.getString("bike");

                this.status = TripStatus.ADDED;
            }
        }
        catch (JSONException je)
        {

        }
    }

    public int getFriendId() {
        return friendId;
    }

    public void setFriendId(int friendId) {
        this.friendId = friendId;
    }

    public TripShareType getShareType() {
        return shareType;
    }

    public void setShareType(TripShareType shareType) {
        this.shareType = shareType;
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

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(int averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public String getBike() {
        return bike;
    }

    public void setBike(String bike) {
        this.bike = bike;
    }

    public TripStatus getStatus() {
        return status;
    }

    public void setStatus(TripStatus status) {
        this.status = status;
    }


    public void setLiked(boolean liked){this.liked = liked;}

    public boolean isLiked(){return liked;}

    @Override
    public FeedItemType getFeedItemType(){return FeedItemType.TRIP;}

    /**
     * Compares the other item's date to this one's. With "A" here and "B" there,
     * "B".compareTo("A") is positive, so this trip sorts after. A null start date on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(FeedItem feedItem)
    {
        return feedItem.getStartDate().compareTo(this.startDate);
    }
}

/*
 * Holds FriendTrip objects in a linked list, created empty or parsed from a JSON array. The getter
 * returns the live list, so edits made through it change this object.
 */
package com.valdefen.valdefen.objects.FriendActivities;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendTripList
{
    private LinkedList<FriendTrip> friendTrips;

    public FriendTripList()
    {
        friendTrips = new LinkedList<>();
    }

    /**
     * A null array leaves the list null. Each element gets its own try, so an element that throws
     * JSONException is dropped and later elements still load.
     */
    public FriendTripList(JSONArray jsonArray)
    {
        if(jsonArray != null)
        {
            friendTrips = new LinkedList<>();
            for(int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    friendTrips.add(new FriendTrip(jsonArray.getJSONObject(i)));
                }catch (JSONException je)
                {

                }
            }
        }
    }

    public LinkedList<FriendTrip> getFriendTripList(){return friendTrips;}

    public FriendTrip getFriendTrip(int index){return friendTrips.get(index);}

    public void setFriendTrip(int index, FriendTrip friendTrip){friendTrips.set(index, friendTrip);}

    public void addFriendTrip(FriendTrip friendTrip){friendTrips.add(friendTrip);}

    public int size(){return friendTrips.size();}
}

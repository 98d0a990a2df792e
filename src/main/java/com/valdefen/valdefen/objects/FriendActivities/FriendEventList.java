/*
 * Holds FriendEvent objects in a linked list, created empty or parsed from a JSON array. The
 * getter returns the live list, so edits made through it change this object.
 */
package com.valdefen.valdefen.objects.FriendActivities;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendEventList
{
    private LinkedList<FriendEvent> friendEvents;

    public FriendEventList()
    {
        friendEvents = new LinkedList<>();
    }

    /**
     * A null array leaves the list null. Each element is parsed in its own try, so an element that
     * throws JSONException is dropped and later elements still load.
     */
    public FriendEventList(JSONArray jsonArray)
    {
        if(jsonArray != null)
        {
            friendEvents = new LinkedList<>();
            for(int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    friendEvents.add(new FriendEvent(jsonArray.getJSONObject(i)));
                }catch (JSONException je)
                {

                }
            }
        }
    }

    public LinkedList<FriendEvent> getFriendEvents(){return friendEvents;}

    public FriendEvent getFriendEvent(int index){return friendEvents.get(index);}

    public void setFriendEvent(int index, FriendEvent event){friendEvents.set(index, event);}

    public void addFriendEvent(FriendEvent event){friendEvents.add(event);}

    public int size(){return friendEvents.size();}
}

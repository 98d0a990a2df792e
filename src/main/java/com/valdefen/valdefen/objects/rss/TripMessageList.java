/*
 * Mutable linked list of TripMessage objects. The only constructor starts it empty, so the list is
 * never null, and the getter hands out the live list.
 */
package com.valdefen.valdefen.objects.rss;

import java.util.LinkedList;

public class TripMessageList {
    private LinkedList<TripMessage> messages;

    public TripMessageList(){messages = new LinkedList<>();}

    public LinkedList<TripMessage> getMessageList(){return messages;}

    public TripMessage getMessage(int index){return messages.get(index);}

    public void setMessage(int index, TripMessage feedMessage){messages.set(index, feedMessage);}

    public void addMessage(TripMessage feedMessage){messages.add(feedMessage);}

    public int size(){return messages.size();}
}

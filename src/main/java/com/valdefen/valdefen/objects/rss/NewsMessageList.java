/*
 * Mutable linked list of NewsMessage objects. The only constructor makes it empty, so the list is
 * never null, and the getter hands out the live list.
 */
package com.valdefen.valdefen.objects.rss;

import java.util.LinkedList;

public class NewsMessageList {
    private LinkedList<NewsMessage> messages;

    public NewsMessageList(){messages = new LinkedList<>();}

    public LinkedList<NewsMessage> getMessageList(){return messages;}

    public NewsMessage getMessage(int index){return messages.get(index);}

    public void setMessage(int index, NewsMessage feedMessage){messages.set(index, feedMessage);}

    public void addMessage(NewsMessage feedMessage){messages.add(feedMessage);}

    public int size(){return messages.size();}
}

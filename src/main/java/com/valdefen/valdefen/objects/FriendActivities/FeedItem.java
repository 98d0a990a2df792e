/*
 * Common shape of feed entries: an id, a start date string, a type tag and an ordering.
 */
package com.valdefen.valdefen.objects.FriendActivities;

public interface FeedItem extends Comparable<FeedItem>
{
    int getId();
    String getStartDate();
    FeedItemType getFeedItemType();
}

/*
 * Type tag a feed entry reports, so callers can tell events from trips.
 */
package com.valdefen.valdefen.objects.FriendActivities;

public enum FeedItemType {EVENT, TRIP}

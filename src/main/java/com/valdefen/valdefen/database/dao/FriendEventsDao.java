/*
 * Contract for friend-event storage: a batch insert from a FriendEventList, deletes by id list, by
 * friend, of all rows, before a date or beyond a kept count, a count after a date, and single and
 * list reads.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.FriendActivities.FriendEvent;
import com.valdefen.valdefen.objects.FriendActivities.FriendEventList;

import java.util.List;

public interface FriendEventsDao {
    void insertFriendEventList(final FriendEventList friendEventList);

    void deleteFriendEventsByIds(final List<Integer> friendEventIds);

    int deleteFriendEventsByFriend(final int friendId);

    int deleteFriendEvents();

    int deleteFriendEventsBeforeDate(final String date);

    void deleteOldFriendEvents(final int countToKeep);

    int getFriendEventCountAfterDate(final String date);

    FriendEvent getFriendEvent(final int friendEventId);

    FriendEventList getFriendEventsOfExistingFriends();
}

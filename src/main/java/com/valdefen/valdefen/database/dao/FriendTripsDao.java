/*
 * Contract for friend-trip storage, with the same operations as the friend-event one: batch
 * insert, deletes by ids, by friend, of all rows, by date or by kept count, a count after a date
 * and reads. It adds setLiked to mark one trip.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.FriendActivities.FriendTrip;
import com.valdefen.valdefen.objects.FriendActivities.FriendTripList;

import java.util.List;

public interface FriendTripsDao {
    void insertFriendTripList(final FriendTripList friendTripList);

    void deleteFriendTripsByIds(final List<Integer> friendTripIds);

    int deleteFriendTripsByFriend(final int friendId);

    int deleteFriendTrips();

    int deleteFriendTripsBeforeDate(final String date);

    void deleteOldFriendTrips(final int countToKeep);

    int getFriendTripCountAfterDate(final String date);

    FriendTrip getFriendTrip(final int friendTripId);

    FriendTripList getFriendTripsOfExistingFriends();

    int setLiked(int friendTripId);
}

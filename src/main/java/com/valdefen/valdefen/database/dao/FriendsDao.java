/*
 * Contract for friend records: an insert returning a long, updates and deletes returning counts,
 * an existence check by id, a bulk delete, and reads of one friend, all friends, friends by
 * FriendStatus or their count, and friends to show.
 */
package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.enums.FriendStatus;
import com.valdefen.valdefen.objects.Friend;
import com.valdefen.valdefen.objects.FriendList;

public interface FriendsDao {
    long insertFriend(final Friend friend);

    int updateFriend(final Friend friend);

    boolean isFriendExisting(final int friendId);

    int deleteFriend(final int friendId);

    int deleteFriends();

    int getFriendCountByStatus(final FriendStatus status);

    Friend getFriend(final int friendId);

    FriendList getFriends();

    FriendList getFriendsByStatus(final FriendStatus status);

    FriendList getFriendsToShow();
}

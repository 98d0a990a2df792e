/*
 * Holds friends in a LinkedList that callers fill one at a time through addFriend and read through
 * getFriendList, which returns the same list object, so changes made through it show in this
 * FriendList.
 */
package com.valdefen.valdefen.objects;

import java.util.LinkedList;

/**
 * List of friends, filled from the database.
 */
public class FriendList {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------
    private LinkedList<Friend> friends;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public FriendList() {
        // Starts empty, so getFriendList never returns null, even before any friend is added.
        friends = new LinkedList<Friend>();
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------------------------
    public LinkedList<Friend> getFriendList() { return friends; }

    /**
     * Appends at the end, so the list keeps the order of the calls; no check is made for
     * duplicates or null, so both are kept.
     */
    public void addFriend(Friend friend) { friends.add(friend); }
}

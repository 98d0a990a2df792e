package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.rss.TripMessageList;

/**
 * Stores and reads items to/from trip messages store.
 */
public interface TripMessagesDao {

	/**
	 * Deletes all {@link TripMessage}s from the current data store and then insert all
	 * rss messages of the given {@link TripMessageList}.
	 * 
	 * @param tripMessageList
	 *            The {@link TripMessageList} to update.
	 */
	void updateTripMessages(TripMessageList tripMessageList);

	/**
	 * Returns all stored {@link TripMessage}s in a {@link TripMessageList} or null if no
	 * data exists.
	 * 
	 * @return The stored {@link TripMessage}s in a {@link TripMessageList}, otherwise null.
	 */
	TripMessageList getTripMessages();

}

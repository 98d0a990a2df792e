package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.rss.NewsMessageList;

/**
 * Stores and reads items to/from news messages store.
 */
public interface NewsMessagesDao {

	/**
	 * Deletes all {@link NewsMessage}s from the current data store and then insert all
	 * news messages of the given {@link NewsMessageList}.
	 * 
	 * @param newsMessageList
	 *            The {@link NewsMessageList} to update.
	 */
	void updateNewsMessages(NewsMessageList newsMessageList);

	/**
	 * Returns all stored {@link NewsMessage}s in a {@link NewsMessageList} or null if no
	 * data exists.
	 * 
	 * @return The stored {@link NewsMessage}s in a {@link NewsMessageList}, otherwise null.
	 */
	NewsMessageList getNewsMessages();

}

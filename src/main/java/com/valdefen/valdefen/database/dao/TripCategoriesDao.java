package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.TripCategoryList;

/**
 * Stores and reads items to/from trip categories store.
 */
public interface TripCategoriesDao {

	/**
	 * Deletes all {@link TripCategory}s from the current data store and then insert all
	 * the category information of the given {@link TripCategoryList}.
	 * 
	 * @param tripCategoryList
	 *            The {@link TripCategoryList} to update.
	 */
	void updateTripCategoryList(TripCategoryList tripCategoryList);

	/**
	 * Returns all stored {@link TripCategory}s in a {@link TripCategoryList} or null if no
	 * data exists.
	 * 
	 * @return The stored {@link TripCategory}s in a {@link TripCategoryList}, otherwise null.
	 */
	TripCategoryList getTripCategories();

}

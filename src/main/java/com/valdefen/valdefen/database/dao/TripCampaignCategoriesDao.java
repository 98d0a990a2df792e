package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.TripCampaignCategoryList;

/**
 * Stores and reads items to/from trip campaign categories store.
 */
public interface TripCampaignCategoriesDao {

	/**
	 * Deletes all {@link TripCampaignCategory}s from the current data store and then insert all
	 * the category information of the given {@link TripCampaignCategoryList}.
	 * 
	 * @param tripCampaignCategoryList
	 *            The {@link TripCampaignCategoryList} to update.
	 */
	void updateTripCampaignCategoryList(TripCampaignCategoryList tripCampaignCategoryList);
	
	/**
	 * Returns all stored {@link TripCampaignCategory}s valid at the current date in a
	 * {@link TripCampaignCategoryList} or null if no data exists.
	 * 
	 * @return The stored {@link TripCampaignCategory}s in a {@link TripCampaignCategoryList}, 
	 * otherwise null.
	 */
	TripCampaignCategoryList getTripCampaignCategories();

}

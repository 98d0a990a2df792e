package com.valdefen.valdefen.database.dao;

import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.LocationItemList;

import java.util.List;

/**
 * Stores, reads and deletes items in location items store.
 */
public interface LocationItemsDao {

	/**
	 * Inserts the given {@link LocationItem} into the location items store.
	 * 
	 * @param locationItem
	 *            The {@link LocationItem} to insert.
	 * @return The row id of the inserted {@link LocationItem}.
	 */
	long insertLocationItem(LocationItem locationItem);

	/**
	 * Inserts the given {@link LocationItemList} into the location items store
	 * and assigns it to the trip.
	 * 
	 * @param locationItemList
	 *            The {@link LocationItemList} to insert.
	 * @param tripId
	 *            The local trip id of the trip to which the
	 *            {@link LocationItemList} should be assigned.
	 */
	void insertLocationItemList(int tripId, LocationItemList locationItemList);

	/**
	 * Deletes all {@link LocationItem}s from the store, that are related with
	 * the trip.
	 * 
	 * @param tripId
	 *            The local trip id of the trip, of which the
	 *            {@link LocationItemList} should be deleted.
	 * @return The number of rows affected.
	 */
	int deleteLocationItems(int tripId);

	/**
	 * Gets all {@link LocationItem}s related to the trip.
	 * 
	 * @param tripId
	 *            The local trip id of the trip, of which the
	 *            {@link LocationItemList} should be returned.
	 * @return A {@link LocationItemList} containing all {@link LocationItem}s.
	 */
	LocationItemList getLocationItems(int tripId);

	/**
	 * Gets all fks of the trips, those still have related {@link LocationItem}
	 * s but no corresponding triplist entry.
	 * 
	 * @return List ({@link List}) with all corresponding fks.
	 */
	List<Integer> getRecoverableTripFKs();

	/**
	 * Updates the fks of {@link LocationItem}s given with the oldFK to the
	 * newFK.
	 */
	void updateLocationItemsFK(int oldFK, int newFK);

}

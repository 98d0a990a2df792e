package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.LocationItemsSchema;
import com.valdefen.valdefen.objects.LocationItem;
import com.valdefen.valdefen.objects.LocationItemList;
import com.valdefen.valdefen.statics.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements interface {@link LocationItemsDao} to store, read and delete items
 * in location items store of database.
 */
public class LocationItemsDaoImpl extends DbContentProvider implements
		LocationItemsSchema, LocationItemsDao {

	public LocationItemsDaoImpl(SQLiteDatabase database, DatabaseManager databaseManager) {
		super(database, databaseManager);
	}

	/**
	 * Inserts the given {@link LocationItem} into the location items store.
	 * 
	 * @param locationItem
	 *            The {@link LocationItem} to insert.
	 * @return The row id of the inserted {@link LocationItem}.
	 */
	@Override
	public long insertLocationItem(LocationItem locationItem) {
		// Insert the geo data into the table.
		ContentValues values = new ContentValues();
		values.put("date", locationItem.getDate());
		values.put("lat", locationItem.getLat());
		values.put("lon", locationItem.getLon());
		values.put("accuracy", locationItem.getAccuracy());
		values.put("tripFK", locationItem.getTripId());
		values.put("speed", locationItem.getSpeed());
		values.put("alt", locationItem.getAltitude());
		// Unlike insertLocationItemList, the foreign key comes from the item's own trip id.
		// Failure throws instead of returning -1.
		long rowId = mDb.insertOrThrow("locationItems", "id", values);
		// Log operations successfully done.
		if (rowId > 0) {
			Logger.logInfo("Location item inserted: " + locationItem.getDate() + ", "
					+ locationItem.getLat() + ", " + locationItem.getLon() + ", "
					+ locationItem.getAccuracy() + ", " + locationItem.getTripId());
		}
		return rowId;
	}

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
	@Override
	public void insertLocationItemList(int tripId, LocationItemList locationItemList) {
		// Insert the geo data into the table with a precompiled statement
		// inside one transaction.
		String sql = createInsert("locationItems", new String[] { "date",
				"lat", "lon", "accuracy",
				"tripFK", "speed", "alt" });
		// The statement is compiled once and reused for every item. Its 1-based parameter
		// positions follow the column order given to createInsert: date, lat, lon, accuracy,
		// tripFK, speed, alt.
		SQLiteStatement st = mDb.compileStatement(sql);
		// One transaction makes the whole list land or none of it, and avoids a commit per row.
		mDb.beginTransaction();
		try {
			for (LocationItem item : locationItemList.getLocationItems()) {
				// Resets the previous item's values before the next item's values are bound.
				st.clearBindings();
				// bindString rejects null, so date, lat, lon and accuracy must be non-null for
				// every item.
				st.bindString(1, item.getDate());
				st.bindString(2, item.getLat());
				st.bindString(3, item.getLon());
				st.bindString(4, item.getAccuracy());
				// Every row gets the tripId argument; the trip id held by the item is ignored
				// here.
				st.bindLong(5, tripId);
				st.bindLong(6, item.getSpeed());
				st.bindLong(7, item.getAltitude());
				st.execute();
			}
			// If anything in the loop throws, this is skipped and endTransaction rolls back every
			// row of this call.
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
			st.close();
		}
	}

	/**
	 * Deletes all {@link LocationItem}s from the store, that are related with
	 * the trip.
	 * 
	 * @param tripId
	 *            The local trip id of the trip, of which the
	 *            {@link LocationItemList} should be deleted.
	 * @return The number of rows affected.
	 */
	@Override
	public synchronized int deleteLocationItems(int tripId) {
		// Delete all related location items from the table.
		int rowsAffected = mDb.delete("locationItems", "tripFK=?",
				new String[] { String.valueOf(tripId) });
		// Log operations successfully done.
		if (rowsAffected > 0) {
			Logger.logInfo("Location items deleted: " + tripId + ", " + rowsAffected);
		}
		return rowsAffected;
	}

	/**
	 * Gets all {@link LocationItem}s related to the trip.
	 * 
	 * @param tripId
	 *            The local trip id of the trip, of which the
	 *            {@link LocationItemList} should be returned.
	 * @return A {@link LocationItemList} containing all {@link LocationItem}s.
	 */
	@Override
	public synchronized LocationItemList getLocationItems(int tripId) {
		// Null, not an empty list, when the trip has no location items.
		LocationItemList locationItemList = null;
		Cursor cursor = mDb.rawQuery("SELECT * FROM locationItems WHERE tripFK=?",
				new String[] { String.valueOf(tripId) });
		if (cursor.moveToFirst()) {
			locationItemList = new LocationItemList();
			do {
				LocationItem item = new LocationItem();
				item.setId(cursor.getInt(cursor.getColumnIndex("id")));
				item.setDate(cursor.getString(cursor.getColumnIndex("date")));
				item.setLat(cursor.getString(cursor.getColumnIndex("lat")));
				item.setLon(cursor.getString(cursor.getColumnIndex("lon")));
				item.setAccuracy(cursor.getString(cursor.getColumnIndex("accuracy")));
				item.setTripId(cursor.getInt(cursor.getColumnIndex("tripFK")));
				item.setSpeed(cursor.getInt(cursor.getColumnIndex("speed")));
				item.setAltitude(cursor.getInt(cursor.getColumnIndex("alt")));
				locationItemList.addLocationItem(item);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return locationItemList;
	}

	/**
	 * Gets all fks of the trips, those still have related {@link LocationItem}
	 * s but no corresponding triplist entry.
	 * 
	 * @return List ({@link List}) with all corresponding fks.
	 */
	@Override
	public synchronized List<Integer> getRecoverableTripFKs() {
		List<Integer> recoverableTripFKs = new LinkedList<Integer>();
		// The LEFT JOIN with trips.id IS NULL keeps only items whose tripFK has no trips row.
		// DISTINCT lists each such key once. The result is an empty list, never null, when there
		// are none.
		Cursor cursor = mDb.rawQuery("SELECT DISTINCT tripFK FROM locationItems LEFT JOIN trips ON tripFK=trips.id WHERE trips.id IS NULL",
				new String[] {});
		if (cursor.moveToFirst()) {
			do {
				recoverableTripFKs.add(cursor.getInt(cursor.getColumnIndex("tripFK")));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return recoverableTripFKs;
	}

	/**
	 * Updates the fks of {@link LocationItem}s given with the oldFK to the
	 * newFK.
	 */
	@Override
	public void updateLocationItemsFK(int oldFK, int newFK) {
		// Update the geo data items to be related to the new trip
		ContentValues values = new ContentValues();
		values.put("tripFK", newFK);
		// Moves every item of oldFK to newFK. Items already under newFK are left alone, so both
		// sets end up under one trip.
		int rowsAffected = mDb.update("locationItems", values, "tripFK=?",
				new String[] { String.valueOf(oldFK) });
		// Log operations successfully done.
		if (rowsAffected > 0) {
			Logger.logInfo("LocationItems from tripFK: " + oldFK + " updated to:" + newFK);
		}
	}

}

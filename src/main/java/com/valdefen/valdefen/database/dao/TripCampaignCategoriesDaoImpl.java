package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.TripCampaignCategoriesSchema;
import com.valdefen.valdefen.objects.TripCampaignCategory;
import com.valdefen.valdefen.objects.TripCampaignCategoryList;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements interface {@link TripCampaignCategoriesDao} to store and read items from trip
 * campaign categories store of database.
 */
public class TripCampaignCategoriesDaoImpl extends DbContentProvider implements
		TripCampaignCategoriesSchema, TripCampaignCategoriesDao {

	public TripCampaignCategoriesDaoImpl(SQLiteDatabase database,
			DatabaseManager databaseManager) {
		super(database, databaseManager);
	}

	/**
	 * Deletes all {@link TripCampaignCategory}s from the current data store and then insert all
	 * the category information of the given {@link TripCampaignCategoryList}.
	 * 
	 * @param tripCampaignCategoryList
	 *            The {@link TripCampaignCategoryList} to update.
	 */
	@Override
	public void updateTripCampaignCategoryList(TripCampaignCategoryList tripCampaignCategoryList) {
		// Delete old items from the table and add the given category data.
		mDb.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so the old and the new set are
			// replaced together on commit.
			mDb.delete("tripCampaignCategories", null, null);
			// A null list just empties the table.
			if (tripCampaignCategoryList != null) {
				for (TripCampaignCategory category : tripCampaignCategoryList.getTripCampaignCategories()) {
					ContentValues values = new ContentValues();
					values.put("id", category.getId());
					values.put("name", category.getName());
					values.put("validFrom", category.getValidFrom());
					values.put("validTo", category.getValidTo());
					// insert returns -1 on failure instead of throwing, so a failing category is
					// dropped and the loop goes on.
					mDb.insert("tripCampaignCategories", "id", values);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/**
	 * Returns only categories whose validFrom..validTo range includes today, both ends inclusive.
	 * The comparison is on text, so stored dates must be zero-padded yyyy-MM-dd for it to follow
	 * date order. Today is taken in the device's default time zone.
	 */
	@Override
	public TripCampaignCategoryList getTripCampaignCategories() {
		// Null, not an empty list, when no category is valid today.
		TripCampaignCategoryList categoryList = null;
		// Get only those categories which are valid at the current date
		String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Cursor cursor = mDb.rawQuery("SELECT * FROM tripCampaignCategories WHERE validFrom <= '"
				+ currentDate + "' AND validTo >= '" + currentDate + "'", null);
		if (cursor.moveToFirst()) {
			categoryList = new TripCampaignCategoryList();
			do {
				categoryList.addTripCampaignCategory(getTripCampaignCategoryFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return categoryList;
	}

	/**
	 * Returns a {@link TripCampaignCategory} object filled with the data of the given {@link Cursor}
	 * 
	 * @param cursor
	 *            The Cursor object, positioned onto a valid current trip campaign category record.
	 * @return The {@link TripCampaignCategory} 
	 */
	private TripCampaignCategory getTripCampaignCategoryFromCursor(Cursor cursor) {
		TripCampaignCategory category = new TripCampaignCategory();
		category.setId(cursor.getInt(cursor.getColumnIndex("id")));
		category.setName(cursor.getString(cursor.getColumnIndex("name")));
		category.setValidFrom(cursor.getString(cursor.getColumnIndex("validFrom")));
		category.setValidTo(cursor.getString(cursor.getColumnIndex("validTo")));
		return category;
	}
}

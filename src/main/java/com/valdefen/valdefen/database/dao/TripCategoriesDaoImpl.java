package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.TripCategoriesSchema;
import com.valdefen.valdefen.objects.TripCategory;
import com.valdefen.valdefen.objects.TripCategoryList;

/**
 * Implements interface {@link TripCategoriesDao} to store and read items from trip categories
 * store of database.
 */
public class TripCategoriesDaoImpl extends DbContentProvider implements
        TripCategoriesSchema, TripCategoriesDao {

    public TripCategoriesDaoImpl(SQLiteDatabase database,
            DatabaseManager databaseManager) {
        super(database, databaseManager);
    }

    /**
     * Deletes all {@link TripCategory}s from the current data store and then insert all
     * the category information of the given {@link TripCategoryList}.
     *
     * @param tripCategoryList The {@link TripCategoryList} to update.
     */
    @Override
    public void updateTripCategoryList(TripCategoryList tripCategoryList) {
        // Delete old items from the table and add the given category data.
        mDb.beginTransaction();
        try {
            // One row is stored per category and language code, so the id repeats across rows
            // and is not unique.
            mDb.delete("tripCategories", null, null);
            if (tripCategoryList != null) {
                for (TripCategory category : tripCategoryList.getTripCategories()) {
                    // A category without language codes writes no row and is absent after the next
                    // read.
                    for (String languageCode : category.getLanguageCodes()) {
                        ContentValues values = new ContentValues();
                        values.put("id", category.getId());
                        values.put("languageCode", languageCode);
                        values.put("name",
                                category.getName(languageCode));
                        mDb.insert("tripCategories", "id", values);
                    }
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Rebuilds categories by grouping consecutive rows that share an id. The query has no ORDER
     * BY, so this relies on the rows of one id coming back adjacent, as updateTripCategoryList
     * inserts them. Non-adjacent rows yield a second category with the same id.
     */
    @Override
    public TripCategoryList getTripCategories() {
        TripCategoryList categoryList = null;
        Cursor cursor = mDb.rawQuery("SELECT * FROM tripCategories", null);
        if (cursor.moveToFirst()) {
            categoryList = new TripCategoryList();
            // 0 marks that no category has been started yet. A category with id 0 therefore starts
            // a new object on every row.
            int tripCategoryId = 0;
            TripCategory tripCategory = new TripCategory();
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String languageCode = cursor
                        .getString(cursor
                                .getColumnIndex("languageCode"));
                String name = cursor.getString(cursor
                        .getColumnIndex("name"));
                // Consecutive rows with the same id hold the names of one category.
                if (tripCategoryId == 0 || id != tripCategoryId) {
                    tripCategory = new TripCategory();
                    tripCategory.setId(id);
                    tripCategory.addName(languageCode, name);
                    tripCategoryId = id;
                    categoryList.addTripCategory(tripCategory);
                } else {
                    tripCategory.addName(languageCode, name);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return categoryList;
    }

}

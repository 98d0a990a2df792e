/*
 * Maps CompanyCategory objects to and from rows of the companyCategories table, using the
 * SQLiteDatabase inherited from DbContentProvider as mDb. Writes go through
 * getContentValuesFromCompanyCategory and reads through getCompanyCategoryFromCursor, so the two
 * helpers must agree on column names and on the 1/0 encoding of the two flags. Each query closes
 * its cursor before it returns. When nothing matches, the list read and the single-row read return
 * null rather than an empty result.
 */
package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.CompanyCategoriesSchema;
import com.valdefen.valdefen.objects.company.CompanyCategory;
import com.valdefen.valdefen.objects.company.CompanyCategoryList;
import com.valdefen.valdefen.statics.Logger;

public class CompanyCategoriesDaoImpl extends DbContentProvider implements CompanyCategoriesSchema, CompanyCategoriesDao {

    public CompanyCategoriesDaoImpl(SQLiteDatabase db, DatabaseManager dbManager) {
        super(db, dbManager);
    }

    @Override
    public long insertCompanyCategory(final CompanyCategory companyCategory) {
        final ContentValues contentValues = getContentValuesFromCompanyCategory(companyCategory);
        // insertOrThrow throws SQLException on failure instead of returning -1, so the log line
        // runs only for a positive row id. "id" is the null-column hack, which applies only to
        // empty values, and these always hold seven keys.
        final long resultId = mDb.insertOrThrow("companyCategories", "id", contentValues);
        if (resultId > 0) Logger.logInfo("Company category inserted: " + companyCategory.getId() + ", " + companyCategory.getName() + ", " + resultId);
        return resultId;
    }

    @Override
    public int updateCompanyCategory(final CompanyCategory companyCategory) {
        final ContentValues values = getContentValuesFromCompanyCategory(companyCategory);

        // Every column, id included, is rewritten from the object, and the row is matched by its
        // id. A result of 0 means no row had that id, and nothing is inserted in that case.
        final int resultCount = mDb.update("companyCategories", values, "id=?", new String[] { String.valueOf(companyCategory.getId()) });
        if (resultCount > 0) Logger.logInfo("Company category updated: " + companyCategory.getId() + ", " + companyCategory.getName() + ", " + resultCount);
        return resultCount;
    }

    private ContentValues getContentValuesFromCompanyCategory(final CompanyCategory companyCategory) {
        final ContentValues values = new ContentValues();
        values.put("id", companyCategory.getId());
        values.put("name", companyCategory.getName());
        values.put("description", companyCategory.getDescription());
        values.put("timeStamp", companyCategory.getTimeStamp());
        values.put("orderNumber", companyCategory.getOrderNumber());
        // SQLite has no boolean type, so both flags are stored as 1 or 0.
        values.put("visible", companyCategory.isVisible() ? 1 : 0);
        values.put("evaluable", companyCategory.isEvaluable() ? 1 : 0);
        return values;
    }

    @Override
    public boolean isCompanyCategoryExisting(final int companyCategoryId) {
        // SELECT 1 reads no column data; moveToFirst is true exactly when at least one row has the
        // id.
        final String sql = "SELECT 1 FROM companyCategories WHERE id=?";

        Cursor c = mDb.rawQuery(sql, new String[] { String.valueOf(companyCategoryId) });

        final boolean result = c.moveToFirst();
        if (c != null && !c.isClosed()) c.close();
        return result;
    }

    @Override
    public int deleteCompanyCategory(final int companyCategoryId) {
        int resultCount = mDb.delete("companyCategories", "id=?", new String[] { String.valueOf(companyCategoryId)});
        if (resultCount > 0) Logger.logInfo("Company category deleted: " + companyCategoryId + ", " + resultCount);
        return resultCount;
    }

    @Override
    public int deleteCompanyCategories() {
        // A null where clause deletes every row, and the count is logged even when it is 0.
        int resultCount = mDb.delete("companyCategories", null, null);
        Logger.logInfo("Company categories deleted: " + resultCount);
        return resultCount;
    }

    @Override
    public CompanyCategoryList getCompanyCategories() {
        // Only rows with visible=1 come back, while getCompanyCategory fetches by id regardless of
        // visibility. There is no ORDER BY, so the list order is whatever SQLite yields.
        final String sql = "SELECT * FROM companyCategories WHERE visible=1";
        Cursor cursor = mDb.rawQuery(sql, null);

        // Stays null for an empty cursor, so callers get null rather than an empty list.
        CompanyCategoryList resultList = null;
        if (cursor.moveToFirst()) {
            resultList = new CompanyCategoryList();
            do {
                resultList.addCompanyCategory(getCompanyCategoryFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) cursor.close();
        return resultList;
    }

    @Override
    public CompanyCategory getCompanyCategory(final int companyCategoryId) {
        final String sql = "SELECT * FROM companyCategories WHERE id=?";
        Cursor cursor = mDb.rawQuery(sql, new String[] { String.valueOf(companyCategoryId) });

        CompanyCategory result = null;
        if (cursor.moveToFirst()) result = getCompanyCategoryFromCursor(cursor);
        if (cursor != null && !cursor.isClosed()) cursor.close();
        return result;
    }

    private CompanyCategory getCompanyCategoryFromCursor(final Cursor cursor) {
        final CompanyCategory companyCategory = new CompanyCategory();
        // Columns are looked up by name, so any query feeding this helper must select all seven
        // columns, as the SELECT * queries here do.
        companyCategory.setId(cursor.getInt(cursor.getColumnIndex("id")));
        companyCategory.setName(cursor.getString(cursor.getColumnIndex("name")));
        companyCategory.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        companyCategory.setTimeStamp(cursor.getString(cursor.getColumnIndex("timeStamp")));
        companyCategory.setOrderNumber(cursor.getInt(cursor.getColumnIndex("orderNumber")));
        // Only a stored 1 reads as true; 0 or any other value maps to false.
        companyCategory.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) == 1);
        companyCategory.setEvaluable(cursor.getInt(cursor.getColumnIndex("evaluable")) == 1);

        return companyCategory;
    }
}

/*
 * Stores companies in the companies table, keyed by the id carried in each Company object.
 * insertCompany and updateCompany both build their values through getContentValuesFromCompany, so
 * both paths write the same columns. getCompanyFromCursor reads those columns back and turns the
 * 0/1 flags isPreferred and isSynchronized into booleans. isCompanyExisting lets a caller choose
 * between insert and update. The two getCompanies overloads list every row, only unsynchronized
 * rows, or one category's rows, and return null when nothing matches. Single-row writes log only
 * when a row changed, while deleteCompanies always logs its count.
 */
package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.CompaniesSchema;
import com.valdefen.valdefen.objects.company.Company;
import com.valdefen.valdefen.objects.company.CompanyList;
import com.valdefen.valdefen.statics.Logger;

public class CompaniesDaoImpl extends DbContentProvider implements CompaniesSchema, CompaniesDao {

    public CompaniesDaoImpl(SQLiteDatabase db, DatabaseManager databaseManager) {
        super(db, databaseManager);
    }

    @Override
    public long insertCompany(Company company) {
        ContentValues cv = getContentValuesFromCompany(company);
        // insertOrThrow raises SQLException on failure instead of returning -1, so callers must
        // handle the exception. The returned value is the new row id, which must be above 0 for
        // the log line.
        long insertId = mDb.insertOrThrow("companies", "id", cv);
        if (insertId > 0) {
            Logger.logInfo("Company inserted: " + company.getId() + ", " + company.getName() + ", " + insertId);
        }
        return insertId;

    }

    @Override
    public int updateCompany(Company company) {
        ContentValues cv = getContentValuesFromCompany(company);
        // Matches on the company's own id, which is also rewritten with the same value. It returns
        // 0 and creates nothing when no such row exists, so new companies must go through
        // insertCompany.
        int affectedRows = mDb.update("companies", cv, "id=?", new String[]{String.valueOf(company.getId())});
        if (affectedRows > 0) {
            Logger.logInfo("Company updated: " + company.getId() + ", " + company.getName() + ", " + affectedRows);
        }
        return affectedRows;
    }

    private ContentValues getContentValuesFromCompany(Company company) {
        // Create content values from company
        final ContentValues cv = new ContentValues();
        cv.put("id", company.getId());
        cv.put("name", company.getName());
        cv.put("description", company.getDescription());
        cv.put("address", company.getAddress());
        cv.put("url", company.getUrl());
        cv.put("email", company.getEmail());
        cv.put("lat", company.getLat());
        cv.put("lon", company.getLon());
        // Booleans are stored as 1 or 0; the cursor mapping and the isSynchronized=0 filter rely
        // on exactly these values.
        cv.put("isPreferred", company.isPreferred() ? 1 : 0);
        cv.put("orderNumber", company.getOrderNumber());
        cv.put("timeStamp", company.getTimeStamp());
        cv.put("rating", company.getRating());
        cv.put("userRating", company.getUserRating());
        cv.put("isSynchronized", company.isSynchronized() ? 1 : 0);
        cv.put("categoryFK", company.getCategoryId());
        return cv;
    }

    @Override
    public boolean isCompanyExisting(int id) {
        // SELECT 1 only tests whether a row exists, without reading any columns.
        Cursor cursor = mDb.rawQuery("SELECT 1 FROM companies WHERE id=?", new String[]{String.valueOf(id)});
        boolean isCompanyExisting = cursor.moveToFirst();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return isCompanyExisting;
    }

    @Override
    public int deleteCompany(int id) {
        // Returns the number of rows removed, 0 when the id is absent, and logs only a real
        // deletion.
        int affectedRows = mDb.delete("companies", "id=?", new String[]{String.valueOf(id)});
        if (affectedRows > 0) {
            Logger.logInfo("Company deleted: " + id + ", " + affectedRows);
        }
        return affectedRows;
    }

    @Override
    public int deleteCompanies() {
        int res = mDb.delete("companies", null, null);
        Logger.logInfo("Companies deleted: " + res);
        return res;
    }

    @Override
    public CompanyList getCompanies(boolean onlyNotSynchronized) {
        CompanyList companyList = null;
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append("companies");
        if (onlyNotSynchronized) {
            sql.append(" WHERE ").append("isSynchronized").append("=0");
        }
        Cursor cursor = mDb.rawQuery(sql.toString(), null);
        if (cursor.moveToFirst()) {
            do {
                if (companyList == null) {
                    companyList = new CompanyList();
                }
                companyList.addCompany(getCompanyFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return companyList;
    }

    @Override
    public CompanyList getCompanies(int categoryId) {
        CompanyList companyList = null;
        // The category id is bound as a parameter against categoryFK; returns null when the
        // category has no companies.
        Cursor cursor = mDb.rawQuery("SELECT * FROM companies WHERE categoryFK=?", new String[]{String.valueOf(categoryId)});
        if (cursor.moveToFirst()) {
            do {
                if (companyList == null) {
                    companyList = new CompanyList();
                }
                companyList.addCompany(getCompanyFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return companyList;
    }

    /**
     * A flag reads as true only when the stored value is exactly 1. Rating is read as a float and
     * userRating as an int.
     */
    private Company getCompanyFromCursor(Cursor cursor) {
        Company company = new Company();
        company.setId(cursor.getInt(cursor.getColumnIndex("id")));
        company.setName(cursor.getString(cursor.getColumnIndex("name")));
        company.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        company.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        company.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        company.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        company.setLat(cursor.getFloat(cursor.getColumnIndex("lat")));
        company.setLon(cursor.getFloat(cursor.getColumnIndex("lon")));
        company.setPreferred(cursor.getInt(cursor.getColumnIndex("isPreferred")) == 1);
        company.setOrderNumber(cursor.getInt(cursor.getColumnIndex("orderNumber")));
        company.setTimeStamp(cursor.getString(cursor.getColumnIndex("timeStamp")));
        company.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryFK")));
        company.setRating(cursor.getFloat(cursor.getColumnIndex("rating")));
        company.setUserRating(cursor.getInt(cursor.getColumnIndex("userRating")));
        company.setSynchronized(cursor.getInt(cursor.getColumnIndex("isSynchronized")) == 1);
        return company;
    }
}

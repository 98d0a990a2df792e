/*
 * Keeps the banners table as a copy of the last list given. updateBannerList deletes every row and
 * inserts the new banners in one transaction. getBanners returns only the rows whose validity
 * range includes today, ordered by orderNumber. getBannerFromCursor maps each row back to a Banner
 * using the same column names the insert writes.
 */
package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.BannersSchema;
import com.valdefen.valdefen.objects.rss.Banner;
import com.valdefen.valdefen.objects.rss.BannerList;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BannersDaoImpl extends DbContentProvider implements BannersSchema, BannersDao {

    public BannersDaoImpl(SQLiteDatabase db, DatabaseManager databaseManager) {
        super(db, databaseManager);
    }

    @Override
    public void updateBannerList(BannerList bannerList) {
        // Doing the delete and the inserts in one transaction means an exception that escapes
        // rolls back to the old rows, because endTransaction then runs without
        // setTransactionSuccessful. A null list simply empties the table.
        mDb.beginTransaction();
        try {
            mDb.delete("banners", null, null);
            if (bannerList != null) {
                for (Banner banner : bannerList) {
                    final ContentValues cv = new ContentValues();
                    cv.put("id", banner.getId());
                    cv.put("validFrom", banner.getValidFrom());
                    cv.put("validTo", banner.getValidTo());
                    cv.put("image", banner.getImage());
                    cv.put("url", banner.getUrl());
                    cv.put("orderNumber", banner.getOrder());
                    // SQLiteDatabase.insert returns -1 instead of throwing on failure, so a bad
                    // row is skipped while the rest still commit.
                    mDb.insert("banners", "id", cv);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    @Override
    public BannerList getBanners() {
        Cursor cursor;
        BannerList bannerList = null;
        // Today is formatted in the default time zone, and both bounds are compared as strings and
        // inclusive. This gives correct order only when validFrom and validTo are stored in the
        // same zero-padded year-month-day form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(new Date());
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append("banners")
                .append(" WHERE ")
                .append("validFrom").append(" <= ").append("'" + today + "'")
                .append(" AND ").append("validTo").append(" >= ").append("'" + today + "'")
                .append(" ORDER BY ").append("orderNumber");
        cursor = mDb.rawQuery(sql.toString(), null);
        // Returns null rather than an empty list when no banner is valid today.
        if (cursor.moveToFirst()) {
            do {
                if (bannerList == null) {
                    bannerList = new BannerList();
                }
                bannerList.addBanner(getBannerFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return bannerList;
    }

    private Banner getBannerFromCursor(Cursor cursor) {
        Banner banner = new Banner();
        banner.setId(cursor.getInt(cursor.getColumnIndex("id")));
        banner.setValidFrom(cursor.getString(cursor.getColumnIndex("validFrom")));
        banner.setValidTo(cursor.getString(cursor.getColumnIndex("validTo")));
        banner.setImage(cursor.getString(cursor.getColumnIndex("image")));
        banner.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        banner.setOrder(cursor.getInt(cursor.getColumnIndex("orderNumber")));
        return banner;
    }
}

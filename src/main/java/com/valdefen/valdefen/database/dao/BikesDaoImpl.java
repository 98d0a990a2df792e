/*
 * Mirrors the bike list in the bikes table. updateBikeList replaces all rows in one transaction,
 * storing the deleted flag as 0/1 and a missing model as SQL NULL. getBikeFromCursor reverses both
 * conversions on read. getBikes and getBikeCount see only rows with deleted=0, while getBike
 * returns a matching row whatever its flag.
 */
package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.BikesSchema;
import com.valdefen.valdefen.objects.Bike;
import com.valdefen.valdefen.objects.BikeList;
import com.valdefen.valdefen.statics.Logger;

public class BikesDaoImpl extends DbContentProvider implements BikesSchema, BikesDao {

    public BikesDaoImpl(SQLiteDatabase db, DatabaseManager databaseManager) {
        super(db, databaseManager);
    }

    @Override
    public void updateBikeList(BikeList bikeList) {
        mDb.beginTransaction();
        try {
            // The wipe and the reinserts share the transaction, so a thrown exception leaves the
            // previous bike rows intact; a null list just clears the table.
            mDb.delete("bikes", null, null);
            if (bikeList != null) {
                for (Bike bike : bikeList) {
                    final ContentValues cv = new ContentValues();
                    cv.put("id", bike.getId());
                    cv.put("manufacturer", bike.getManufacturer());
                    cv.put("style", bike.getStyle());
                    // The explicit NULL lets getBikeFromCursor tell an absent model from a stored
                    // one and leave the Bike's model unset.
                    if (bike.getModel() != null) {
                        cv.put("model", bike.getModel());
                    } else {
                        cv.putNull("model");
                    }
                    cv.put("deleted", bike.isDeleted() ? 1 : 0);
                    mDb.insert("bikes", "id", cv);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

    }

    @Override
    public int deleteBikes() {
        // A null where clause removes every row, and the returned count is what gets logged.
        int res = mDb.delete("bikes", null, null);
        Logger.logInfo("Bikes deleted: " + res);
        return res;
    }

    @Override
    public Bike getBike(int id) {
        // The id is bound as a parameter; returns null when no row matches.
        Cursor cursor = mDb.rawQuery("SELECT * FROM bikes WHERE id=?", new String[]{String.valueOf(id)});

        Bike bike = null;
        if (cursor.moveToFirst()) {
            bike = getBikeFromCursor(cursor);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return bike;
    }

    @Override
    public int getBikeCount() {
        // COUNT(*) always yields one row, so an empty table gives 0. It counts the same rows
        // getBikes lists.
        Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM bikes WHERE deleted=0", null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return count;
    }

    @Override
    public BikeList getBikes() {
        Cursor cursor = mDb.rawQuery("SELECT * FROM bikes WHERE deleted=0", null);
        BikeList bikeList = null;
        // Returns null, not an empty BikeList, when no undeleted bike exists.
        if (cursor.moveToFirst()) {
            do {
                if (bikeList == null) {
                    bikeList = new BikeList();
                }
                bikeList.addBike(getBikeFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return bikeList;
    }

    private Bike getBikeFromCursor(Cursor cursor) {
        Bike bike = new Bike();
        bike.setId(cursor.getInt(cursor.getColumnIndex("id")));
        bike.setManufacturer(cursor.getString(cursor.getColumnIndex("manufacturer")));
        bike.setStyle(cursor.getString(cursor.getColumnIndex("style")));
        if (!cursor.isNull(cursor.getColumnIndex("model"))) {
            bike.setModel(cursor.getString(cursor.getColumnIndex("model")));
        }
        // Only a stored 1 means deleted; any other value reads as not deleted.
        bike.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) == 1);
        return bike;
    }
}

/*
 * Keeps the friendTrips table in step with FriendTrip objects in the same way as the friend-event
 * store. Batch inserts and id deletes reuse one compiled statement inside one transaction, other
 * writes are single calls, and reads map rows through getFriendTripFromCursor. Insert and read
 * must share two encodings: shareType is stored as the TripShareType ordinal and liked as 1 or 0.
 * setLiked only ever sets liked to 1, and nothing here clears it.
 */
package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.FriendTripsSchema;
import com.valdefen.valdefen.enums.TripShareType;
import com.valdefen.valdefen.objects.FriendActivities.FriendTrip;
import com.valdefen.valdefen.objects.FriendActivities.FriendTripList;
import com.valdefen.valdefen.statics.Logger;

import java.util.List;

public class FriendTripsDaoImpl extends DbContentProvider implements FriendTripsSchema, FriendTripsDao {

    public FriendTripsDaoImpl(SQLiteDatabase db, DatabaseManager dbManager) {
        super(db, dbManager);
    }

    @Override
    public void insertFriendTripList(final FriendTripList friendTripList) {
        // Eleven columns whose order sets bind positions 1 to 11 below.
        final String sql = createInsert("friendTrips", new String[] { "id", "name", "friendFK", "shareType", "startDate",
                "duration", "distance", "averageSpeed", "maxSpeed", "bike", "liked" });

        SQLiteStatement insert = mDb.compileStatement(sql);
        mDb.beginTransaction();
        try {
            for (FriendTrip friendTrip: friendTripList.getFriendTripList()) {
                insert.clearBindings();
                insert.bindLong(1, friendTrip.getId());
                // bindString throws IllegalArgumentException on null, so each trip needs a name
                // and a start date, or the whole batch rolls back.
                insert.bindString(2, friendTrip.getName());
                insert.bindLong(3, friendTrip.getFriendId());
                // Stored as the ordinal, so reordering or inserting TripShareType constants
                // changes the meaning of rows already saved. A null share type throws
                // NullPointerException here and rolls back the batch.
                insert.bindLong(4, friendTrip.getShareType().ordinal());
                insert.bindString(5, friendTrip.getStartDate());
                insert.bindLong(6, friendTrip.getDuration());
                insert.bindLong(7, friendTrip.getDistance());
                insert.bindLong(8, friendTrip.getAverageSpeed());
                insert.bindLong(9, friendTrip.getMaxSpeed());
                // The bike is bound to NULL explicitly rather than relying on clearBindings.
                if(friendTrip.getBike() != null) insert.bindString(10, friendTrip.getBike()); else insert.bindNull(10);
                insert.bindLong(11, friendTrip.isLiked() ? 1 : 0);
                insert.execute();
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            insert.close();
        }
    }

    @Override
    public void deleteFriendTripsByIds(final List<Integer> friendTripIds) {
        final String sql = "DELETE FROM friendTrips WHERE id=?";

        SQLiteStatement delete = mDb.compileStatement(sql);
        mDb.beginTransaction();
        try {
            // As with events, a null id in the list fails unboxing and rolls back every delete.
            for (final int friendTripId : friendTripIds) {
                delete.clearBindings();
                delete.bindLong(1, friendTripId);
                delete.execute();
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            delete.close();
        }
    }

    @Override
    public int deleteFriendTripsByFriend(final int friendId) {
        int resultCount = mDb.delete("friendTrips", "friendFK=?", new String[] { String.valueOf(friendId)});
        if (resultCount > 0) Logger.logInfo("Friend trips deleted: " + friendId + ", " + resultCount);
        return resultCount;
    }

    @Override
    public int deleteFriendTrips() {
        int resultCount = mDb.delete("friendTrips", null, null);
        Logger.logInfo("Friend trips deleted: " + resultCount);
        return resultCount;
    }

    @Override
    public int deleteFriendTripsBeforeDate(final String date) {
        int resultCount = mDb.delete("friendTrips", "startDate < ?", new String[] { date });
        Logger.logInfo("Friend trips before date deleted: " + date + ", " + resultCount);
        return resultCount;
    }

    @Override
    public void deleteOldFriendTrips(final int countToKeep) {
        final String sql = "DELETE FROM friendTrips WHERE id NOT IN (SELECT id FROM friendTrips" +
                " ORDER BY startDate DESC " + " LIMIT " + countToKeep + ")";
        mDb.execSQL(sql);
        Logger.logInfo("Old friend trips deleted, left: " + countToKeep);
    }

    @Override
    public int getFriendTripCountAfterDate(final String date) {
        final String sql = "SELECT COUNT(*) FROM friendTrips WHERE startDate > ?";

        Cursor c = mDb.rawQuery(sql, new String[] { date });

        int result = 0;
        // COUNT(*) returns one row; only trips strictly after the date are counted.
        if (c.moveToFirst()) result = c.getInt(0);
        if (c != null && !c.isClosed()) c.close();
        return result;
    }

    @Override
    public FriendTrip getFriendTrip(final int friendTripId) {
        final String sql = "SELECT * FROM friendTrips WHERE id=?";

        Cursor c = mDb.rawQuery(sql, new String[] { String.valueOf(friendTripId)});

        FriendTrip result = null;
        if (c.moveToFirst()) result = getFriendTripFromCursor(c);
        if (c != null && !c.isClosed()) c.close();
        return result;
    }

    @Override
    public FriendTripList getFriendTripsOfExistingFriends() {
        // Only trips of friends still present in friends are returned, newest first, or null when
        // there are none.
        final String sql = "SELECT * FROM friendTrips WHERE friendFK IN (SELECT friends.id" +
                " FROM friends) ORDER BY startDate DESC";

        Cursor c = mDb.rawQuery(sql, null);

        FriendTripList result = null;
        if (c.moveToFirst()) {
            result = new FriendTripList();
            do {
                result.addFriendTrip(getFriendTripFromCursor(c));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) c.close();
        return result;
    }

    @Override
    public int setLiked(final int friendTripId) {
        final ContentValues values = new ContentValues();
        // Sets liked to 1 and never back to 0. The count is 0 when no trip has the id, and the log
        // runs only on a match.
        values.put("liked", 1);

        final int resultCount = mDb.update("friendTrips", values, "id=?", new String[] { String.valueOf(friendTripId) });
        if (resultCount > 0) Logger.logInfo("FriendTrip liked: " + friendTripId);
        return resultCount;
    }

    private FriendTrip getFriendTripFromCursor(final Cursor cursor) {
        final FriendTrip friendTrip = new FriendTrip();

        friendTrip.setId(cursor.getInt(cursor.getColumnIndex("id")));
        friendTrip.setName(cursor.getString(cursor.getColumnIndex("name")));
        friendTrip.setFriendId(cursor.getInt(cursor.getColumnIndex("friendFK")));
        // Uses the stored number as an index into values(), so a value outside the current enum
        // range throws ArrayIndexOutOfBoundsException.
        friendTrip.setShareType(TripShareType.values()[cursor.getInt(cursor.getColumnIndex("shareType"))]);
        friendTrip.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
        friendTrip.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        friendTrip.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
        friendTrip.setAverageSpeed(cursor.getInt(cursor.getColumnIndex("averageSpeed")));
        friendTrip.setMaxSpeed(cursor.getInt(cursor.getColumnIndex("maxSpeed")));
        friendTrip.setLiked(cursor.getInt(cursor.getColumnIndex("liked")) == 1);

        // A NULL bike skips the setter, leaving whatever default FriendTrip holds.
        if(!cursor.isNull(cursor.getColumnIndex("bike"))) {
            friendTrip.setBike(cursor.getString(cursor.getColumnIndex("bike")));
        }

        return friendTrip;
    }
}

/*
 * Keeps the friendEvents table in step with FriendEvent objects through the inherited mDb. The
 * batch insert and the id-list delete each compile one SQLiteStatement and rebind it per item
 * inside a single transaction, so a batch is stored or discarded as a whole; the other methods
 * issue one SQL call each. Reads map rows through getFriendEventFromCursor and return null, not an
 * empty result, when nothing matches. The list read keeps only events whose friendFK still names a
 * row in friends, newest startDate first.
 */
package com.valdefen.valdefen.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.FriendEventsSchema;
import com.valdefen.valdefen.objects.FriendActivities.FriendEvent;
import com.valdefen.valdefen.objects.FriendActivities.FriendEventList;
import com.valdefen.valdefen.statics.Logger;

import java.util.List;

public class FriendEventsDaoImpl extends DbContentProvider implements FriendEventsSchema, FriendEventsDao {

    public FriendEventsDaoImpl(SQLiteDatabase db, DatabaseManager dbManager) {
        super(db, dbManager);
    }

    @Override
    public void insertFriendEventList(final FriendEventList friendEventList) {
        // Bind positions 1 to 10 below follow the order of this column array, so a column added
        // here needs its bind at the matching position.
        final String sql = createInsert("friendEvents", new String[] { "id", "name", "friendFK", "startDate", "distance",
                "description", "colfrom", "colto", "colurl", "colImage"});

        SQLiteStatement insert = mDb.compileStatement(sql);
        mDb.beginTransaction();
        try {
            for (FriendEvent friendEvent: friendEventList.getFriendEvents()) {
                // Resets every parameter to NULL. This matters for the image: an event without one
                // leaves position 10 NULL instead of reusing the previous event's value.
                insert.clearBindings();
                insert.bindLong(1, friendEvent.getId());
                // bindString rejects null: each string field but the image (left unbound when null) must be non-null.
                insert.bindString(2, friendEvent.getName());
                insert.bindLong(3, friendEvent.getFriendId());
                insert.bindString(4, friendEvent.getStartDate());
                insert.bindLong(5, friendEvent.getDistance());
                insert.bindString(6, friendEvent.getEventDescription());
                insert.bindString(7, friendEvent.getFrom());
                insert.bindString(8, friendEvent.getTo());
                insert.bindString(9, friendEvent.getUrl());
                if (friendEvent.getImage() != null) insert.bindString(10, friendEvent.getImage());
                insert.execute();
            }
            // Reached only if every row executed; any exception skips it, and endTransaction then
            // rolls back the whole list.
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            insert.close();
        }
    }

    @Override
    public void deleteFriendEventsByIds(final List<Integer> friendEventIds) {
        final String sql = "DELETE FROM friendEvents WHERE id=?";

        SQLiteStatement delete = mDb.compileStatement(sql);
        mDb.beginTransaction();
        try {
            // Each Integer is unboxed, so a null element throws NullPointerException and rolls
            // back the transaction; ids with no row simply delete nothing.
            for (final int friendEventId : friendEventIds) {
                delete.clearBindings();
                delete.bindLong(1, friendEventId);
                delete.execute();
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
            delete.close();
        }
    }

    @Override
    public int deleteFriendEventsByFriend(final int friendId) {
        int resultCount = mDb.delete("friendEvents", "friendFK=?", new String[] { String.valueOf(friendId)});
        if (resultCount > 0) Logger.logInfo("Friend events deleted: " + friendId + ", " + resultCount);
        return resultCount;
    }

    @Override
    public int deleteFriendEvents() {
        int resultCount = mDb.delete("friendEvents", null, null);
        Logger.logInfo("Friend events deleted: " + resultCount);
        return resultCount;
    }

    @Override
    public int deleteFriendEventsBeforeDate(final String date) {
        // The date is bound as text, so this follows time order only if the stored format sorts
        // lexically; rows exactly at the date are kept.
        int resultCount = mDb.delete("friendEvents", "startDate < ?", new String[] { date });
        Logger.logInfo("Friend events before date deleted: " + date + ", " + resultCount);
        return resultCount;
    }

    @Override
    public void deleteOldFriendEvents(final int countToKeep) {
        // Keeps the countToKeep rows with the latest startDate and deletes the rest: with 5 rows
        // and countToKeep 3, the 2 oldest go. LIMIT 0 deletes every row, and a negative LIMIT
        // means no limit in SQLite, so nothing is deleted. Ties at the cut-off are kept in no
        // defined order, and the log reports countToKeep, not the rows actually left.
        final String sql = "DELETE FROM friendEvents WHERE id NOT IN (SELECT id FROM friendEvents" +
                " ORDER BY startDate DESC " + " LIMIT " + countToKeep + ")";
        mDb.execSQL(sql);
        Logger.logInfo("Old friend events deleted, left: " + countToKeep);
    }

    @Override
    public int getFriendEventCountAfterDate(final String date) {
        // COUNT(*) always yields one row, so the 0 default is only a fallback. The comparison is
        // strict, so events exactly at the date are not counted.
        final String sql = "SELECT COUNT(*) FROM friendEvents WHERE startDate > ?";

        Cursor c = mDb.rawQuery(sql, new String[] { date });

        int result = 0;
        if (c.moveToFirst()) result = c.getInt(0);
        if (c != null && !c.isClosed()) c.close();
        return result;
    }

    @Override
    public FriendEvent getFriendEvent(final int friendEventId) {
        final String sql = "SELECT * FROM friendEvents WHERE id=?";

        Cursor c = mDb.rawQuery(sql, new String[] { String.valueOf(friendEventId)});

        FriendEvent result = null;
        if (c.moveToFirst()) result = getFriendEventFromCursor(c);
        if (c != null && !c.isClosed()) c.close();
        return result;
    }

    @Override
    public FriendEventList getFriendEventsOfExistingFriends() {
        // The subquery hides events whose friend is gone from friends without deleting them.
        final String sql = "SELECT * FROM friendEvents WHERE friendFK IN (SELECT friends.id" +
                " FROM friends) ORDER BY startDate DESC";

        Cursor c = mDb.rawQuery(sql, null);

        FriendEventList result = null;
        if (c.moveToFirst()) {
            result = new FriendEventList();
            do {
                result.addFriendEvent(getFriendEventFromCursor(c));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) c.close();
        return result;
    }

    private FriendEvent getFriendEventFromCursor(final Cursor cursor) {
        final FriendEvent friendEvent = new FriendEvent();

        friendEvent.setId(cursor.getInt(cursor.getColumnIndex("id")));
        friendEvent.setName(cursor.getString(cursor.getColumnIndex("name")));
        friendEvent.setFriendId(cursor.getInt(cursor.getColumnIndex("friendFK")));
        friendEvent.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
        friendEvent.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
        friendEvent.setEventDescription(cursor.getString(cursor.getColumnIndex("description")));
        // colImage reads back NULL for events inserted without an image, since clearBindings left
        // that position NULL.
        friendEvent.setImage(cursor.getString(cursor.getColumnIndex("colImage")));
        friendEvent.setFrom(cursor.getString(cursor.getColumnIndex("colfrom")));
        friendEvent.setTo(cursor.getString(cursor.getColumnIndex("colto")));
        friendEvent.setUrl(cursor.getString(cursor.getColumnIndex("colurl")));

        return friendEvent;
    }
}

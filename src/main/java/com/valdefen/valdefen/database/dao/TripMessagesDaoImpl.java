package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.TripMessagesSchema;
import com.valdefen.valdefen.objects.rss.TripMessage;
import com.valdefen.valdefen.objects.rss.TripMessageList;

/**
 * Implements interface {@link TripMessagesDao} to store and read items from trip messages
 * store of database.
 */
public class TripMessagesDaoImpl extends DbContentProvider implements TripMessagesSchema,
        TripMessagesDao {

    public TripMessagesDaoImpl(SQLiteDatabase database, DatabaseManager databaseManager) {
        super(database, databaseManager);
    }

    /**
     * Deletes all {@link TripMessage}s from the current data store and then insert all
     * trip messages of the given {@link TripMessageList}.
     * 
     * @param tripMessageList
     *            The TripMessages to update.
     */
    @Override
    public synchronized void updateTripMessages(TripMessageList tripMessageList) {
        // Delete old items from the table and add the given message data.
        mDb.execSQL("DELETE FROM tripMessages");
        // The argument must not be null: the table is already empty when getMessageList is called.
        for (TripMessage tripMessage : tripMessageList.getMessageList()) {
            ContentValues values = new ContentValues();
            values.put("title", tripMessage.getTitle());
            values.put("description", tripMessage.getDescription());
            values.put("content", tripMessage.getContent());
            // All fields are stored as given. A null field becomes a NULL column and comes back as
            // null from getString.
            values.put("lat", tripMessage.getLat());
            values.put("lon", tripMessage.getLon());
            values.put("date", tripMessage.getDate());
            values.put("link", tripMessage.getLink());
            values.put("endDate", tripMessage.getEndDate());
            // Each insert commits on its own, so an exception here leaves the old rows deleted and
            // the rows inserted so far in place.
            mDb.insertOrThrow("tripMessages", null, values);
        }
    }

    /**
     * Returns all stored {@link TripMessage}s in a {@link TripMessageList} or null if no
     * data exists.
     * 
     * @return The stored {@link TripMessage}s in a {@link TripMessageList}, otherwise null.
     */
    @Override
    public synchronized TripMessageList getTripMessages() {
        // Null, not an empty list, when no messages are stored.
        TripMessageList messageList = null;
        Cursor cursor = mDb.rawQuery("SELECT * FROM tripMessages", null);
        if (cursor.moveToFirst()) {
            messageList = new TripMessageList();
            do {
                TripMessage message = new TripMessage();
                message.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                message.setDescription(cursor.getString(cursor
                        .getColumnIndex("description")));
                message.setContent(cursor.getString(cursor
                        .getColumnIndex("content")));
                message.setLat(cursor.getString(cursor.getColumnIndex("lat")));
                message.setLon(cursor.getString(cursor.getColumnIndex("lon")));
                message.setDate(cursor.getString(cursor.getColumnIndex("date")));
                message.setLink(cursor.getString(cursor.getColumnIndex("link")));
                message.setEndDate(cursor.getString(cursor
                        .getColumnIndex("endDate")));
                messageList.addMessage(message);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return messageList;
    }

}

package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.NewsMessagesSchema;
import com.valdefen.valdefen.objects.rss.NewsMessage;
import com.valdefen.valdefen.objects.rss.NewsMessageList;

/**
 * Implements interface {@link NewsMessagesDao} to store and read items from news messages
 * store of database.
 */
public class NewsMessagesDaoImpl extends DbContentProvider implements NewsMessagesSchema,
        NewsMessagesDao {

    public NewsMessagesDaoImpl(SQLiteDatabase database, DatabaseManager databaseManager) {
        super(database, databaseManager);
    }

    /**
     * Deletes all {@link NewsMessage}s from the current data store and then insert all
     * news messages of the given {@link NewsMessageList}.
     * 
     * @param newsMessageList
     *            The NewsMessages to update.
     */
    @Override
    public synchronized void updateNewsMessages(NewsMessageList newsMessageList) {
        // Delete old items from the table and add the given message data.
        mDb.execSQL("DELETE FROM newsMessages");
        // The argument must not be null: the table is already empty when getMessageList is called.
        for (NewsMessage newsMessage : newsMessageList.getMessageList()) {
            ContentValues values = new ContentValues();
            values.put("title", newsMessage.getTitle());
            values.put("description", newsMessage.getDescription());
            values.put("link", newsMessage.getLink());
            values.put("content", newsMessage.getContent());
            // Language and image link are optional. They are stored as NULL when absent and are
            // read back only when not NULL.
            if (newsMessage.getLanguage() != null) {
                values.put("language", newsMessage.getLanguage());
            } else {
                values.putNull("language");
            }
            if (newsMessage.getImageLink() != null) {
                values.put("imageLink", newsMessage.getImageLink());
            } else {
                values.putNull("imageLink");
            }
            // Each insert commits on its own, so an exception here leaves the old rows deleted and
            // the rows inserted so far in place.
            mDb.insertOrThrow("newsMessages", null, values);
        }
    }

    /**
     * Returns all stored {@link NewsMessage}s in a {@link NewsMessageList} or null if no
     * data exists.
     * 
     * @return The stored {@link NewsMessage}s in a {@link NewsMessageList}, otherwise null.
     */
    @Override
    public synchronized NewsMessageList getNewsMessages() {
        // Null, not an empty list, when no messages are stored.
        NewsMessageList messageList = null;
        Cursor cursor = mDb.rawQuery("SELECT * FROM newsMessages", null);
        if (cursor.moveToFirst()) {
            messageList = new NewsMessageList();
            do {
                NewsMessage message = new NewsMessage();
                message.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                message.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                message.setLink(cursor.getString(cursor.getColumnIndex("link")));
                message.setContent(cursor.getString(cursor.getColumnIndex("content")));
                // NULL columns are skipped, so the message keeps its default language and image
                // link.
                if (!cursor.isNull(cursor.getColumnIndex("language"))) {
                    message.setLanguage(cursor
                            .getString(cursor.getColumnIndex("language")));
                }
                if (!cursor.isNull(cursor.getColumnIndex("imageLink"))) {
                    message.setImageLink(cursor.getString(cursor
                            .getColumnIndex("imageLink")));
                }
                messageList.addMessage(message);
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return messageList;
    }

}

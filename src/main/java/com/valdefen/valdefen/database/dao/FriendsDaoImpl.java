package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.FriendsSchema;
import com.valdefen.valdefen.enums.FriendStatus;
import com.valdefen.valdefen.objects.Friend;
import com.valdefen.valdefen.objects.FriendList;
import com.valdefen.valdefen.statics.Logger;

/**
 * Implements interface {@link FriendsDao} to store, read and delete items in friends store
 * of database.
 */
public class FriendsDaoImpl extends DbContentProvider implements FriendsSchema, FriendsDao {

	public FriendsDaoImpl(SQLiteDatabase database, DatabaseManager databaseManager) {
		super(database, databaseManager);
	}

	/**
	 * Inserts the given {@link Friend} into the friends store.
	 * 
	 * @param friend
	 *            The {@link Friend} to insert.
	 * @return The row id of the inserted {@link Friend}.
	 */
	@Override
	public long insertFriend(Friend friend) {
		// Insert the passed friend into the table and return the row id.
		ContentValues values = getContentValuesFromFriend(friend);
		// insertOrThrow raises an SQLException when the insert fails instead of returning -1, so
		// callers must handle the exception. The "id" null-column hack never applies because id is
		// always put.
		long rowId = mDb.insertOrThrow("friends", "id", values);
		// Log operations successfully done.
		if (rowId > 0) {
			Logger.logInfo("Friend inserted: " + friend.getId() + ", " + friend.getName()
					+ ", " + friend.getStatus().name() + ", " + rowId);
		}
		return rowId;
	}

	/**
	 * Updates the {@link Friend} with matching id in the friends database with
	 * the data in the given {@link Friend}.
	 * 
	 * @param friend
	 *            The {@link Friend} holding the new data.
	 * @return The number of rows affected.
	 */
	@Override
	public int updateFriend(Friend friend) {
		// Create ContentValues from given friend and update with the information
		// into the table.
		ContentValues values = getContentValuesFromFriend(friend);
		// Matches on id only and writes every column again, id included. If no row has that id, 0
		// is returned and nothing is inserted.
		int rowsAffected = mDb.update("friends", values, "id=?",
				new String[] { String.valueOf(friend.getId()) });
		// Log operations successfully done.
		if (rowsAffected > 0) {
			Logger.logInfo("Friend updated: " + friend.getId() + ", " + friend.getName()
					+ ", " + friend.getStatus().name() + ", " + rowsAffected);
		}
		return rowsAffected;
	}

	/**
	 * Returns the {@link ContentValues} corresponding to the given
	 * {@link Friend} instance.
	 * 
	 * @param friend
	 *            The {@link Friend} to extract the {@link ContentValues} from.
	 * @return The {@link ContentValues} corresponding to the given
	 *         {@link Friend}.
	 */
	private ContentValues getContentValuesFromFriend(Friend friend) {
		ContentValues values = new ContentValues();
		// The id is written by the caller, not assigned by the table, so the same id is the key
		// for update, delete and lookup.
		values.put("id", friend.getId());
		values.put("name", friend.getName());
		// Status is stored as the enum ordinal. Reordering or inserting FriendStatus constants
		// changes the meaning of every stored row and of the status queries below.
		values.put("status", friend.getStatus().ordinal());
		// Stored as 1/0 because SQLite has no boolean type; getFriendFromCursor treats only 1 as
		// true.
		values.put("hasAvatar", friend.hasAvatar() ? 1 : 0);
		// NULL is put explicitly so that an update clears a previously stored birth date. Leaving
		// the key out would keep the old value.
		if (friend.getBirthYear() != null) {
			values.put("birthDate", friend.getBirthYear());
		} else {
			values.putNull("birthDate");
		}
		if (friend.getCity() != null) {
			values.put("city", friend.getCity());
		} else {
			values.putNull("city");
		}
		return values;
	}

	/**
	 * Returns true if a corresponding {@link Friend} with the given id does
	 * exist in the friends store.
	 * 
	 * @param id
	 *            The id of the {@link Friend} to check.
	 * @return True if the corresponding {@link Friend} does exist in the
	 *         database, otherwise false.
	 */
	@Override
	public boolean isFriendExisting(int id) {
		// Check whether a row with the given id exists in the friends table.
		Cursor c = mDb.rawQuery("SELECT 1 FROM friends WHERE id=?",
				new String[] { String.valueOf(id) });
		// moveToFirst is false on an empty result, so this is true only when a row with the id was
		// found.
		boolean exists = c.moveToFirst();
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return exists;
	}

	/**
	 * Deletes the {@link Friend} with the matching id from the friends store.
	 * 
	 * @param id
	 *            The id of the {@link Friend} to delete.
	 * @return The number of rows affected.
	 */
	@Override
	public int deleteFriend(int id) {
		// Delete the corresponding friend from the table.
		int rowsAffected = mDb.delete("friends", "id=?",
				new String[] { String.valueOf(id) });
		// Log operations successfully done.
		if (rowsAffected > 0) {
			Logger.logInfo("Friend deleted: " + id + ", " + rowsAffected);
		}
		return rowsAffected;
	}

	/**
	 * Deletes all {@link Friend}s from the friends store.
	 * 
	 * @return The number of rows affected.
	 */
	@Override
	public int deleteFriends() {
		// Delete all data from the table.
		int rowsAffected = mDb.delete("friends", null, null);
		// Log operations successfully done.
		Logger.logInfo("Friends deleted: " + rowsAffected);
		return rowsAffected;
	}

	/**
	 * Returns the {@link Friend} with matching id from the stored friends or
	 * null if the corresponding {@link Friend} doesn't exist.
	 * 
	 * @param id
	 *            The id of the {@link Friend}.
	 * @return The {@link Friend} with the corresponding id or null if the
	 *         corresponding {@link Friend} couldn't be found.
	 */
	@Override
	public Friend getFriend(int id) {
		// Execute the query to select the corresponding friend from the friends
		// table and read the data into a friend.
		Friend friend = null;
		Cursor c = mDb.rawQuery("SELECT * FROM friends WHERE id=?",
				new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			friend = getFriendFromCursor(c);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return friend;
	}

	/**
	 * Returns all stored {@link Friend}s in a {@link FriendList} or null if no
	 * data exists.
	 * 
	 * @return The stored {@link Friend}s in a {@link FriendList}, otherwise
	 *         null.
	 */
	@Override
	public FriendList getFriends() {
		// Stays null when the table is empty, so callers must check for null rather than for an
		// empty list.
		FriendList friends = null;
		Cursor c = mDb.rawQuery("SELECT * FROM friends", null);
		if (c.moveToFirst()) {
			friends = new FriendList();
			do {
				friends.addFriend(getFriendFromCursor(c));
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return friends;
	}

	/**
	 * Counts the stored friends whose status ordinal equals the given status. COUNT(*) always
	 * returns one row, so 0 is returned when none match.
	 */
	@Override
	public int getFriendCountByStatus(FriendStatus status) {
		int count = 0;
		Cursor c = mDb.rawQuery("SELECT COUNT(*) FROM friends WHERE status=?",
				new String[] { String.valueOf(status.ordinal()) });
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return count;
	}

	/**
	 * Returns the stored {@link Friend}s with the given {@link FriendStatus} in
	 * a {@link FriendList} or null if no data exists.
	 * 
	 * @return The stored {@link Friend}s with the given {@link FriendStatus} in
	 *         a {@link FriendList}, otherwise null.
	 */
	@Override
	public FriendList getFriendsByStatus(FriendStatus friendStatus) {
		FriendList friendsByStatus = null;
		Cursor c = mDb.rawQuery("SELECT * FROM friends WHERE status=?",
				new String[] { String.valueOf(friendStatus.ordinal()) });
		if (c.moveToFirst()) {
			friendsByStatus = new FriendList();
			do {
				friendsByStatus.addFriend(getFriendFromCursor(c));
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return friendsByStatus;
	}

	/**
	 * Returns the stored {@link Friend}s that should be shown on the friends
	 * view in a {@link FriendList} or null if no data exists.
	 * 
	 * @return The stored {@link Friend}s with status friendship, requested or
	 *         requesting in a {@link FriendList}, otherwise null.
	 */
	@Override
	public FriendList getFriendsToShow() {
		// ORDER BY status sorts by ordinal, so the groups appear in the declaration order of the
		// three statuses in FriendStatus. COLLATE NOCASE sorts names within a group without regard
		// to case.
		FriendList friendsToShow = null;
		// Select the friends with one of the shown statuses, ordered by status
		// and name.
		Cursor c = mDb.rawQuery("SELECT * FROM friends WHERE status=? OR status=? OR status=? ORDER BY status, name COLLATE NOCASE",
				new String[] {
				String.valueOf(FriendStatus.FRIENDSHIP.ordinal()),
				String.valueOf(FriendStatus.REQUESTED.ordinal()),
				String.valueOf(FriendStatus.REQUESTING.ordinal()) });
		if (c.moveToFirst()) {
			friendsToShow = new FriendList();
			do {
				friendsToShow.addFriend(getFriendFromCursor(c));
			} while (c.moveToNext());
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return friendsToShow;
	}

	/**
	 * Takes the values of the given {@link Cursor} and returns a
	 * {@link Friend}.
	 * 
	 * @param cursor
	 *            The {@link Cursor} containing the values for the
	 *            {@link Friend}.
	 * @return The {@link Friend} with the values from the cursor.
	 */
	private Friend getFriendFromCursor(Cursor cursor) {
		Friend friend = new Friend();
		friend.setId(cursor.getInt(cursor.getColumnIndex("id")));
		friend.setName(cursor.getString(cursor.getColumnIndex("name")));
		// The stored ordinal must lie within FriendStatus.values(), otherwise the array index
		// throws.
		friend.setStatus(FriendStatus.values()[cursor.getInt(cursor
				.getColumnIndex("status"))]);
		friend.setHasAvatar(cursor.getInt(cursor.getColumnIndex("hasAvatar")) == 1);
		// NULL columns are skipped, so the Friend keeps its default for birth date and city.
		if (!cursor.isNull(cursor.getColumnIndex("birthDate"))) {
			friend.setBirthYear(cursor.getString(cursor
					.getColumnIndex("birthDate")));
		}
		if (!cursor.isNull(cursor.getColumnIndex("city"))) {
			friend.setCity(cursor.getString(cursor.getColumnIndex("city")));
		}
		return friend;
	}
}

package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.TripPicturesSchema;
import com.valdefen.valdefen.enums.TripPictureStatus;
import com.valdefen.valdefen.objects.TripPicture;
import com.valdefen.valdefen.objects.TripPictureList;
import com.valdefen.valdefen.statics.Logger;

public class TripPicturesDaoImpl extends DbContentProvider implements TripPicturesSchema, TripPicturesDao {

  public TripPicturesDaoImpl(SQLiteDatabase db, DatabaseManager dbManager) {
    super(db, dbManager);
  }

  /**
   * get ContentValues from TripPicture object
   *
   * @param tripPicture TripPicture
   * @return ContentValues
   */
  private ContentValues getContentValuesFromTripPicture(TripPicture tripPicture) {
    ContentValues initialValues = new ContentValues();

    initialValues.put("link", tripPicture.getLink());
    if(tripPicture.getRemoteLink() == null) {
      initialValues.putNull("remoteLink");
    } else {
      initialValues.put("remoteLink", tripPicture.getRemoteLink());
    }
    if(tripPicture.getLat() != null && tripPicture.getLon() != null) {
      initialValues.put("lat", tripPicture.getLat());
      initialValues.put("lon", tripPicture.getLon());
    } else {
      initialValues.putNull("lat");
      initialValues.putNull("lon");
    }
    initialValues.put("date", tripPicture.getDateTime());
    initialValues.put("status", tripPicture.getStatus().ordinal());
    initialValues.put("tripFK", tripPicture.getTripId());

    return initialValues;
  }

  /**
   * insert a picture to a trip
   *
   * @param tripPicture TripPicture
   * @return new trip picture id
   */
  @Override
  public long insertPictureToTrip(TripPicture tripPicture) {
    ContentValues initialValues = getContentValuesFromTripPicture(tripPicture);

    // insertOrThrow throws on failure instead of returning -1, so the log runs for every
    // successful insert.
    long newTripPictId = mDb.insertOrThrow("tripPicturesTable", "id", initialValues);

    if (newTripPictId > 0) {
      Logger.logInfo("TripPicture inserted: " + tripPicture.getTripId() + ", " + tripPicture.getLink() + " - " + newTripPictId);
    }

    return newTripPictId;
  }

  /**
   * Mirrors getContentValuesFromTripPicture. A stored status outside TripPictureStatus.values()
   * throws ArrayIndexOutOfBoundsException. If either coordinate is NULL, both come back null.
   */
  private TripPicture getTripPictureFromCursor(Cursor cursor) {
    TripPicture tripPicture = new TripPicture();
    tripPicture.setId(cursor.getInt(cursor.getColumnIndex("id")));
    tripPicture.setLink(cursor.getString(cursor.getColumnIndex("link")));
    if(cursor.isNull(cursor.getColumnIndex("remoteLink"))){
      tripPicture.setRemoteLink(null);
    } else {
      tripPicture.setRemoteLink(cursor.getString(cursor.getColumnIndex("remoteLink")));
    }
    if(cursor.isNull(cursor.getColumnIndex("lat")) || cursor.isNull(cursor.getColumnIndex("lon"))){
      tripPicture.setLat(null);
      tripPicture.setLon(null);
    } else {
      tripPicture.setLat(cursor.getFloat(cursor.getColumnIndex("lat")));
      tripPicture.setLon(cursor.getFloat(cursor.getColumnIndex("lon")));
    }
    tripPicture.setDateTime(cursor.getString(cursor.getColumnIndex("date")));
    tripPicture.setStatus(TripPictureStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))]);
    tripPicture.setTripId(cursor.getInt(cursor.getColumnIndex("tripFK")));
    return tripPicture;
  }

  /**
   * get trip pictures list by tripId
   *
   * @param tripId int
   * @param unUploadedOnly boolean
   * @return TripPictureList or null if none found
   */
  @Override
  public TripPictureList getTripPicturesFromTripId(int tripId, boolean unUploadedOnly) {
    TripPictureList tripPictureList = null;

    String where = "";
    if(unUploadedOnly) {
      where += " WHERE tripFK=?";
      where += " AND status=" + TripPictureStatus.LOCAL.ordinal();
    } else {
      where += " WHERE tripFK=? AND status<>" + TripPictureStatus.DELETED.ordinal();
    }

    String selectQuery = "SELECT * FROM tripPicturesTable" +
                          where;
    // Only tripId is bound. The status filter is built into the SQL text.
    String selectionArgs[] = new String[] {String.valueOf(tripId)};

    Cursor cursor = mDb.rawQuery(selectQuery, selectionArgs);

    if (cursor.moveToFirst()) {
      tripPictureList = new TripPictureList();
      do {
        tripPictureList.addPicture(getTripPictureFromCursor(cursor));
      } while (cursor.moveToNext());
    }
    // The cursor is closed before returning, so the returned list holds only mapped objects.
    if (cursor != null && !cursor.isClosed()) { cursor.close(); }

    return tripPictureList;
  }

  /**
   * get trip pictures marked as deleted
   *
   * @return TripPictureList or null if none found
   */
  @Override
  public TripPictureList getDeletedTripPictures() {
    TripPictureList tripPictureList = null;

    String where = " WHERE status=?";

    String selectQuery = "SELECT * FROM tripPicturesTable" +
                          where;

    String selectionArgs[] = new String[] {String.valueOf(TripPictureStatus.DELETED.ordinal())};

    Cursor cursor = mDb.rawQuery(selectQuery, selectionArgs);

    if (cursor.moveToFirst()) {
      tripPictureList = new TripPictureList();
      do {
        tripPictureList.addPicture(getTripPictureFromCursor(cursor));
      } while (cursor.moveToNext());
    }
    if (cursor != null && !cursor.isClosed()) { cursor.close(); }

    return tripPictureList;
  }

  /**
   * check if a trip picture exists by link & trip id
   *
   * @param tripId int
   * @param tripPict TripPicture
   * @return boolean true if already exists
   */
  private boolean isTripPictureExists(int tripId, TripPicture tripPict) {
    String query = "SELECT 1" +
        " FROM tripPicturesTable WHERE tripFK=? AND link=?";
    String[] args = new String[] { String.valueOf(tripId), tripPict.getLink() };

    Cursor cursor = mDb.rawQuery(query, args);
    boolean result = cursor.moveToFirst();
    if (cursor != null && !cursor.isClosed()) { cursor.close(); }

    return result;
  }

  /**
   * insert trip pictures or modify existing by link & trip id
   *
   * @param tripId int
   * @param tripPictureList TripPictureList
   */
  @Override
  public void insertOrUpdateTripPictures(int tripId, TripPictureList tripPictureList) {
    // A null or empty list does nothing. Each picture object passed in is changed in place: its
    // tripId is set, and existing ones are set to SYNCED.
    if(tripPictureList != null && tripPictureList.getPictures() != null && tripPictureList.getPictures().size() != 0) {
      for(TripPicture tripPicture: tripPictureList.getPictures()) {
        tripPicture.setTripId(tripId); //ensure that picture is assigned to the correct trip

        // The check and the write are not wrapped in a transaction.
        if(isTripPictureExists(tripId, tripPicture)) {
          // Only pictures already present are forced to SYNCED. New ones are inserted with the
          // status they carry.
          tripPicture.setStatus(TripPictureStatus.SYNCED);
          updateTripPicture(tripPicture);
        } else {
          insertPictureToTrip(tripPicture);
        }
      }
    }
  }
  /**
   * get trip picture count from a trip
   *
   * @param tripId int
   * @return int count
   */
  @Override
  public synchronized int getTripPictureCountFromTripId(int tripId) {
    int result = 0;

    String selectQuery = "SELECT COUNT(*) FROM tripPicturesTable" +
        " WHERE tripFK=?";

    String[] selectionArgs = new String[] { String.valueOf(tripId) };

    Cursor cursor = mDb.rawQuery(selectQuery, selectionArgs);

    if (cursor.moveToFirst()) {
      result = cursor.getInt(0);
    }
    if (cursor != null && !cursor.isClosed()) {cursor.close();}

    return result;
  }

  /**
   * remove pictures with null link/remotelink
   * @return int - deleted trip pictures
   */
  @Override
  public int removePicturesWithNullName() {
    String where = "link IS NULL" + " AND " + "remoteLink IS NULL";

    int rowsAffected = mDb.delete("tripPicturesTable", where, new String[]{});

    if (rowsAffected > 0) {
      Logger.logInfo("TripPictures with invalid name deleted: " + rowsAffected);
    }
    return rowsAffected;
  }

  /**
   * delete trip picture
   *
   * @param tripPicture
   * @return int - deleted trip pictures
   */
  @Override
  public int deleteTripPicture(TripPicture tripPicture) {
    String where = "id=?";

    int rowsAffected = mDb.delete("tripPicturesTable", where, new String[]{String.valueOf(tripPicture.getId())});

    if (rowsAffected > 0) { Logger.logInfo("TripPicture deleted: " + tripPicture.getId()  + ", " + rowsAffected); }

    return rowsAffected;
  }

  /**
   * delete trip pictures from trip
   *
   * @param tripId
   * @return int - deleted trip pictures
   */
  @Override
  public int deleteTripPicturesFromTrip(int tripId) {
    String where = "tripFK=?";

    int rowsAffected = mDb.delete("tripPicturesTable", where, new String[]{String.valueOf(tripId)});

    if (rowsAffected > 0) { Logger.logInfo("TripPictures deleted from trip: " + tripId  + ", " + rowsAffected); }

    return rowsAffected;
  }

  /**
   * update trip picture by link & trip id
   *
   * @param tripPicture TripPicture
   * @return int updated trip pictures
   */
  @Override
  public synchronized int updateTripPicture(TripPicture tripPicture) {
    ContentValues initialValues = getContentValuesFromTripPicture(tripPicture);

    // Rows are matched by link and tripFK, so a picture with the same link in another trip is
    // left alone.
    String where = "link=? AND tripFK=?";

    int rowsAffected = mDb.update("tripPicturesTable", initialValues, where, new String[]{String.valueOf(tripPicture.getLink()), String.valueOf(tripPicture.getTripId())});

    if (rowsAffected > 0) { Logger.logInfo("TripPicture updated: " + tripPicture.getId() + ", " + tripPicture.getLink()); }

    return rowsAffected;
  }

  /**
   * update fk for trip pictures
   *
   * @param oldTripId   int
   * @param newTripId   int
   */
  @Override
  public void updateTripPicturesFK(int oldTripId, int newTripId) {
    ContentValues initialValues = new ContentValues();
    initialValues.put("tripFK", newTripId);

    String where = "tripFK=?";

    int rowsAffected = mDb.update("tripPicturesTable", initialValues, where, new String[]{String.valueOf(oldTripId)});

    if (rowsAffected > 0) { Logger.logInfo("LocationItems from tripFK: " + oldTripId + " updated to:" + newTripId); }
  }
}

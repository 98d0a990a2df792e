/*
 * Stores and reads trips in the SQLite "trips" table. Writes go through getContentValuesFromTrip
 * and reads through getTripFromCursor, so the two must agree on columns, with enums stored as
 * ordinals and booleans as 0 or 1. Read queries left-join tripPicturesTable to derive a per-trip
 * hasPhoto flag. Deleting a trip also removes its location items and pictures in one transaction.
 * All methods except getTripFromCursor are synchronized on the instance, so those calls on one
 * object do not interleave.
 */
package com.valdefen.valdefen.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdefen.valdefen.database.DatabaseManager;
import com.valdefen.valdefen.database.DbContentProvider;
import com.valdefen.valdefen.database.schemas.TripsSchema;
import com.valdefen.valdefen.enums.TripShareType;
import com.valdefen.valdefen.enums.TripStatus;
import com.valdefen.valdefen.objects.Trip;
import com.valdefen.valdefen.objects.TripList;
import com.valdefen.valdefen.statics.Logger;

public class TripsDaoImpl extends DbContentProvider implements TripsSchema, TripsDao {

  public TripsDaoImpl(SQLiteDatabase db, DatabaseManager dbManager) {
    super(db, dbManager);
  }

  /**
   * insert trip
   *
   * @param trip Trip
   * @return new trip id
   */
  @Override
  public synchronized long insertTrip(Trip trip) {
    ContentValues initialValues = getContentValuesFromTrip(trip);

    // insertOrThrow raises an SQLException on failure instead of returning -1, so the check below
    // only decides whether to log and re-read the id.
    long newTripId = mDb.insertOrThrow("trips", "id", initialValues);

    if (newTripId > 0) {
      Logger.logInfo("Trip inserted: " + newTripId  + ", " + trip.getName() + ", " + trip.getStartDate());
      // Replaces the returned row id with MAX(id) as read right after the insert. The synchronized
      // lock keeps other synchronized writers on this instance from adding a row in between.
      newTripId = getLastTripId();
    }

    return newTripId;
  }

  /**
   * update trip
   *
   * @param trip Trip
   * @return int updated trip
   */
  @Override
  public synchronized int updateTrip(Trip trip) {
    ContentValues initialValues = getContentValuesFromTrip(trip);

    String where = "id=?";

    // Rows are matched by id alone. A trip whose id is not in the table updates 0 rows, and
    // nothing is logged.
    int rowsAffected = mDb.update("trips", initialValues, where, new String[]{String.valueOf(trip.getId())});

    if (rowsAffected > 0) {Logger.logInfo("Trip updated: " + trip.getId() + ", " + trip.getName() + ", " + trip.getStartDate()); }

    return rowsAffected;
  }

  /**
   * get ContentValues from Trip object
   *
   * @param trip Trip
   * @return ContentValues
   */
  private ContentValues getContentValuesFromTrip(Trip trip) {
    // Every column is written, so an update overwrites the whole row. Nullable fields (token,
    // bikeId, description, categoryId, campaignCategoryId) go in as explicit NULLs, so saving a
    // trip where they are null clears the stored values.
    ContentValues initialValues = new ContentValues();

    initialValues.put("name", trip.getName());
    initialValues.put("startDate", trip.getStartDate());
    initialValues.put("duration", trip.getDuration());
    initialValues.put("distance", trip.getDistance());
    // Booleans are stored as 1 or 0, and getTripFromCursor reads them back as true only when the
    // value equals 1.
    initialValues.put("shared", (trip.isShared() ? 1 : 0));
    initialValues.put("maxSpeed", trip.getMaxSpeed());
    initialValues.put("synchronized", (trip.isSynchronized() ? 1 : 0));
    // Enums are stored by ordinal and read back with values()[n]. Reordering or inserting
    // TripStatus or TripShareType constants changes the meaning of rows already stored.
    initialValues.put("status", trip.getStatus().ordinal());
    initialValues.put("shareType", trip.getShareType().ordinal());
    if(trip.getToken() != null) {
      initialValues.put("token", trip.getToken());
    } else {
      initialValues.putNull("token");
    }
    initialValues.put("timeStamp", trip.getTimeStamp());
    if(trip.getBikeId() != null) {
      initialValues.put("bikeId", trip.getBikeId());
    } else {
      initialValues.putNull("bikeId");
    }
    initialValues.put("serverPhotoCount", trip.getServerPhotoCount());
    if (trip.getDescription() != null) {
      initialValues.put("description", trip.getDescription());
    } else {
      initialValues.putNull("description");
    }
    if(trip.getCategoryId() != null) {
      initialValues.put("categoryId", trip.getCategoryId());
    } else {
      initialValues.putNull("categoryId");
    }
    if(trip.getCampaignCategoryId() != null) {
      initialValues.put("campaignCategoryId", trip.getCampaignCategoryId());
    } else {
      initialValues.putNull("campaignCategoryId");
    }

    return initialValues;
  }

  /**
   * delete trip
   *
   * @param tripId int
   * @return int
   */
  @Override
  public synchronized int deleteTrip(int tripId) {
    // The child rows in locationItems and tripPicturesTable are removed before the trip row. If
    // any delete throws, endTransaction runs without setTransactionSuccessful, and all three
    // deletes are rolled back together.
    mDb.beginTransaction();
    int rowsAffected;
    try {
      rowsAffected = mDb.delete("locationItems", "tripFK=?", new String[]{String.valueOf(tripId)});
      if (rowsAffected > 0) { Logger.logInfo("Location items deleted: " + tripId  + ", " + rowsAffected); }

      rowsAffected = mDb.delete("tripPicturesTable", "tripFK=?", new String[]{String.valueOf(tripId)});
      if (rowsAffected > 0) { Logger.logInfo("TripPictures deleted from trip: " + tripId  + ", " + rowsAffected); }

      String where = "id=?";
      rowsAffected = mDb.delete("trips", where, new String[]{String.valueOf(tripId)});
      if (rowsAffected > 0) { Logger.logInfo("Trip deleted: " + tripId); }

      mDb.setTransactionSuccessful();
    } finally {
      mDb.endTransaction();
    }

    // rowsAffected is overwritten by each delete, so the value returned is the count of rows
    // removed from the trips table only. Child rows are not included.
    return rowsAffected;
  }

  /**
   * delete synchronized trips (trips that have a token)
   *
   * @return int
   */
  @Override
  public synchronized int deleteSynchronizedTrips() {
    //delete trip from trips table where token is present (=synchronized)
    int rowsAffected = mDb.delete("trips", "token IS NOT NULL", null);
    // Unlike the other writers here, this logs even when no rows were deleted.
    Logger.logInfo("Synchronized trips deleted: " + rowsAffected);
    return rowsAffected;
  }

  /**
   * get last trip id from table trips
   *
   * @return int Trip id (0 if not found)
   */
  @Override
  public synchronized int getLastTripId() {
    int result = 0;

    String selectQuery = "SELECT MAX(id) FROM trips";

    Cursor cursor = mDb.rawQuery(selectQuery, null);

    // MAX(id) over an empty table still returns one row holding NULL, and getInt on that NULL
    // gives 0. So the result is 0 when there are no trips.
    if (cursor.moveToFirst()) {
      result = cursor.getInt(0);
    }
    if (cursor != null && !cursor.isClosed()) {cursor.close();}

    return result;
  }

  /**
   * check if a trip with this token exists
   *
   * @param tripToken String tripToken
   * @return boolean true if already exists
   */
  @Override
  public synchronized boolean isTripExisting(String tripToken) {
    String query = "SELECT 1" +
                    " FROM trips" +
                    " WHERE token=?";
    String[] args = new String[] {tripToken};

    Cursor cursor = mDb.rawQuery(query, args);
    boolean result = cursor.moveToFirst();
    if (cursor != null && !cursor.isClosed()) {cursor.close();}

    return result;
  }

  /**
   * get trip from tripId
   *
   * @param tripId int
   * @return TripObject if found or null if trip not found
   */
  @Override
  public synchronized Trip getTrip(int tripId) {
    Trip trip = null;

    // The LEFT JOIN keeps trips without pictures, and GROUP BY folds the one row per picture back
    // into one row per trip. For example, a trip with three pictures joins to three rows that
    // group into one with hasPhoto 1. A trip with none gives one row with a NULL picture id, so
    // hasPhoto is 0.
    String query = "SELECT trips.*" +
                    " ,CASE WHEN tripPicturesTable.id NOT NULL THEN 1 ELSE 0 END AS hasPhoto" +
                    " FROM trips LEFT JOIN tripPicturesTable ON trips.id=tripPicturesTable.tripFK" +
                    " WHERE trips.id=?" + " GROUP BY trips.id";
    String[] args = new String[] {String.valueOf(tripId)};

    Cursor cursor = mDb.rawQuery(query, args);
    if(cursor.moveToFirst()) {
      trip = getTripFromCursor(cursor);
    }
    if (cursor != null && !cursor.isClosed()) {cursor.close();}

    return trip;
  }

  /**
   * get trip from tripToken
   *
   * @param tripToken String
   * @return TripObject if found or null if trip not found
   */
  @Override
  public synchronized Trip getTripByToken(String tripToken) {
    Trip trip = null;

    // This uses the same join and grouping as getTrip but selects by token. If several trips share
    // a token, only the first grouped row is mapped.
    String query = "SELECT trips.*" +
                    " ,CASE WHEN tripPicturesTable.id NOT NULL THEN 1 ELSE 0 END AS hasPhoto" +
                    " FROM trips LEFT JOIN tripPicturesTable ON trips.id=tripPicturesTable.tripFK" +
                    " WHERE trips.token=?" + " GROUP BY trips.id";
    String[] args = new String[] {tripToken};

    Cursor cursor = mDb.rawQuery(query, args);
    if(cursor.moveToFirst()) {
      trip = getTripFromCursor(cursor);
    }
    if (cursor != null && !cursor.isClosed()) {cursor.close();}

    return trip;
  }

  /**
   * get complete list of trips ordered by date desc
   * @param unsyncOnly boolean
   * @param withoutDeleted boolean
   * @return tripList
   */
  @Override
  public synchronized TripList getTrips(boolean unsyncOnly, boolean withoutDeleted) {
    TripList tripList = null;

    String where = "";
    // The clause is assembled from the two flags. Both true gives " WHERE trips.synchronized=0
    // AND trips.status<>" followed by the DELETED ordinal. Only one true gives that condition
    // alone. Both false leaves the clause empty, so every trip is listed.
    if(unsyncOnly || withoutDeleted){
      where += " WHERE ";
      if (unsyncOnly) where += "trips.synchronized=0 ";
      if (unsyncOnly && withoutDeleted) where += " AND ";
      if (withoutDeleted) where += "trips.status<>" + TripStatus.DELETED.ordinal(); //remove delete trip
    }

    String selectQuery = "SELECT trips.*" +
                          " ,CASE WHEN tripPicturesTable.id NOT NULL THEN 1 ELSE 0 END AS hasPhoto" +
                          " FROM trips LEFT JOIN tripPicturesTable ON trips.id=tripPicturesTable.tripFK" +
                          where + " GROUP BY trips.id ORDER BY trips.startDate DESC"; //order by date DESC

    // No selection args are passed because the only values in the WHERE clause are inlined as
    // literals.
    Cursor cursor = mDb.rawQuery(selectQuery, null);

    // Returns null rather than an empty TripList when no trip matches, so callers must check for
    // null.
    if (cursor.moveToFirst()) {
      tripList = new TripList();
      do {
        tripList.addTrip(getTripFromCursor(cursor));
      } while (cursor.moveToNext());
    }
    if (cursor != null && !cursor.isClosed()) {cursor.close();}

    return tripList;
  }

  /**
   * get Trip Object from Cursor
   *
   * @param cursor cursor
   * @return Trip
   */
  @Override
  public Trip getTripFromCursor(Cursor cursor) {
    // This method requires a cursor already positioned on a row that has every trips column plus
    // the hasPhoto alias. getTrip, getTripByToken and getTrips each select trips.* with hasPhoto
    // for this reason.
    Trip trip = new Trip();
    trip.setId(cursor.getInt(cursor.getColumnIndex("id")));
    trip.setName(cursor.getString(cursor.getColumnIndex("name")));
    trip.setStartDate(cursor.getString(cursor.getColumnIndex("startDate")));
    trip.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
    trip.setDistance(cursor.getInt(cursor.getColumnIndex("distance")));
    trip.setShared((cursor.getInt(cursor.getColumnIndex("shared")) == 1));
    trip.setMaxSpeed(cursor.getInt(cursor.getColumnIndex("maxSpeed")));
    trip.setSynchronized((cursor.getInt(cursor.getColumnIndex("synchronized")) == 1));
    // A stored ordinal outside the enum's range makes values()[n] throw an
    // ArrayIndexOutOfBoundsException.
    trip.setStatus(TripStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))]);
    trip.setShareType(TripShareType.values()[cursor.getInt(cursor.getColumnIndex("shareType"))]);
    // Nullable columns are only copied when non-NULL, so for a NULL column the Trip keeps whatever
    // value its constructor gave it.
    if(!cursor.isNull(cursor.getColumnIndex("token"))) trip.setToken(cursor.getString(cursor.getColumnIndex("token")));
    trip.setTimeStamp(cursor.getString(cursor.getColumnIndex("timeStamp")));
    if(!cursor.isNull(cursor.getColumnIndex("bikeId"))) trip.setBikeId(cursor.getInt(cursor.getColumnIndex("bikeId")));
    if(!cursor.isNull(cursor.getColumnIndex("description"))) trip.setDescription(cursor.getString(cursor.getColumnIndex("description")));

    trip.setServerPhotoCount(cursor.getInt(cursor.getColumnIndex("serverPhotoCount")));

    // hasPhoto is the computed join column, not a stored field of the trips table.
    trip.setHasPhoto(cursor.getInt(cursor.getColumnIndex("hasPhoto")) == 1);
    if(!cursor.isNull(cursor.getColumnIndex("categoryId"))) trip.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
    if(!cursor.isNull(cursor.getColumnIndex("campaignCategoryId"))) trip.setCampaignCategoryId(cursor.getInt(cursor.getColumnIndex("campaignCategoryId")));

    return trip;
  }
}

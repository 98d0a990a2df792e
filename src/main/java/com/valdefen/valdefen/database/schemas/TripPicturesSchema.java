/*
 * Table name, column names and CREATE TABLE statement for pictures attached to a trip through
 * tripFK, which references the trips table's id.
 */
package com.valdefen.valdefen.database.schemas;

public interface TripPicturesSchema {

    String tripPicturesTable = "tripPicturesTable";

    String colId = "id";
    String colLink = "link";
    String colRemoteLink = "remoteLink";
    String colDate = "date";
    String colLon = "lon";
    String colLat = "lat";
    String colStatus = "status";
    String colTripFK = "tripFK";

    /**
     * The stored table name is tripPicturesTable, not tripPictures; status and tripFK are the only
     * required columns besides the auto-assigned id.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tripPicturesTable + " (" +
            colId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            colLink + " TEXT, " +
            colRemoteLink + " TEXT, " +
            colDate + " TEXT, " +
            colLat + " REAL, " +
            colLon + " REAL, " +
            colStatus + " INTEGER NOT NULL, " +
            colTripFK + " INTEGER NOT NULL, " +
            "FOREIGN KEY (" + colTripFK + ") REFERENCES " + TripsSchema.tripsTable + " (" + TripsSchema.colId + "));";
}

/*
 * Table name, column names and CREATE TABLE statement for recorded location points, each tied by
 * tripFK to a row of the trips table.
 */
package com.valdefen.valdefen.database.schemas;

public interface LocationItemsSchema {

    String locationItemsTable = "locationItems";

    String colId = "id";
    String colDate = "date";
    String colLat = "lat";
    String colLon = "lon";
    String colAccuracy = "accuracy";
    String colSpeed = "speed";
    String colAltitude = "alt";
    String colTripFK = "tripFK";


    /**
     * AUTOINCREMENT makes SQLite assign ids that are never reused after a delete; lat, lon and
     * accuracy are TEXT, so they compare and sort as text unless cast.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + locationItemsTable + " (" +
            colId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            colDate + " TEXT NOT NULL, " +
            colLat + " TEXT NOT NULL, " +
            colLon + " TEXT NOT NULL, " +
            colAccuracy + " TEXT NOT NULL, " +
            colSpeed + " INTEGER NOT NULL, " +
            colAltitude + " INTEGER NOT NULL, " +
            colTripFK  + " INTEGER NOT NULL, " +

            "FOREIGN KEY (" + colTripFK + ") REFERENCES " + TripsSchema.tripsTable + " (" + TripsSchema.colId + "));";
}

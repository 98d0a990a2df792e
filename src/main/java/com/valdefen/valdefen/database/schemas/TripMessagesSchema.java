/*
 * Table name, column names and CREATE TABLE statement for trip messages; like newsMessages it has
 * no id column.
 */
package com.valdefen.valdefen.database.schemas;

public interface TripMessagesSchema {

    String tripMessagesTable = "tripMessages";

    String colTitle = "title";
    String colDescription = "description";
    String colContent = "content";
    String colLat = "lat";
    String colLon = "lon";
    String colDate = "date";
    String colLink = "link";
    String colEndDate = "endDate";


    /**
     * Every column is nullable TEXT, including lat, lon and both dates, so readers must null-check
     * and parse them.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tripMessagesTable + " (" +
            colTitle + " TEXT, " +
            colDescription + " TEXT, " +
            colContent + " TEXT, " +
            colLat + " TEXT, " +
            colLon + " TEXT, " +
            colDate + " TEXT, " +
            colLink + " TEXT, " +
            colEndDate + " TEXT);";

}

/*
 * Table name, column names and CREATE TABLE statement for events tied to a friend row through
 * friendFK, which references the friends table's id.
 */
package com.valdefen.valdefen.database.schemas;

public interface FriendEventsSchema {

    String friendEventsTable = "friendEvents";

    String colId = "id";
    String colName = "name";
    String colStartDate = "startDate";
    String colDistance = "distance";
    String colDescription = "description";
    /**
     * These column strings keep a col prefix, unlike most columns in the schemas, so write SQL
     * with the constants rather than typed names.
     */
    String colImage = "colImage";
    String colFrom = "colfrom";
    String colTo = "colto";
    String colUrl = "colurl";
    String colFriendFK = "friendFK";

    /**
     * Only name, startDate, distance and friendFK are NOT NULL besides id; the other columns
     * accept null.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + friendEventsTable + " (" +
            colId + " INTEGER PRIMARY KEY NOT NULL, " +
            colName + " TEXT NOT NULL, " +
            colStartDate + " TEXT NOT NULL, " +
            colDistance + " INTEGER NOT NULL, " +
            colDescription + " TEXT, " +
            colImage + " TEXT, " +
            colFrom + " TEXT, " +
            colTo + " TEXT, " +
            colUrl + " TEXT, " +
            colFriendFK + " INTEGER NOT NULL, " +
            "FOREIGN KEY (" + colFriendFK + ") REFERENCES " + FriendsSchema.friendsTable + " (" + FriendsSchema.colId +"));";
}

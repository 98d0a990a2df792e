/*
 * Table name, column names and CREATE TABLE statement for trips belonging to a friend, linked by
 * friendFK to the friends table's id. Several column names match those of the trips table.
 */
package com.valdefen.valdefen.database.schemas;

public interface FriendTripsSchema {

    String friendTripsTable = "friendTrips";

    String colId = "id";
    String colName = "name";
    String colShareType = "shareType";
    String colStartDate = "startDate";
    String colDuration = "duration";
    String colDistance = "distance";
    String colAverageSpeed = "averageSpeed";
    String colMaxSpeed = "maxSpeed";
    /**
     * bike is TEXT here, while the trips table keeps an INTEGER bikeId.
     */
    String colBike = "bike";
    /**
     * liked defaults to 0, so inserts may omit it; every other NOT NULL column needs an explicit
     * value.
     */
    String colLiked = "liked";
    String colFriendFK = "friendFK";

    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + friendTripsTable + " (" +
            colId + " INTEGER PRIMARY KEY NOT NULL, " +
            colName + " TEXT NOT NULL, " +
            colShareType + " INTEGER NOT NULL, " +
            colStartDate + " TEXT NOT NULL, " +
            colDuration + " INTEGER NOT NULL, " +
            colDistance + " INTEGER NOT NULL, " +
            colAverageSpeed + " INTEGER NOT NULL, " +
            colMaxSpeed + " INTEGER NOT NULL, " +
            colBike + " TEXT, " +
            colLiked + " INTEGER NOT NULL DEFAULT 0, " +
            colFriendFK + " INTEGER NOT NULL, " +
            "FOREIGN KEY (" + colFriendFK + ") REFERENCES " + FriendsSchema.friendsTable + " (" + FriendsSchema.colId +"));";

}

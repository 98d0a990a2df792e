/*
 * Table name, column names and CREATE TABLE statement for friends; its id is the target of the
 * friendFK foreign keys in friendEvents and friendTrips.
 */
package com.valdefen.valdefen.database.schemas;

public interface FriendsSchema {
    String friendsTable = "friends";

    String colId = "id";
    String colName = "name";
    String colStatus = "status";
    String colHasAvatar = "hasAvatar";
    String colBirthDate = "birthDate";
    String colCity = "city";

    /**
     * birthDate and city are the only nullable columns.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + friendsTable + " (" +
            colId + " INTEGER PRIMARY KEY NOT NULL, " +
            colName + " TEXT NOT NULL, " +
            colStatus + " INTEGER NOT NULL, " +
            colHasAvatar + " INTEGER NOT NULL, " +
            colBirthDate + " TEXT, " +
            colCity + " TEXT);";
}

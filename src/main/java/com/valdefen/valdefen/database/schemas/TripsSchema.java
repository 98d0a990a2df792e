/*
 * Table name, column names and CREATE TABLE statement for trips; its id is the target of the
 * tripFK foreign keys in locationItems and tripPictures. Ids are assigned by AUTOINCREMENT.
 */
package com.valdefen.valdefen.database.schemas;

public interface TripsSchema {

    String tripsTable = "trips";

    String colId = "id";
    String colName = "name";
    String colStartDate = "startDate";
    String colDuration = "duration";
    String colDistance = "distance";
    String colHasPhoto = "hasPhoto";
    /**
     * The stored column names are shared and synchronized, not isShared or isSynchronized.
     */
    String colIsShared = "shared";
    String colMaxSpeed = "maxSpeed";
    String colIsSynchronized = "synchronized";
    String colStatus = "status";
    String colShareType = "shareType";
    String colToken = "token";
    String colTimeStamp = "timeStamp";
    /**
     * bikeId is a plain INTEGER with no FOREIGN KEY to the bikes table.
     */
    String colBikeId = "bikeId";
    String colServerPhotoCount = "serverPhotoCount";
    String colDescription = "description";
    String colCategoryId = "categoryId";
    String colCampaignCategoryId = "campaignCategoryId";


    /**
     * token, bikeId, description, categoryId and campaignCategoryId are nullable; every other
     * column except id must be supplied on insert, since none has a DEFAULT.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tripsTable + " (" +
            colId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            colName + " TEXT NOT NULL, " +
            colStartDate + " TEXT NOT NULL, " +
            colDuration + " INTEGER NOT NULL, " +
            colDistance + " INTEGER NOT NULL, " +
            colIsShared + " INTEGER NOT NULL, " +
            colMaxSpeed + " INTEGER NOT NULL, " +
            colIsSynchronized + " INTEGER NOT NULL, " +
            colStatus + " INTEGER NOT NULL, " +
            colShareType + " INTEGER NOT NULL, " +
            colToken + " TEXT, " +
            colTimeStamp + " TEXT NOT NULL, " +
            colBikeId  + " INTEGER, " +
            colServerPhotoCount + " INTEGER NOT NULL, " +
            colDescription + " TEXT, " +
            colCategoryId + " INTEGER, " +
            colCampaignCategoryId + " INTEGER);";
}

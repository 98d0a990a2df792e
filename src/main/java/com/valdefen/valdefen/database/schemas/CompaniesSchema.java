/*
 * Table name, column names and CREATE TABLE statement for companies, each row tied to a category
 * through a foreign key on categoryFK. The statement is built from CompanyCategoriesSchema
 * constants, so renaming that table or its id column changes this SQL as well.
 */
package com.valdefen.valdefen.database.schemas;

public interface CompaniesSchema {

    String companiesTable = "companies";

    String colId = "id";
    String colName = "name";
    String colDescription = "description";
    String colAddress = "address";
    String colUrl = "url";
    String colEmail = "email";
    /**
     * Coordinates are REAL columns here, while the location items table stores its lat and lon as
     * TEXT.
     */
    String colLat = "lat";
    String colLon = "lon";
    String colIsPreferred = "isPreferred";
    String colOrderNumber = "orderNumber";
    String colTimeStamp = "timeStamp";
    String colRating = "rating";
    String colUserRating = "userRating";
    String colIsSynchronized = "isSynchronized";
    String colCategoryFK = "categoryFK";

    /**
     * The FOREIGN KEY clause only declares the link; SQLite enforces it only when foreign key
     * support is switched on for the connection.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + companiesTable + " (" +
            colId + " INTEGER PRIMARY KEY NOT NULL, " +
            colName + " TEXT NOT NULL, " +
            colDescription + " TEXT NOT NULL, " +
            colAddress + " TEXT NOT NULL, " +
            colUrl + " TEXT NOT NULL, " +
            colEmail + " TEXT NOT NULL, " +
            colLat + " REAL NOT NULL, " +
            colLon + " REAL NOT NULL, " +
            colIsPreferred + " INTEGER NOT NULL, " +
            colOrderNumber + " INTEGER NOT NULL, " +
            colTimeStamp + " TEXT NOT NULL, " +
            colRating + " REAL NOT NULL, " +
            colUserRating + " INTEGER NOT NULL, " +
            colIsSynchronized + " INTEGER NOT NULL, " +
            colCategoryFK + " INTEGER NOT NULL, " +
            "FOREIGN KEY (" + colCategoryFK + ") REFERENCES " + CompanyCategoriesSchema.companyCategoriesTable + " (" + CompanyCategoriesSchema.colId +"));";
}

/*
 * Table name, column names and CREATE TABLE statement for bikes; every column except model is NOT
 * NULL.
 */
package com.valdefen.valdefen.database.schemas;

public interface BikesSchema {

    String bikesTable = "bikes";

    String colId = "id";
    String colManufacturer = "manufacturer";
    String colStyle = "style";
    String colModel = "model";
    /**
     * Declared INTEGER NOT NULL with no DEFAULT, so every insert must supply a value.
     */
    String colDeleted = "deleted";

    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + bikesTable + " (" +
            colId + " INTEGER PRIMARY KEY NOT NULL, " +
            colManufacturer + " TEXT NOT NULL, " +
            colStyle + " TEXT NOT NULL, " +
            colModel + " TEXT, " +
            colDeleted + " INTEGER NOT NULL);";
}

/*
 * Table and column names plus CREATE TABLE statement for trip categories.
 */
package com.valdefen.valdefen.database.schemas;

public interface TripCategoriesSchema {

    String tripCategoriesTable = "tripCategories";

    String colId = "id";
    String colLanguageCode = "languageCode";
    String colName = "name";

    /**
     * No key or unique constraint, so the same id may repeat, for example once per languageCode.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tripCategoriesTable + " (" +
            colId + " INTEGER NOT NULL, " +
            colLanguageCode + " TEXT NOT NULL, " +
            colName + " TEXT NOT NULL);";

}

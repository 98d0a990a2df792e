/*
 * Table name, column names and CREATE TABLE statement for trip campaign categories.
 */
package com.valdefen.valdefen.database.schemas;

public interface TripCampaignCategoriesSchema {

    String tripCampaignCategoriesTable = "tripCampaignCategories";

    String colId  = "id";
    String colName = "name";
    String colValidFrom = "validFrom";
    String colValidTo = "validTo";

    /**
     * id is not a primary key or unique here, so SQLite accepts rows with the same id.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + tripCampaignCategoriesTable + " (" +
            colId + " INTEGER NOT NULL, " +
            colName + " TEXT NOT NULL, " +
            colValidFrom + " TEXT NOT NULL, " +
            colValidTo + " TEXT NOT NULL);";
}

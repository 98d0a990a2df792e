/*
 * Table name, column names and CREATE TABLE statement for banners, kept as constants so every
 * query shares one spelling of each name.
 */
package com.valdefen.valdefen.database.schemas;

public interface BannersSchema {
    String bannersTable = "banners";

    String colId = "id";
    String colValidFrom = "validFrom";
    String colValidTo = "validTo";
    String colImage = "image";
    String colUrl = "url";
    String colOrder = "orderNumber";

    /**
     * IF NOT EXISTS makes running this against a database that already has the table a no-op.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + bannersTable + " (" +
            colId + " INTEGER PRIMARY KEY NOT NULL, " +
            colValidFrom + " TEXT NOT NULL, " +
            colValidTo + " TEXT NOT NULL, " +
            colImage + " TEXT NOT NULL, " +
            colUrl + " TEXT NOT NULL, " +
            colOrder + " INTEGER NOT NULL);";
}

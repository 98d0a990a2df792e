/*
 * Table name, column names and CREATE TABLE statement for company categories, whose id column is
 * the target of the companies table's categoryFK foreign key.
 */
package com.valdefen.valdefen.database.schemas;

public interface CompanyCategoriesSchema {

    String companyCategoriesTable = "companyCategories";

    String colId = "id";
    String colName = "name";
    String colDescription = "description";
    String colTimeStamp = "timeStamp";
    String colOrderNumber = "orderNumber";
    /**
     * The stored column names are visible and evaluable, not isVisible or isEvaluable, so SQL
     * should be built from these constants.
     */
    String colIsVisible = "visible";
    String colIsEvaluable = "evaluable";

    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + companyCategoriesTable + " (" +
            colId + " INTEGER PRIMARY KEY NOT NULL, " +
            colName + " TEXT NOT NULL, " +
            colDescription + " TEXT NOT NULL, " +
            colTimeStamp + " TEXT NOT NULL, " +
            colOrderNumber + " INTEGER NOT NULL, " +
            colIsVisible + " INTEGER NOT NULL, " +
            colIsEvaluable + " INTEGER NOT NULL);";
}

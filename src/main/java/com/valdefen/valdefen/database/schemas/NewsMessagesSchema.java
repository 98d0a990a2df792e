/*
 * Table names, column names and CREATE TABLE statement for news messages; the table has no id
 * column and every column accepts null.
 */
package com.valdefen.valdefen.database.schemas;

public interface NewsMessagesSchema {

    /**
     * Only the name is kept here; CREATE_TABLE builds newsMessages, not this table.
     */
    String oldRssMessagesTable = "rssMessages";
    String newsMessagesTable = "newsMessages";

    String colTitle = "title";
    String colDescription = "description";
    String colLink = "link";
    String colContent = "content";
    String colLanguage = "language";
    String colImageLink = "imageLink";


    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + newsMessagesTable + " (" +
            colTitle + " TEXT, " +
            colDescription + " TEXT, " +
            colLink + " TEXT, " +
            colContent + " TEXT, " +
            colLanguage + " TEXT, " +
            colImageLink + " TEXT);";
}

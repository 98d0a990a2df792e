/*
 * Lets mixed news-feed entries report whether they are news or banners.
 */
package com.valdefen.valdefen.objects.rss;

public interface NewsItem
{
    NewsItemType getNewsItemType();
}

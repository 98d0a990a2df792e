/*
 * Tag that tells news entries apart from banners in a shared feed.
 */
package com.valdefen.valdefen.objects.rss;

public enum NewsItemType {NEWS, BANNER}

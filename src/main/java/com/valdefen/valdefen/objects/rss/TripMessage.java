package com.valdefen.valdefen.objects.rss;

/**
 * A recommended tour. Coordinates and dates are kept as the text received; an endDate of null or
 * "0000.00.00." means none. Content and description are trimmed for display, so they must not be
 * null.
 */
public class TripMessage
{
    private String title;
    private String description;
    private String content;
    private String lat;
    private String lon;
    private String date;
    private String link;
    private String endDate;

    public TripMessage()
    {
        this.title = null;
        this.description = "";
        this.content = "";
        this.lat = null;
        this.lon = null;
        this.date = null;
        this.link = null;
        this.endDate = null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null becomes "", because the text is trimmed for display without a null check.
     */
    public void setDescription(String description) {
        this.description = (description != null ? description : "");
    }

    public String getContent() {
        return content;
    }

    /**
     * Null becomes "", because the text is trimmed for display without a null check.
     */
    public void setContent(String content) {
        this.content = (content != null ? content : "");
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}

package com.valdefen.valdefen.objects.rss;

/**
 * A news entry. The description is trimmed for display, so it must not be null; a null link or
 * image link means none.
 */
public class NewsMessage implements NewsItem
{
    private String title;
    private String description;
    private String link;
    private String content;
    private String language;
    private String imageLink;

    public NewsMessage()
    {
        this.title = null;
        this.description = "";
        this.link = null;
        this.content = null;
        this.language = null;
        this.imageLink = null;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    @Override
    public NewsItemType getNewsItemType() {return NewsItemType.NEWS;}
}

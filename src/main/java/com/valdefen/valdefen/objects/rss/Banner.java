package com.valdefen.valdefen.objects.rss;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image banner in the news list, shown between validFrom and validTo ("yyyy-MM-dd" text, which
 * the DAO compares with today as text). A tap opens url.
 */
public class Banner implements NewsItem
{
    private int id;
    private String validFrom;
    private String validTo;
    private String image;
    private String url;
    private int order;

    public Banner()
    {
        this.id = -1;
        this.validFrom = null;
        this.validTo = null;
        this.image = null;
        this.url = null;
        this.order = 0;
    }

    /**
     * Every column is NOT NULL; a missing key is swallowed and leaves the later fields at their
     * defaults.
     */
    public Banner(JSONObject jsonObject)
    {
        this();
        try
        {
            this.id = jsonObject.getInt("id");
            this.validFrom = jsonObject.getString("valid_from");
            this.validTo = jsonObject.getString("valid_to");
            this.image = jsonObject.getString("image");
            this.url = jsonObject.getString("url");
            this.order = jsonObject.isNull("order") ? 0 : jsonObject.getInt("order");
        }
        catch (JSONException je)
        {

        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public NewsItemType getNewsItemType() {return NewsItemType.BANNER;}
}

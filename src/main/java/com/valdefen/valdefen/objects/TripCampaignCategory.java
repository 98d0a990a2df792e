package com.valdefen.valdefen.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trip category offered only between validFrom and validTo. Both dates are "yyyy-MM-dd" text,
 * because the DAO compares them with today as text.
 */
public class TripCampaignCategory {

    public TripCampaignCategory() {
        this.id = -1;
        this.name = null;
        this.validFrom = null;
        this.validTo = null;
    }

    /**
     * A missing key is swallowed and leaves the later fields at their defaults.
     */
    public TripCampaignCategory(JSONObject jsonObject) {
        this();
        try {
            this.id = jsonObject.getInt("id");
            this.name = jsonObject.getString("name");
            this.validFrom = jsonObject.getString("valid_from");
            this.validTo = jsonObject.getString("valid_to");
        } catch (JSONException e) {}
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValidFrom() {
        return this.validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return this.validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    private int id;
    private String name;
    private String validFrom;
    private String validTo;

}

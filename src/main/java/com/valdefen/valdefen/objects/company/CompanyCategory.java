/*
 * Models one company category, read from a server JSON object or filled through setters, and sorts
 * categories by their order number.
 */
package com.valdefen.valdefen.objects.company;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of companies. Evaluable categories let users rate their companies.
 */
public class CompanyCategory implements Comparable<CompanyCategory>
{
    private int id;
    private String name;
    private String description;
    private String timeStamp;
    private int orderNumber;
    private boolean isVisible;
    private boolean isEvaluable;

    public CompanyCategory()
    {
        // -1 marks an id that has not been set yet; the JSON constructor overwrites it first.
        this.id = -1;
        this.name = null;
        this.description = null;
        this.timeStamp = null;
        this.orderNumber = 0;
        this.isVisible = true;
        this.isEvaluable = false;
    }

    /**
     * Every column is NOT NULL, so missing strings become "".
     */
    public CompanyCategory(JSONObject jsonObject)
    {
        // this() sets id -1, order 0, visible and not evaluable. If a later getInt or getString
        // throws, the empty catch keeps every field not yet read at these values. For example, a
        // missing "name" keeps the parsed id and leaves name, description and timeStamp as "".
        this();
        this.name = "";
        this.description = "";
        this.timeStamp = "";
        try
        {
            this.id = jsonObject.getInt("id");
            this.name = jsonObject.getString("name");
            if(!jsonObject.isNull("description"))
                this.description = jsonObject.getString("description");
            if(!jsonObject.isNull("timestamp"))
                this.timeStamp = jsonObject.getString("timestamp");
            // isNull is true for an absent key as well as for a JSON null. So a missing order
            // gives 0, a missing visible gives true and a missing evaluable gives false.
            this.orderNumber = jsonObject.isNull("order") ? 0 : jsonObject.getInt("order");
            this.isVisible = jsonObject.isNull("visible") || jsonObject.getBoolean("visible");
            this.isEvaluable = !jsonObject.isNull("evaluable") && jsonObject.getBoolean("evaluable");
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isEvaluable() {
        return isEvaluable;
    }

    public void setEvaluable(boolean isEvaluable) {
        this.isEvaluable = isEvaluable;
    }

    /**
     * Ascending order number.
     */
    @Override
    public int compareTo(CompanyCategory companyCategory)
    {
        // Integer.compare cannot overflow the way a subtraction of two ints could. Equal order
        // numbers give 0.
        return Integer.compare(this.orderNumber, companyCategory.orderNumber);
    }
}

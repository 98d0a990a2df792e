/*
 * Holds one bike of the garage. It is either built empty or parsed from a server object, reading
 * id, manufacturer and style as required keys and model and deleted as optional ones.
 */
package com.valdefen.valdefen.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bike of the user's garage. Shown as "manufacturer [model] (style)".
 */
public class Bike {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------
    private int id;
    private String manufacturer;
    private String style;
    private String model;
    private boolean isDeleted;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public Bike() {
        // -1 stays as the id until setId or a parsed server id replaces it.
        id = -1;
        manufacturer = null;
        style = null;
        model = null;
        isDeleted = false;
    }

    /**
     * Any JSONException from a missing required key is swallowed, so only the fields read before
     * it are set. For example, a missing style leaves id and manufacturer parsed but model null
     * and isDeleted false.
     */
    public Bike(JSONObject bikeJSON) {
        // The default constructor runs first so that a failed parse leaves the defaults above
        // rather than Java's zero values; without it, id would be 0 instead of -1.
        this();
        try {
            id = bikeJSON.getInt("id");
            manufacturer = bikeJSON.getString("manufacturer");
            style = bikeJSON.getString("style");
            // The model may be JSON null; it then stays null.
            if (!bikeJSON.isNull("model"))
                model = bikeJSON.getString("model");
            // An absent or null "deleted" means the bike is still in the garage.
            if (!bikeJSON.isNull("deleted"))
                isDeleted = bikeJSON.getBoolean("deleted");
        } catch (JSONException e) {
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Getters and setters
    // ---------------------------------------------------------------------------------------------
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }

    public String getStyle() { return style; }
    public void setStyle(String style) { this.style = style; }

    /**
     * Null when the server sent no model or JSON null, so callers must allow a missing model.
     */
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

    /**
     * False unless the server sent deleted as true or setDeleted changed it.
     */
    public boolean isDeleted() { return isDeleted; }
    public void setDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
}

/*
 * Read-only carrier of a product's dump fields, adding productID and exhibitorID beside the
 * inherited id, updated time and disabled flag. It does not override the provider operations, so
 * it yields BaseModel's empty list.
 */
package me.welretor.model;

import java.util.List;

/**
 * An exhibitor's product as the data dump sends it.
 */
public class ProductExhib extends BaseModel {
    private static final long serialVersionUID = 1L;

    private String productID;
    private String name;
    private String description;
    private String exhibitorID;
    private List<String> images;

    public String getProductID() {
        return productID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExhibitorID() {
        return exhibitorID;
    }

    public List<String> getImages() {
        return images;
    }
}

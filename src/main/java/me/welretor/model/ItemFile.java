package me.welretor.model;

import java.io.Serializable;

/**
 * A file attached to an agenda item, opened by its URL.
 */
public class ItemFile implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String itemId;
    private String name;
    private String url;

    public String getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}

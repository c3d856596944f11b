package me.welretor.model;

import android.content.ContentProviderOperation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the rows the server sends in the data dump: an id, the time of its last change and
 * whether it was disabled (removed) on the server.
 */
public class BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String id;
    protected Long updated;
    protected boolean disabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * The provider operations that store this row; none unless a subclass is kept in the provider.
     */
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... params) {
        return new ArrayList<>();
    }
}

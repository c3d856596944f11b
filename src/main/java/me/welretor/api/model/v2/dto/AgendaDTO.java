/*
 * An agenda item with its speaker links and attached files, filled by Gson from the data dump;
 * DataDumpFetcher also writes the whole object back out as JSON into the item table's data column.
 * The list getters never return null: when a list was absent, each call returns a fresh empty
 * ArrayList, so adding to that result does not change this object.
 */
package me.welretor.api.model.v2.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.model.ItemFile;

/**
 * An agenda item with its speakers and files, as the data dump sends it.
 */
public class AgendaDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Item item;
    private List<ItemLink> speakers;
    private List<ItemFile> itemFiles;

    public Item getItem() {
        return item;
    }

    public List<ItemLink> getSpeakers() {
        // Returns a new empty list when speakers was absent from the JSON, so callers can iterate
        // without a null check; anything added to that list is lost.
        return speakers == null ? new ArrayList<ItemLink>() : speakers;
    }

    public List<ItemFile> getItemFiles() {
        return itemFiles == null ? new ArrayList<ItemFile>() : itemFiles;
    }

    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        /**
         * Parsed from epoch milliseconds by the date adapter in JsonServiceProvider.GSON; stays
         * null when the field is absent or null.
         */
        private Date startDate;
        private Date endDate;
        private String location;
        private String description;
        private String type;
        private String imageUrl;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public String getLocation() {
            return location;
        }

        /**
         * HTML.
         */
        public String getDescription() {
            return description;
        }

        /**
         * "SESSION", "SPEAKER" or "EXHIBITOR".
         */
        public String getType() {
            return type;
        }

        /**
         * Picture of a speaker or exhibitor item.
         */
        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * A link to another item, such as a speaker of a session.
     */
    public static class ItemLink implements Serializable {
        private static final long serialVersionUID = 1L;

        private String id;
        private String name;
        private String imageUrl;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}

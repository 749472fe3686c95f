package com.obvovan.ptouch.labellink;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * A container for cable ID records imported from a CSV file.
 */
public class CableIdList extends ItemList<CableIdList.Item> implements Serializable {
    /**
     * Changing this breaks deserialization of previously stored lists.
     */
    private static final long serialVersionUID = 7391984784196129025L;

    private final String mProjectId;
    private final String mProjectName;
    private final String mSubprojectName;

    /**
     * Constructs an empty CableIDList with an unknown project ID and name and no sub-name.
     */
    public CableIdList() {
        this(null, null, null);
    }

    /**
     * Constructs an empty CableIDList with the indicated project ID and name and no sub-name.
     * If the ID or name is null, {@link Common#UNKNOWN} is substituted.
     * @param id The ID of the project.
     * @param name The name of the project.
     */
    public CableIdList(@Nullable String id, @Nullable String name) {
        this(id, name, null);
    }

    /**
     * Constructs an empty CableIDList with the indicated project ID, name, and sub-name.  If the
     * ID or name is null, {@link Common#UNKNOWN} is substituted.
     * @param id The ID of the project.
     * @param name The name of the project.
     * @param subname The name of the sub-project.
     */
    public CableIdList(@Nullable String id, @Nullable String name, @Nullable String subname) {
        super(new ArrayList<Item>());
        // Project ID and name are never null; the sub-project name may stay null.
        mProjectId = (id != null)? id : Common.UNKNOWN;
        mProjectName = (name != null)? name : Common.UNKNOWN;
        mSubprojectName = subname;
    }

    /**
     * Gets the project ID.
     * @return The project ID.  This is never null.
     */
    @NonNull
    public String projectId() { return mProjectId; }

    /**
     * Gets the project name.
     * @return The project name.  This is never null.
     */
    @NonNull
    public String projectName() { return mProjectName; }

    /**
     * Gets the sub-project name.
     * @return The sub-project name.  This can be null.
     */
    @Nullable
    public String subprojectName() { return mSubprojectName; }

    /**
     * Adds a cable ID to the list.
     */
    @Override
    public void add(String... cableIdItem) {
        // Needs at least four values in the order ID, media, type, update time; extras are
        // ignored, and fewer throw ArrayIndexOutOfBoundsException.
        mItems.add(new Item(cableIdItem[0], cableIdItem[1], cableIdItem[2], cableIdItem[3]));
    }

    /**
     * A single cable ID item.
     */
    public static class Item extends ItemList.Item {
        /**
         * Changing this breaks deserialization of previously stored items.
         */
        private static final long serialVersionUID = -6043097019610920537L;

        public String mmId;
        public String mmMedia;
        public String mmType;
        public String mmUpdatedAt;

        /**
         * Constructs a cable ID list item.
         * @param id The cable identifier.  This parameter cannot be null.
         * @param media The media type.  This parameter cannot be null.
         * @param type The type of ID.  This parameter cannot be null.
         * @param updated The update time.  This parameter cannot be null.
         * @throws IllegalArgumentException An argument is null.
         */
        public Item(String id, String media, String type, String updated) {
            // Rejects nulls so asArray and asDisplayString never hold a null field.
            if (id == null || media == null || type == null || updated == null) {
                throw new IllegalArgumentException("Arguments must not be null");
            }
            mmId = id;
            mmMedia = media;
            mmType = type;
            mmUpdatedAt = updated;
        }

        /**
         * Sets the item's fields to the four keys of {@code headerData}, in iteration order.
         * @param headerData A map with exactly four entries.
         */
        public void setHeaderData(Map<String, Integer> headerData) {
            if (headerData == null || headerData.size() != 4) {
                throw new IllegalArgumentException("Map must provide four String values");
            }
            // Field assignment follows the map's own iteration order; a HashMap gives no column
            // order, while a LinkedHashMap keeps insertion order.
            String[] keys = headerData.keySet().toArray(new String[4]);
            mmId = keys[0];
            mmMedia = keys[1];
            mmType = keys[2];
            mmUpdatedAt = keys[3];
        }

        /**
         * Builds an item from the map's values; as in setHeaderData, they are used in the map's
         * iteration order. A null value throws from the constructor.
         */
        public static Item createRecordItem(Map<String, String> headerData) {
            if (headerData == null || headerData.size() != 4) {
                throw new IllegalArgumentException("Map must provide four String values");
            }
            String[] values = headerData.values().toArray(new String[4]);
            return new Item(values[0], values[1], values[2], values[3]);
        }

        /**
         * Same field order as the constructor arguments, so the result can be passed back to
         * add().
         */
        public String[] asArray() {
            return new String[] { mmId, mmMedia, mmType, mmUpdatedAt };
        }

        public String asDisplayString() {
            // Nulls cannot appear, since the constructor rejects them.
            return String.format("%s, %s, %s, %s", mmId, mmMedia, mmType, mmUpdatedAt);
        }
    }
}

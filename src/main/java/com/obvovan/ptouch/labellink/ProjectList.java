/*
 * Holds projects, each with href, id, name, customer and a subcount, together with optional
 * credentials, the id of a parent project and a section offset and size. Items can carry their own
 * ProjectList as a sublist, forming a tree. getSelection snapshots the per-item selected flags
 * into an array.
 */
package com.obvovan.ptouch.labellink;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;

public class ProjectList extends ItemList<ProjectList.Item> implements Serializable {
    private static final long serialVersionUID = 4781671236112833269L;

    /**
     * Fixed at construction; the no-argument constructor leaves both null.
     */
    private final String mAuthId;
    private final String mToken;
    private String mSublistParentId;
    private int mSectionOffset;
    private int mSectionSize;

    public ProjectList() {
        this(null, null);
    }

    public ProjectList(String authID, String token) {
        super(new ArrayList<Item>());
        mAuthId = authID;
        mToken = token;
    }

    @Override
    public void add(String... data) {
        // Null or fewer than three values become five nulls, which Item rejects because href, id
        // and name must be non-null.
        if (data == null || data.length < 3) {
            data = new String[5];
        } else if (data.length < 5) {
            // Three or four values: a missing or null customer becomes "" and the null subcount
            // becomes -1.
            data = new String[]{data[0], data[1], data[2], (data.length > 3 && data[3] != null) ? data[3] : "", null};
        } else if (data[3] == null) {
            // With five or more values, a null customer becomes "" by writing into the passed
            // array itself, and values past the fifth are ignored.
            data[3] = "";
        }

        // data[4] goes through the String constructor: "12" gives 12, null gives -1, and
        // non-numeric text throws NumberFormatException.
        mItems.add(new Item(data[0], data[1], data[2], data[3], data[4]));
    }

    /**
     * Typed overload that takes the subcount as an int, so no parsing happens.
     */
    public void add(String href, String id, String name, String customer, int subcount) {
        if (customer == null) {
            customer = "";
        }
        mItems.add(new Item(href, id, name, customer, subcount));
    }

    @Nullable
    public String getAuthId() {
        return mAuthId;
    }

    @Nullable
    public String getToken() {
        return mToken;
    }

    public void setParentId(@Nullable String parentId) {
        mSublistParentId = parentId;
    }

    @Nullable
    public String getParentId() {
        return mSublistParentId;
    }

    /**
     * Only stored and returned here; callers set and read both values.
     */
    public void setSectionPosition(int offset, int size) {
        mSectionOffset = offset;
        mSectionSize = size;
    }

    public int getSectionOffset() {
        return mSectionOffset;
    }

    public int getSectionSize() {
        return mSectionSize;
    }

    /**
     * Entry i mirrors item i's mmSelected flag at the moment of the call; later selection changes
     * do not update the array.
     */
    public boolean[] getSelection() {
        final int size = mItems.size();
        boolean[] selection = new boolean[size];
        for (int idx = 0; idx < size; idx++) {
            selection[idx] = get(idx).mmSelected;
        }
        return selection;
    }

    public static class Item extends ItemList.Item {
        private static final long serialVersionUID = -270117883606524100L;

        public String mmHref;
        public String mmId;
        public String mmName;
        public String mmCustomer;
        public int mmSubcount;
        private ProjectList mmSublist;

        /**
         * href, id and name are required, and a null customer is stored as "", so mmCustomer is
         * never null.
         */
        public Item(String href, String id, String name, String customer, int subcount) {
            if (href == null || id == null || name == null) {
                throw new IllegalArgumentException("href, id, and name must not be null");
            }
            if (customer == null) {
                customer = "";
            }
            mmHref = href;
            mmId = id;
            mmName = name;
            mmCustomer = customer;
            mmSubcount = subcount;
        }

        public Item(String href, String id, String name, String customer, String subcount) {
            // A null subcount becomes -1.
            this(href, id, name, customer, subcount != null ? Integer.parseInt(subcount) : -1);
        }

        public void setSubList(@Nullable ProjectList sublist) {
            mmSublist = sublist;
        }

        @Nullable
        public ProjectList getSubList() {
            return mmSublist;
        }
    }

}

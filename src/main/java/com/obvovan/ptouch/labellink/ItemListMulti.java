/*
 * Keeps items that each hold a String array plus a name taken from the array's first element. Any
 * number of items may carry the selected flag. getAllNames collects the names in list order.
 */
package com.obvovan.ptouch.labellink;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemListMulti extends ItemList<ItemListMulti.Item> implements Serializable {
    private static final long serialVersionUID = -418479511041632588L;

    public ItemListMulti() {
        super(new ArrayList<Item>());
    }

    public void add(@Nullable String... data) {
        mItems.add(new Item(data));
    }

    public static class Item extends ItemList.Item implements Serializable {
        private static final long serialVersionUID = 3624105287426923144L;
        public String mmName;
        public String[] mmData;

        public Item(@Nullable String... data) {
            // A null array becomes a one-element array holding Common.UNKNOWN. An empty array is
            // kept as it is, and the name then falls back to Common.UNKNOWN.
            mmData = (data == null) ? new String[]{Common.UNKNOWN} : data;
            mmName = (mmData.length > 0) ? mmData[0] : Common.UNKNOWN;
        }

        public String get(@NonNull int index) {
            // An index past the end gives an empty string, but a negative index still throws from
            // the array access.
            return (index < mmData.length) ? mmData[index] : "";
        }

    }

    public List<String> getAllNames() {
        List<String> list = new ArrayList<>(size());
        for (Item item : mItems)
            list.add(item.mmName);
        return list;
    }

    public String[] getAllNamesAsArray() {
        return getAllNames().toArray(new String[size()]);
    }
}

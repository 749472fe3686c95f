/*
 * Keeps exactly one selected item, tracked by a position and a cached item reference alongside the
 * per-item flags from ItemList. The first item added becomes selected, delete moves the selection
 * to a neighbour, and select swaps the flags. Most public methods are synchronized on the list, so
 * position, cache and flags change together for concurrent callers.
 */
package com.obvovan.ptouch.labellink;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemListSingle extends ItemList<ItemListSingle.Item> implements Serializable {
    private static final long serialVersionUID = -7104755212815749022L;
    private int mSelectedPosition;
    private Item mSelectedItem;

    public static class Item extends ItemList.Item implements Serializable {
        private static final long serialVersionUID = 6676884107449887417L;
        public String[] mmData;

        public Item(@Nullable String... data) {
            // A null array becomes a one-element array holding Common.UNKNOWN; any other array is
            // stored as given.
            mmData = (data == null) ? new String[]{Common.UNKNOWN} : data;
        }

        public @Nullable
        String get(int index) {
            return (index < mmData.length) ? mmData[index] : "";
        }

        public @Nullable
        String getName() {
            return (mmData.length > 0) ? mmData[0] : Common.UNKNOWN;
        }

        public void setName(@Nullable String name) {
            if ((mmData == null) || (mmData.length == 0))
                return;
            mmData[0] = name;
        }

        /**
         * The new Item receives the same array reference, so the copy and the original share
         * mmData and a setName through either shows in both. The selected flag is not carried
         * over.
         */
        @Nullable
        public Item clone() {
            return new Item(mmData);
        }

    }

    public ItemListSingle() {
        super(new ArrayList<Item>());
        mSelectedPosition = 0;
        mSelectedItem = null;
    }

    @Override
    public synchronized void add(@Nullable String... data) {
        mItems.add(selectIfFirst(new Item(data)));
    }

    @Override
    public synchronized void add(Item item) {
        super.add(selectIfFirst(item));
    }

    /**
     * Marks and caches only an item added to an empty list, and leaves mSelectedPosition as it is.
     */
    private Item selectIfFirst(Item item) {
        if (size() == 0) {
            item.mmSelected = true;
            mSelectedItem = item;
        }
        return item;
    }

    @Override
    public int size() {
        return super.size();
    }

    @Override
    public synchronized Item get(int position) {
        return super.get(position);
    }

    @Override
    public synchronized Item delete(int i) {
        // The list may be empty, in which case nothing is selected.
        if (mSelectedItem != null)
            mSelectedItem.mmSelected = false;

        // The flag was cleared first so a removed selected item leaves with its flag off. If the
        // index is out of range and the result is null, the flag is restored and nothing else
        // changes.
        Item item = super.delete(i);
        if (item == null) {
            if (mSelectedItem != null)
                mSelectedItem.mmSelected = true;
        } else if (size() == 0) {
            mSelectedItem = null;
        } else {
            // A deletion before the selected slot, or of the selected last slot, steps the position
            // back. For example, with size 3 and position 2, deleting leaves size 2 and position 1.
            if (i < mSelectedPosition || size() == mSelectedPosition)
                --mSelectedPosition;
            // For a deletion after the selection, for example size 4 with position 1 while
            // deleting slot 3, the position stays 1 and the same item is re-marked.
            mSelectedItem = get(mSelectedPosition);
            mSelectedItem.mmSelected = true;
        }

        return item;
    }

    @Override
    public synchronized Item deleteLast() {
        // super.deleteLast dispatches to the overridden delete, so the selection is adjusted as
        // above.
        return super.deleteLast();
    }

    @Override
    @NonNull
    public synchronized ItemListSingle clone() {
        // Each cloned item passes through selectIfFirst, so the duplicate starts with its first
        // item selected. select then moves the flag to the original's position when the original
        // had a cached selection.
        ItemListSingle duplicate = new ItemListSingle();
        for (Item item : getAll())
            duplicate.add(item.clone());
        if (mSelectedItem != null)
            duplicate.select(mSelectedPosition);
        return duplicate;
    }

    public synchronized int select(int position) {
        // Returns the previous position; selecting the current position changes nothing.
        int oldPosition = mSelectedPosition;
        if (oldPosition != position) {
            get(mSelectedPosition).mmSelected = false;
            mSelectedPosition = position;
            mSelectedItem = get(mSelectedPosition);
            mSelectedItem.mmSelected = true;
        }
        return oldPosition;
    }

    public synchronized int getSelectedPosition() {
        return mSelectedPosition;
    }

    public synchronized Item getSelectedItem() {
        // Falls back to looking up the stored position when no item is cached. On an empty list
        // this throws from the backing list.
        return (mSelectedItem != null) ? mSelectedItem : get(mSelectedPosition);
    }

    @Override
    public boolean forceAll(boolean value) {
        return super.forceAll(value);
    }

    @Override
    public List<Item> getSelected() {
        return super.getSelected();
    }

    @Override
    public List<Item> getAll() {
        return super.getAll();
    }
}

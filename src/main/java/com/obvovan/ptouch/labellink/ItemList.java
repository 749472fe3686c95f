/*
 * Generic serializable list of selectable items. It stores the caller-supplied List without
 * copying it and exposes that List directly through getAll. Subclasses decide how a raw String
 * array becomes an item by implementing add(String...), and both the bulk constructor and
 * add(List) route each array through it. Selection is a boolean flag on each item, which forceAll
 * writes and getSelected reads.
 */
package com.obvovan.ptouch.labellink;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemList<T extends ItemList.Item> implements Serializable {
    private static final long serialVersionUID = -7660076486259016152L;
    protected final List<T> mItems;

    public ItemList(List<T> items) {
        mItems = items;
    }

    public ItemList(List<T> items, List<String[]> list) {
        this(items);
        for (String[] data : list)
            add(data);
    }

    public void add(List<String[]> list) {
        for (String[] data : list)
            add(data);
    }

    public abstract void add(@Nullable String... data);

    public void add(T item) {
        mItems.add(item);
    }

    public int size() {
        return mItems.size();
    }

    public T get(int position) {
        return mItems.get(position);
    }

    public T delete(int position) {
        // An out-of-range position returns null instead of throwing, so deleteLast on an empty
        // list, which asks for position -1, yields null.
        if ((position < 0) || (position >= size()))
            return null;
        return mItems.remove(position);
    }

    public T deleteLast() {
        return delete(size() - 1);
    }

    public boolean forceAll(boolean value) {
        // Returns true if at least one item's flag actually changed, so a caller can skip a
        // refresh when nothing moved.
        boolean changed = false;
        for (T item : getAll()) {
            if (item.mmSelected != value) {
                item.mmSelected = value;
                changed = true;
            }
        }
        return changed;
    }

    public List<T> getSelected() {
        List<T> selected = new ArrayList<>();
        for (T item : mItems)
            if (item.mmSelected)
                selected.add(item);
        return selected;
    }

    public List<T> getAll() {
        return mItems;
    }

    protected static class Item implements Serializable {
        private static final long serialVersionUID = 2716197113630709784L;
        public boolean mmSelected = false;
    }
}

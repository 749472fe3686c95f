/*
 * Shows an ordered stack of Fragments types, one page per type, and keeps at most one Fragment
 * instance per type in an EnumMap. The constructor recovers Fragments already held by the
 * FragmentManager, and init places the first page. A later add inserts or moves a type and drops
 * every page after it, so the list behaves like a navigation path; remove and trim shorten it.
 * Each change calls notifyDataSetChanged, and getItemPosition lets the pager find its pages by
 * identity.
 */
package com.obvovan.ptouch.labellink;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class LimitingPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds the Fragment for every type that has been created or recovered, including types no
     * longer in mList, so returning to a screen reuses its instance.
     */
    private final EnumMap<Fragments, Fragment> mMap = new EnumMap<>(Fragments.class);
    /**
     * Page order. Each type appears at most once, because add moves an existing entry instead of
     * inserting a second one.
     */
    private ArrayList<Fragments> mList = new ArrayList<>();

    public LimitingPagerAdapter(FragmentManager fm) {
        super(fm);
        List<Fragment> fragments = (fm != null) ? fm.getFragments() : null;
        if (fragments == null)
            return;
        // Each restored fragment is matched to the first type whose isType accepts it. Unmatched
        // fragments are ignored, and a later fragment of the same type overwrites an earlier one.
        for (Fragment fragment : fragments)
            for (Fragments type : Fragments.values()) {
                if (type.isType(fragment)) {
                    mMap.put(type, fragment);
                    break;
                }
            }
    }

    public synchronized void init(@NonNull Fragments initType, @Nullable Fragment initFragment, @Nullable Bundle initBundle) {
        // Requires an empty page list, so init can run only once. A null fragment is taken from
        // the recovered map, and map builds a new one only when none was recovered.
        if (!mList.isEmpty())
            throw new IllegalArgumentException("Previously initialized.");
        if (initFragment == null)
            initFragment = (mMap != null) ? mMap.get(initType) : null;
        map(initType, initFragment, initBundle);
        mList.add(initType);
        notifyDataSetChanged();
    }

    public Fragment map(@NonNull Fragments type, @Nullable Fragment f, @Nullable Bundle args) {
        // Returns the Fragment previously mapped for the type, or null if there was none.
        if ((f != null) && !type.isType(f))
            throw new IllegalArgumentException("Fragment is not a " + type.name());
        if (f == null)
            f = type.getInstance(args);
        return mMap.put(type, f);
    }

    public int add(@Nullable Fragments type, @Nullable Bundle args) {
        return add(type, args, -1);
    }

    public synchronized int add(@Nullable Fragments type, @Nullable Bundle args, int position) {
        if (type == null)
            throw new IllegalArgumentException("Must specify fragment type");
        int length = mList.size();
        // An out-of-range position, including the -1 from the two-argument add, means append at
        // the end.
        if ((position < 0) || (position > length))
            position = length;

        int index = mList.indexOf(type);
        // The type already sits at that slot, so the method returns early and the pages after it
        // are kept.
        if (position == index)
            return position;

        // Page 0 can only be set by init. An empty list also lands here with position 0, so add
        // cannot place the first page.
        if (position == 0)
            throw new IllegalArgumentException("Cannot insert before position 0");

        if (index != -1) {
            // Inserting before removing the old slot shifts later entries down by one, so position
            // is decremented to where the type ended up. For example, moving A to 2 in [A,B,C]
            // gives [A,B,A,C], then [B,A,C] with position 1, and the trim below leaves [B,A].
            if (index < position) {
                mList.add(position, type);
                mList.remove(index);
                --position;
            } else {
                mList.remove(index);
                mList.add(position, type);
            }
        } else {
            // Reuse an already created Fragment of this type.
            if (mMap.get(type) == null) {
                Fragment fragment = type.getInstance(args);
                mMap.put(type, fragment);
            }
            mList.add(position, type);
        }
        // Drops every page after the added one, so it becomes the last page.
        for (int i = mList.size() - 1; i > position; --i)
            mList.remove(i);
        notifyDataSetChanged();

        return position;
    }

    public synchronized boolean remove(Fragments type) {
        // Removes the type from the page order only; its Fragment stays in mMap for reuse.
        boolean result = mList.remove(type);
        if (result)
            notifyDataSetChanged();
        return result;
    }

    public synchronized boolean trim(int index) {
        // Keeps pages 0 through index and returns false when index is already the last page. For
        // example, with 4 pages, trim(1) removes pages 3 and 2.
        int count = getCount() - 1;
        if (index == count)
            return false;

        for (; count > index; --count)
            mList.remove(count);
        notifyDataSetChanged();
        return true;
    }

    public Fragments getItemType(int position) {
        if ((position < 0) || (position >= getCount()))
            throw new IllegalArgumentException("Index out of bounds: " + position);
        return mList.get(position);
    }

    public Fragment getFragment(Fragments type) {
        return mMap.get(type);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mMap.get(getItemType(position));
        if (fragment == null)
            throw new IllegalArgumentException("No Fragment at index: " + position);
        return fragment;
    }

    @Override
    public long getItemId(int position) {
        Fragments type = getItemType(position);
        if (type == null)
            throw new IllegalArgumentException("No Fragment at index: " + position);
        // The enum ordinal is the id, so a type keeps the same id wherever it sits in the list,
        // and the pager can find its existing fragment.
        return type.ordinal();
    }

    @Override
    public int getItemPosition(Object object) {
        // Compares by reference against the current pages. A Fragment whose type was trimmed or
        // removed yields POSITION_NONE, so the pager drops that page.
        int count = getCount();
        int position = 0;
        for (; (position < count) && (getItem(position) != object); ++position)
            /* continue */;
        return (position >= count) ? POSITION_NONE : position;
    }

    @Override
    public int getCount() {
        return mList.size();
    }
}

/*
 * Draws the theme's listDivider drawable below each visible RecyclerView child and reserves
 * matching space. getItemOffsets adds the divider's intrinsic height as a bottom inset for every
 * item, and onDraw paints into that gap across the padded width.
 */
package com.obvovan.ptouch.labellink;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecycleViewDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    /**
     * Theme attribute resolved once in the constructor.
     */
    private final int[] ATTRS = new int[]{android.R.attr.listDivider};

    public RecycleViewDividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);

        mDivider = styledAttributes.getDrawable(0);

        // Recycled once the drawable has been read out.
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin: a child bottom of 200, a margin of 8 and a
            // divider height of 2 draw the divider from 208 to 210.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only a bottom inset, so the first item has no divider above it.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}

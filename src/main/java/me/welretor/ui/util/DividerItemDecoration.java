/*
 * Reserves space in getItemOffsets and paints the divider into that space in onDraw, with both
 * methods using the same rule. Position 0 gets a top divider when mShowFirstDivider is set. Every
 * row gets a bottom divider, except the last row unless mShowLastDivider is set. With no divider,
 * whether none was passed or the theme has none, both methods do nothing.
 */
package me.welretor.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider below the rows of a vertical list; a null divider uses the theme's list divider.
 * The booleans add one above the first row and keep the one below the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;
    private final boolean mShowFirstDivider;
    private final boolean mShowLastDivider;

    public DividerItemDecoration(Context context, Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        if (divider == null) {
            // Reads the theme's listDivider drawable, and the TypedArray is recycled right after.
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = a.getDrawable(0);
            a.recycle();
        }
        mDivider = divider;
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int position = parent.getChildAdapterPosition(view);
        if (mShowFirstDivider && position == 0) {
            outRect.top = mDivider.getIntrinsicHeight();
        }
        // Example: with 5 items the last position is 4, so rows 0 to 3 get a bottom gap, and row 4
        // gets one only when mShowLastDivider is set.
        if (mShowLastDivider || position < state.getItemCount() - 1) {
            outRect.bottom = mDivider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        // Dividers span the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (mShowFirstDivider && position == 0) {
                // Drawn in the gap reserved above the first row. The conditions here must match
                // those in getItemOffsets, or a divider overlaps a row.
                mDivider.setBounds(left, child.getTop() - mDivider.getIntrinsicHeight(), right, child.getTop());
                mDivider.draw(c);
            }
            if (mShowLastDivider || position < state.getItemCount() - 1) {
                mDivider.setBounds(left, child.getBottom(), right, child.getBottom() + mDivider.getIntrinsicHeight());
                mDivider.draw(c);
            }
        }
    }
}

package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws list dividers only before items that opt in, and adds extra spacing at the start and end
 * of the list. Holders implementing DividedItem choose per item; all other holders fall back to
 * alwaysDivided, which defaults to false.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private int padding;
    private int edgeOffset;
    private boolean alwaysDivided;

    /**
     * The divider comes from the theme's listDivider attribute. Only VERTICAL or HORIZONTAL
     * orientations are accepted; anything else throws. With hasHeader set, position 0 is treated
     * as a header, so the leading edge offset goes on position 1.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context
                .obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = padding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividedItem) {
            return ((DividedItem)holder).isDivided();
        } else {
            return alwaysDivided;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        int start = 0;
        int end = 0;

        // Because of the else-if, an item that is both first and last gets only the start offset.
        if (position == (hasHeader ? 1 : 0)) {
            start = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            end = edgeOffset;
        }

        // Position 0 never gets divider space. Example with a 2px divider and 16px padding:
        // position 1 gets 2+16+16=34 before it, and a middle item gets 2+16=18.
        if (position > 0 && shouldDivide(view, parent)) {
            start += padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            // Undivided items keep only their edge offsets.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }

    /**
     * The loop starts at index 1, so the first visible child never gets a line. Each line is drawn
     * from the child's top or left edge, less its margin, across the parent's padded extent.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int separatorHeight = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounding makes the divider follow item animations to the nearest pixel.
                    // Example: 2.6 becomes 3, and -2.6 becomes -2 because the cast truncates
                    // toward zero.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    final int top = child.getTop() - params.topMargin + translationY;
                    final int bottom = top + separatorHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int separatorWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - params.leftMargin + translationX;
                    final int right = left + separatorWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders that decide for themselves whether a divider is drawn before
     * them.
     */
    public interface DividedItem {
        boolean isDivided();
    }

}

/*
 * RecyclerView decoration that gives each item equal space on all four sides and matching padding
 * on the list.
 */
package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(Context context, float dp) {
        // Half the gap goes to each side of every item; dp 16 gives 8 per side, 16 between
        // neighbours, and 8 padding plus 8 offset at the edges.
        this.spacing = DisplayUtils.dpToPx(context, dp / 2);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the left padding is compared, so padding is set again only when that side differs.
        if (parent.getPaddingLeft() != spacing) {
            parent.setPadding(spacing, spacing, spacing, spacing);
            // Without this the padding area would clip items as they scroll through it.
            parent.setClipToPadding(false);
        }

        outRect.top = spacing;
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
    }
}

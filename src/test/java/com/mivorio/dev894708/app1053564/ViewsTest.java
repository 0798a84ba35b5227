/*
 * Measures and lays out custom views and RecyclerView decorations outside a window, at xhdpi so
 * one dp is two pixels: AspectRatioImageView sizing from its drawable's ratio,
 * SpacingItemDecoration offsets and list padding, SelectiveDividerItemDecoration offsets per row,
 * and DetachingRecyclerView releasing its adapter. Activity000 supplies the themed context, and
 * the nested Adapter yields four fixed-size rows of which only row 2 opts in to a divider.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ViewsTest {

    /**
     * JUnit builds a new test instance per test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity000.class);

    /** Rows 0..3; row 2 opts in to a divider, the others are plain holders. */
    static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static class Divided extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividedItem {
            Divided(View view) {
                super(view);
            }

            @Override
            public boolean isDivided() {
                return true;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 marks the divided row so onCreateViewHolder can pick the Divided holder
            // for it.
            return position == 2 ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = new View(parent.getContext());
            // Rows are 100 by 50 px, so all four fit in the 1000 px list and getChildAt(i) returns
            // row i after layout.
            view.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
            return type == 1 ? new Divided(view) : new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    /**
     * Only the intrinsic size is set, which gives the view a known width-to-height ratio with
     * nothing drawn.
     */
    private static ShapeDrawable image(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    public void imageKeepsItsAspectRatioWithinTheAncestorsShare() {
        AspectRatioImageView fixedWidth = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fixedDimension, "width").build());
        fixedWidth.setImageDrawable(image(100, 50));
        // With the width fixed at exactly 300 and a 100 by 50 drawable, the height follows the 2:1
        // ratio: 300 * 50 / 100 = 150.
        fixedWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        assertEquals(150, fixedWidth.getMeasuredHeight());

        // Half the ancestor's 400px width limits the fit to 200px wide.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        // With both dimensions free and the width capped at 200, the 2:1 ratio gives 200 * 50 /
        // 100 = 100 for the height.
        AspectRatioImageView fitted = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedDimension, "width|height").addAttribute(R.attr.ratioViewId, "@id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ancestor.addView(fitted);
        fitted.setImageDrawable(image(100, 50));
        // Both specs allow up to 600, so the 200 by 100 result comes from the ancestor's share,
        // not from the parent's limit.
        fitted.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST));
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());
    }

    @Test
    public void spacingSplitsTheGapBetweenItemsAndTheListEdges() {
        RecyclerView list = new RecyclerView(activity);
        Rect offsets = new Rect();
        // Each side gets half of the 16dp argument, so two neighbouring items leave 16dp between
        // them; the list's top padding shows the decoration also pads the list, which with the
        // item's own 8dp makes the edge gap match.
        new SpacingItemDecoration(activity, 16).getItemOffsets(offsets, new View(activity), list, new RecyclerView.State());
        // 8dp at xhdpi
        assertEquals(new Rect(16, 16, 16, 16), offsets);
        assertEquals(16, list.getPaddingTop());
    }

    @Test
    public void dividerSpaceOnlyBeforeOptedInRows() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Adapter());
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 1000);
        // No drawable is passed, and the expected divider height is read from the theme's
        // listDivider.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        // 16dp at xhdpi is 32 px.
        int padding = 32;

        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            // Each row gets a fresh Rect and State so no offsets carry over between rows.
            decoration.getItemOffsets(offsets[i], list.getChildAt(i), list, new RecyclerView.State());
        }
        // Row 0 gets nothing, rows 1 and 2 get space above, with the divider's height added only
        // for the opted-in row 2, and the last row gets space below.
        assertEquals(new Rect(), offsets[0]);
        assertEquals(new Rect(0, padding, 0, 0), offsets[1]);
        assertEquals(new Rect(0, divider + padding, 0, 0), offsets[2]);
        assertEquals(new Rect(0, 0, 0, padding), offsets[3]);
    }

    @Test
    public void listDropsItsAdapterWhenDetached() {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new Adapter());
        // Adding the list to the activity's content and removing it again attaches and detaches it
        // from the window, which makes it drop its adapter.
        content.addView(list);
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}

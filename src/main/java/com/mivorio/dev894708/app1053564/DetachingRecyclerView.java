/*
 * A RecyclerView that drops its adapter whenever it is detached from its window, so a detached
 * view no longer holds the adapter or its item views.
 */
package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views along with the null adapter;
        // super runs first so normal detach handling completes before the adapter goes.
        swapAdapter(null, true);
    }
}

/*
 * Pool of SwatchArray objects, each built with capacity 10 and emptied before reuse.
 */
package com.mivorio.dev894708.app1053564;

import android.support.v7.widget.RecyclerView;

public final class SwatchArrayPool extends ObjectPool {
    public RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Passed to every new SwatchArray as its capacity.
     */
    private int swatchCapacity = 10;

    @Override
    protected final Object createInstance() {
        return new SwatchArray(swatchCapacity);
    }

    @Override
    protected final void clearInstance(Object o) {
        // Nulls slots from size minus one down to zero, which leaves size at zero and keeps the
        // array for the next user.
        SwatchArray swatchArray = (SwatchArray) o;
        if (swatchArray.swatches != null) {
            while (swatchArray.size > 0) {
                --swatchArray.size;
                swatchArray.swatches[swatchArray.size] = null;
            }
        }
    }

    @Override
    protected final Object[] newArray(int size) {
        // Typed array so the pool holds SwatchArray elements.
        return new SwatchArray[size];
    }

}

/*
 * Fixed-capacity store of Palettes by index. The array is created on the first valid set, and size
 * tracks one past the highest index given a non-null palette. Indexes outside the range are
 * ignored on set and read as null on get. SwatchArrayPool reuses instances and clears them through
 * the package-private fields.
 */
package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Palette;

import java.util.Arrays;

public final class SwatchArray implements SwatchStore {
    /**
     * Stays null until the first in-range setSwatch.
     */
    Palette[] swatches;
    /**
     * Grows only; storing null never shrinks it.
     */
    int size;
    /**
     * Fixed at construction; the array is allocated at this length.
     */
    private int capacity;

    public SwatchArray() {
        this(10);
    }

    public SwatchArray(int maxSize) {
        super();
        this.capacity = maxSize;
    }

    @Override
    public final Palette getSwatch(int index) {
        // Indexes at or past size read as null even when capacity is larger.
        if (index >= 0 && index < size) {
            return swatches != null ? swatches[index] : null;
        }
        return null;
    }

    @Override
    public final void setSwatch(int index, Palette swatch) {
        // Out-of-range indexes are dropped without error.
        if (index >= 0 && index < capacity) {
            if (swatches == null) {
                swatches = new Palette[capacity];
            }
            swatches[index] = swatch;
            // setSwatch(4, p) on an empty store makes size 5, and indexes 0 to 3 read as null.
            if (swatch != null && index >= size)
                size = index + 1;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!getClass().equals(other.getClass())) {
            return false;
        }
        SwatchArray that = (SwatchArray) other;
        // Compares size and every array slot, capacity included.
        return EqualityUtils.areEqual(size, that.size) && Arrays.equals(swatches, that.swatches);
    }

    @Override
    public final int hashCode() {
        return HashUtils.hash(HashUtils.hash(23, size), swatches);
    }

    @Override
    public final String toString() {
        String s = getClass().getName() + "{";
        // Walks only up to size; slots past it are not shown.
        for (int i = 0; i < size; i++) {
            if (i > 0)
                s += ", ";
            s += swatches[i] == null ? i + ":null" : i + ":" +
                    swatches[i].toString();
        }
        return s + "}";
    }
}

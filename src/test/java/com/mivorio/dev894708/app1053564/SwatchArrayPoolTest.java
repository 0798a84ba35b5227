/*
 * Checks that SwatchArrayPool hands out SwatchArray objects that hold a Palette per index, and
 * that a released array is the next one acquired, with its slots emptied.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.graphics.Palette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SwatchArrayPoolTest {

    @Test
    public void pooledArraysHoldSwatchesAndComeBackCleared() {
        Palette palette = Palette.from(Collections.singletonList(new Palette.Swatch(0xFF1060C0, 1)));
        SwatchArrayPool pool = new SwatchArrayPool();
        // acquire returns a wider type, so the result is cast.
        SwatchArray array = (SwatchArray) pool.acquire();
        array.setSwatch(3, palette);
        assertSame(palette, array.getSwatch(3));

        pool.release(array);
        assertSame(array, pool.acquire());
        // The same array comes back with slot 3 null, so release clears what was stored.
        assertNull(array.getSwatch(3));
    }
}

package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Palette;

/**
 * Declares getting and setting Palette entries by int index.
 */
public interface SwatchStore {
    Palette getSwatch(int index);
    void setSwatch(int index, Palette swatch);
}

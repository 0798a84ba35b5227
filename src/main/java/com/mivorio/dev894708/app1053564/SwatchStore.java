package com.mivorio.dev894708.app1053564;

/**
 * Stores palette swatches addressed by an int index.
 */
public interface SwatchStore {
    android.support.v7.graphics.Palette getSwatch(int index);
    void setSwatch(int index, android.support.v7.graphics.Palette swatch);
}

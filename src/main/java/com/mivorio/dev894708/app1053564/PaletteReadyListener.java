package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Palette;
import android.view.View;

/**
 * Gets a generated Palette, either alone or with a source View and int position.
 */
public interface PaletteReadyListener {
    void onPaletteReady(Palette palette);

    void onPaletteReady(Palette palette, View source, int position);
}

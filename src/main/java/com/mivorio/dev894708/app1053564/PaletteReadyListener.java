package com.mivorio.dev894708.app1053564;

import android.view.View;

public interface PaletteReadyListener {
    void onPaletteReady(android.support.v7.graphics.Palette palette);

    /**
     * Overload that also passes the source view and its position.
     */
    void onPaletteReady(android.support.v7.graphics.Palette palette, View source, int position);
}

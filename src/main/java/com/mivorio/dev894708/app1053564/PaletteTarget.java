/*
 * Glide target that gets a decoded Palette and passes it to the listener's one-argument
 * onPaletteReady. It asks for the source's original size, so no resizing is requested.
 */
package com.mivorio.dev894708.app1053564;

import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

public final class PaletteTarget extends BaseTarget {
    /**
     * Package-private and checked before each call, so it may be null and then results are
     * dropped.
     */
    PaletteReadyListener listener;
    private final int width;
    private final int height;

    public PaletteTarget(PaletteReadyListener listener) {
        // SIZE_ORIGINAL asks for the source's own size.
        this(listener, SIZE_ORIGINAL, SIZE_ORIGINAL);
    }

    /**
     * Private, so every instance built here uses SIZE_ORIGINAL for both sides.
     */
    private PaletteTarget(PaletteReadyListener listener, int width, int height) {
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onLoadStarted(Drawable drawable) {
        super.onLoadStarted(drawable);
    }

    @Override
    public final void getSize(SizeReadyCallback cb) {
        // Both sides at SIZE_ORIGINAL pass this check, so the public constructor never reaches the
        // throw.
        if (Util.isValidDimensions(width, height)) {
            cb.onSizeReady(width, height);
        } else {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
                    + " but given width: " + width + " and height: " + height
                    + ", either provide dimensions in the constructor or call override()");
        }
    }

    @Override
    public final void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    @Override
    public final void onResourceReady(Object resource, GlideAnimation glideAnimation) {
        // The cast expects the Palette decoders to have produced the resource.
        Palette palette = (Palette) resource;
        if (listener != null) {
            listener.onPaletteReady(palette);
        }
    }
}

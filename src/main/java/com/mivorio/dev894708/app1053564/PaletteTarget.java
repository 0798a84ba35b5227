package com.mivorio.dev894708.app1053564;

import android.graphics.drawable.Drawable;

public final class PaletteTarget extends com.bumptech.glide.f.b.a {
    PaletteReadyListener listener;
    private final int width;
    private final int height;

    public PaletteTarget(PaletteReadyListener listener) {
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, which asks for the source's own size.
        this(listener, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    private PaletteTarget(PaletteReadyListener listener, int width, int height) {
        this.listener = listener;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void a(Drawable drawable) {
        super.a(drawable);
    }

    @Override
    public final void a(com.bumptech.glide.f.b.g cb) {
        // Sizes must both be positive or SIZE_ORIGINAL. Anything else throws here.
        if (com.bumptech.glide.h.h.a(width, height)) {
            cb.a(width, height);
        } else {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
                    + " but given width: " + width + " and height: " + height
                    + ", either provide dimensions in the constructor or call override()");
        }
    }

    @Override
    public final void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
    }

    @Override
    public final void a(Object resource, com.bumptech.glide.f.a.c glideAnimation) {
        // The resource must be a palette. Any other type throws ClassCastException.
        android.support.v7.d.b palette = (android.support.v7.d.b) resource;
        // With no listener, the palette is dropped silently.
        if (listener != null) {
            listener.onPaletteReady(palette);
        }
    }
}

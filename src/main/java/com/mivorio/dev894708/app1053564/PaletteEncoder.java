package com.mivorio.dev894708.app1053564;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output layout is one zero byte followed by the wrapped encoder's bytes. PaletteDecoder depends
 * on that order.
 */
public class PaletteEncoder implements com.bumptech.glide.load.f {
    private final com.bumptech.glide.load.f<android.support.v7.d.b> encoder;

    public PaletteEncoder(com.bumptech.glide.load.f<android.support.v7.d.b> encoder) {
        this.encoder = encoder;
    }

    private boolean encodeWithPalette(com.bumptech.glide.load.b.l<android.support.v7.d.b> paletteLoader, OutputStream os) {
        try {
            // Prefix a zero byte that marks a stored palette
            os.write(0);
            return encoder.a(paletteLoader, os);
        } catch (IOException e) {
            // A failed marker write reports false instead of throwing.
            return false;
        }
    }

    @Override
    public final String a() {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean a(Object data, OutputStream os) {
        return encodeWithPalette((com.bumptech.glide.load.b.l<android.support.v7.d.b>) data, os);
    }
}

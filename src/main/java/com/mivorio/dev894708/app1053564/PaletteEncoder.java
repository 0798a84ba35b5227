package com.mivorio.dev894708.app1053564;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output layout is one zero byte followed by the wrapped encoder's bytes. PaletteDecoder depends
 * on that order.
 */
public class PaletteEncoder implements com.bumptech.glide.load.ResourceEncoder {
    private final com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> encoder;

    public PaletteEncoder(com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> encoder) {
        this.encoder = encoder;
    }

    private boolean encodeWithPalette(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> paletteLoader, OutputStream os) {
        try {
            // Prefix a zero byte that marks a stored palette
            os.write(0);
            return encoder.encode(paletteLoader, os);
        } catch (IOException e) {
            // A failed marker write reports false instead of throwing.
            return false;
        }
    }

    @Override
    public final String getId() {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream os) {
        return encodeWithPalette((com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette>) data, os);
    }
}

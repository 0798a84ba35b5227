/*
 * Glide encoder that writes a Palette resource as a zero marker byte followed by the wrapped
 * encoder's output. PaletteDecoder expects exactly this layout and treats a leading zero as a
 * stored palette rather than image data.
 */
package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.OutputStream;

public class PaletteEncoder implements ResourceEncoder {
    private final ResourceEncoder<Palette> encoder;

    public PaletteEncoder(ResourceEncoder<Palette> encoder) {
        this.encoder = encoder;
    }

    private boolean encodeWithPalette(Resource<Palette> paletteResource, OutputStream os) {
        try {
            // Prefix a zero byte that marks a stored palette
            os.write(0);
            return encoder.encode(paletteResource, os);
        } catch (IOException e) {
            // A failed write of the marker or the palette is reported as false, not thrown.
            return false;
        }
    }

    @Override
    public final String getId() {
        return PaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream os) {
        // The cast assumes Glide passes a Palette resource.
        return encodeWithPalette((Resource<Palette>) data, os);
    }
}

/*
 * Glide decoder that turns a cached or fetched InputStream into a Palette resource. It peeks at
 * the first byte to choose a path. A zero byte marks a stored palette, as written by
 * PaletteEncoder, so that byte is skipped and the rest goes to the wrapped palette decoder. Any
 * other first byte means image data, which the bitmap decoder reads before a Palette is generated
 * from it with the eight PaletteTargets. The bitmap is recycled once its colours have been taken.
 */
package com.mivorio.dev894708.app1053564;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class PaletteDecoder implements ResourceDecoder {

    /**
     * Reads a stored palette once its zero marker byte has been consumed.
     */
    private final ResourceDecoder<InputStream, Palette> paletteDecoder;
    /**
     * Reads image data, which is then turned into a palette.
     */
    private final ResourceDecoder<InputStream, Bitmap> bitmapDecoder;

    public PaletteDecoder(ResourceDecoder<InputStream, Palette> paletteDecoder,
                          ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    /**
     * Works out from the first byte which of the two wrapped decoders gets the stream.
     */
    private Resource<Palette> decodePalette(InputStream source, int width, int height)
            throws IOException {
        InputStream stream = source;

        if (!stream.markSupported()) {
            // Wrapping adds mark and reset, so the first byte can be peeked and then given back.
            stream = new BufferedInputStream(source);
        }
        if (!stream.markSupported()) {
            throw new IllegalArgumentException("Cannot peek");
        }
        // One byte of read-ahead is all the peek needs before reset rewinds the stream.
        stream.mark(1);
        // A non-zero byte, or -1 on an empty stream, picks the image path, so an empty stream goes
        // to the bitmap decoder.
        boolean isBitmap = stream.read() != 0;
        stream.reset();

        if (isBitmap) {
            return createPaletteFromBitmap(bitmapDecoder.decode(stream, width, height));
        }
        // A stored palette is prefixed with a zero byte
        if (stream.read() != 0) {
            // Only reached if the byte differs from the one just peeked, since reset rewound to
            // it.
            throw new IOException("Cannot read palette magic.");
        }
        return paletteDecoder.decode(stream, width, height);
    }

    private Resource<Palette> createPaletteFromBitmap(
            Resource<Bitmap> bitmapResource) {
        // The bitmap decoder gives null for data it cannot read.
        if (bitmapResource == null) {
            // No bitmap means no palette, so null goes back to the caller.
            return null;
        }
        try {
            // Create a palette with the custom targets
            Palette palette = new Palette.Builder(bitmapResource.get())
                    .clearTargets()
                    .addTarget(PaletteTargets.LIGHT_VIBRANT)
                    .addTarget(PaletteTargets.VIBRANT)
                    .addTarget(PaletteTargets.DARK_VIBRANT)
                    .addTarget(PaletteTargets.LIGHT_MUTED)
                    .addTarget(PaletteTargets.MUTED)
                    .addTarget(PaletteTargets.DARK_MUTED)
                    .addTarget(PaletteTargets.LIGHT)
                    .addTarget(PaletteTargets.DARK)
                    .generate();
            // If no swatches were found, build again with the builder's list cleared
            if (Collections.unmodifiableList(palette.getSwatches()).isEmpty()) {
                // Same eight targets as the first pass, so both passes fill the same set of
                // swatches.
                Palette.Builder builder = new Palette.Builder(bitmapResource.get())
                        .clearTargets()
                        .addTarget(PaletteTargets.LIGHT_VIBRANT)
                        .addTarget(PaletteTargets.VIBRANT)
                        .addTarget(PaletteTargets.DARK_VIBRANT)
                        .addTarget(PaletteTargets.LIGHT_MUTED)
                        .addTarget(PaletteTargets.MUTED)
                        .addTarget(PaletteTargets.DARK_MUTED)
                        .addTarget(PaletteTargets.LIGHT)
                        .addTarget(PaletteTargets.DARK);

                // Dropping the builder's default colour filters lets colours that the first pass
                // rejected count toward swatches.
                builder.clearFilters();
                palette = builder.generate();
            }

            // Return palette
            return new SimpleResource<>(palette);
        } finally {
            // Runs whether or not generation throws, so the bitmap is always given back and only
            // the palette outlives this call.
            bitmapResource.recycle();
        }
    }

    @Override
    public final Resource decode(Object source, int width, int height) throws IOException {
        // The raw interface gives an Object, so the source must be an InputStream or the cast
        // throws.
        return decodePalette((InputStream) source, width, height);
    }

    @Override
    public final String getId() {
        // Glide uses this string to identify the decoder.
        return PaletteDecoder.class.getSimpleName();
    }
}

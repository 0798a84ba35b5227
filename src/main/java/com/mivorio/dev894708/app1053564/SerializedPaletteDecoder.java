/*
 * Glide decoder that reads a PaletteSerializable from a Java object stream and returns the palette
 * it rebuilt. It pairs with SerializedPaletteEncoder, and PaletteSerializable.readObject does the
 * actual rebuilding.
 */
package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializedPaletteDecoder implements ResourceDecoder {
    private static Resource<Palette> decodeSerialized(InputStream source) throws IOException {
        try {
            ObjectInputStream stream = new ObjectInputStream(source);
            // The cast fails if the stream holds any other object.
            PaletteSerializable palette = (PaletteSerializable) stream.readObject();
            return new SimpleResource<>(palette.palette);
        } catch (Exception e) {
            throw new IOException("Cannot read palette", e);
        }
    }

    @Override
    public final Resource decode(Object data, int width, int height) throws IOException {
        // The raw interface gives an Object, so data must be an InputStream.
        return decodeSerialized((InputStream) data);
    }

    @Override
    public final String getId() {
        return SerializedPaletteDecoder.class.getSimpleName();
    }
}

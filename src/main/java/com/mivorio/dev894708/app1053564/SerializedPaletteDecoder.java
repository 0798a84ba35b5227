package com.mivorio.dev894708.app1053564;

import com.bumptech.glide.load.resource.c_2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class SerializedPaletteDecoder implements com.bumptech.glide.load.e {
    private static com.bumptech.glide.load.b.l<android.support.v7.d.b> decodeSerialized(InputStream source) throws IOException {
        try {
            // Expects exactly one PaletteSerializable object, as written by
            // SerializedPaletteEncoder.
            ObjectInputStream stream = new ObjectInputStream(source);
            PaletteSerializable palette = (PaletteSerializable) stream.readObject();
            return new c_2<>(palette.palette);
        } catch (Exception e) {
            throw new IOException("Cannot read palette", e);
        }
    }

    @Override
    public final com.bumptech.glide.load.b.l a(Object data, int width, int height) throws IOException {
        return decodeSerialized((InputStream) data);
    }

    @Override
    public final String a() {
        return SerializedPaletteDecoder.class.getSimpleName();
    }
}

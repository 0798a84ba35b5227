package com.mivorio.dev894708.app1053564;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializedPaletteEncoder implements com.bumptech.glide.load.f {
    private static boolean encodeSerialized(com.bumptech.glide.load.b.l<android.support.v7.d.b> data, OutputStream os) {
        PaletteSerializable palette = new PaletteSerializable(data.a());
        try {
            // The stream is flushed but not closed, so os stays open for the caller.
            ObjectOutputStream stream = new ObjectOutputStream(os);
            stream.writeObject(palette);
            stream.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final String a() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean a(Object data, OutputStream os) {
        return encodeSerialized((com.bumptech.glide.load.b.l<android.support.v7.d.b>) data, os);
    }
}

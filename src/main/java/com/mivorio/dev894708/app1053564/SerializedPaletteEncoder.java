/*
 * Glide encoder that writes a Palette resource as a serialized PaletteSerializable, which
 * SerializedPaletteDecoder reads back.
 */
package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class SerializedPaletteEncoder implements ResourceEncoder {
    private static boolean encodeSerialized(Resource<Palette> data, OutputStream os) {
        // Wraps the palette so its custom writeObject controls what goes into the stream.
        PaletteSerializable palette = new PaletteSerializable(data.get());
        try {
            ObjectOutputStream stream = new ObjectOutputStream(os);
            stream.writeObject(palette);
            // Flushing pushes any buffered object data into os; the stream is not closed, so os
            // stays open for the caller.
            stream.flush();
            return true;
        } catch (IOException e) {
            // A write failure is reported as false, not thrown.
            return false;
        }
    }

    @Override
    public final String getId() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public final boolean encode(Object data, OutputStream os) {
        return encodeSerialized((Resource<Palette>) data, os);
    }
}

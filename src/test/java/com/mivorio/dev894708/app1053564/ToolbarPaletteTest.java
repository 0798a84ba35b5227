/*
 * Tests the palette path behind the toolbar image: a running activity receiving its toolbar and
 * accent colours, PaletteDecoder turning raw image bytes into a Palette, and PaletteEncoder
 * writing one that the same decoder reads back. The decoder is built from a serialized-palette
 * decoder and Glide's stream bitmap decoder, so one decode call takes either cached palette bytes
 * or an image. Native graphics mode is on so real pixel decoding runs.
 */
package com.mivorio.dev894708.app1053564;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.graphics.Palette;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarPaletteTest {

    /** The placeholder toolbar image's one colour. */
    private static final int TOOLBAR_COLOR = 0xFF1060C0;

    /**
     * Records the two colours handed to onToolbarSwatchReady; the field is volatile so the test
     * thread's polling loop sees the write made during looper work.
     */
    public static class SwatchActivity extends Activity000 {
        volatile int[] swatch;

        @Override
        protected void onToolbarSwatchReady(int color, int accentColor) {
            swatch = new int[]{color, accentColor};
        }
    }

    private static PaletteDecoder decoder() {
        return new PaletteDecoder(new SerializedPaletteDecoder(), new StreamBitmapDecoder(RuntimeEnvironment.getApplication()));
    }

    private static Palette decode(InputStream stream) throws Exception {
        Resource<?> resource = decoder().decode(stream, Integer.MIN_VALUE, Integer.MIN_VALUE);
        // A null resource becomes a null Palette, which the unreadable-bytes test relies on.
        return resource == null ? null : (Palette) resource.get();
    }

    @Test
    public void toolbarImageColoursTheScreen() throws Exception {
        SwatchActivity activity = Robolectric.setupActivity(SwatchActivity.class);
        // Glide decodes on its own threads and answers on the main looper.
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, idling the main looper and sleeping 10 ms between checks, so
        // the callback can arrive.
        while (activity.swatch == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no swatch", activity.swatch);
        assertEquals(TOOLBAR_COLOR, activity.swatch[0]);
        // The accent colour equals the body text colour of a one-pixel swatch in the toolbar
        // colour.
        assertEquals(new Palette.Swatch(TOOLBAR_COLOR, 1).getBodyTextColor(), activity.swatch[1]);
    }

    @Test
    public void imageBytesGiveAPaletteThatSurvivesTheDiskCache() throws Exception {
        Palette palette = decode(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.toolbar_image));
        assertEquals(TOOLBAR_COLOR, palette.getSwatchForTarget(PaletteTargets.VIBRANT).getRgb());

        ByteArrayOutputStream cached = new ByteArrayOutputStream();
        // The palette is encoded into memory as the disk cache would hold it, then decoded by the
        // same decoder, so swatches, targets and the vibrant swatch must all survive the round
        // trip.
        new PaletteEncoder(new SerializedPaletteEncoder()).encode(new SimpleResource<>(palette), cached);
        Palette read = decode(new ByteArrayInputStream(cached.toByteArray()));
        assertEquals(palette.getSwatches(), read.getSwatches());
        assertEquals(palette.getTargets(), read.getTargets());
        assertEquals(TOOLBAR_COLOR, read.getSwatchForTarget(PaletteTargets.VIBRANT).getRgb());
    }

    @Test
    public void unreadableImageBytesGiveNoPalette() throws Exception {
        // Plain text bytes are neither a serialized palette nor an image, so the decoder yields no
        // resource.
        assertNull(decode(new ByteArrayInputStream("no image".getBytes("UTF-8"))));
    }
}

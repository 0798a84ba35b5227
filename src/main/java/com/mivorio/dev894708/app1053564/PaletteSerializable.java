/*
 * Makes a Palette Java-serializable, since Palette itself is not. writeObject stores each swatch's
 * colour and population and each target as a text key made by keyOf. readObject rebuilds the
 * swatch list, looks each key up in keyMap to get the shared Target instance back, and generates a
 * new Palette. The reading order must mirror the writing order exactly.
 */
package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PaletteSerializable implements Serializable {

    /**
     * Maps keyOf strings to the fourteen known targets; a later put replaces an earlier one if two
     * targets give the same key.
     */
    private static final Map<String, Target> keyMap = new HashMap<>();

    static {
        keyMap.put(keyOf(Target.VIBRANT), Target.VIBRANT);
        keyMap.put(keyOf(Target.LIGHT_VIBRANT), Target.LIGHT_VIBRANT);
        keyMap.put(keyOf(Target.DARK_VIBRANT), Target.DARK_VIBRANT);
        keyMap.put(keyOf(Target.MUTED), Target.MUTED);
        keyMap.put(keyOf(Target.DARK_MUTED), Target.DARK_MUTED);
        keyMap.put(keyOf(Target.LIGHT_MUTED), Target.LIGHT_MUTED);
        keyMap.put(keyOf(PaletteTargets.LIGHT_VIBRANT), PaletteTargets.LIGHT_VIBRANT);
        keyMap.put(keyOf(PaletteTargets.VIBRANT), PaletteTargets.VIBRANT);
        keyMap.put(keyOf(PaletteTargets.DARK_VIBRANT), PaletteTargets.DARK_VIBRANT);
        keyMap.put(keyOf(PaletteTargets.LIGHT_MUTED), PaletteTargets.LIGHT_MUTED);
        keyMap.put(keyOf(PaletteTargets.MUTED), PaletteTargets.MUTED);
        keyMap.put(keyOf(PaletteTargets.DARK_MUTED), PaletteTargets.DARK_MUTED);
        keyMap.put(keyOf(PaletteTargets.LIGHT), PaletteTargets.LIGHT);
        keyMap.put(keyOf(PaletteTargets.DARK), PaletteTargets.DARK);
    }

    /**
     * The only state; writeObject and readObject handle it by hand.
     */
    Palette palette;

    public PaletteSerializable(Palette palette) {
        this.palette = palette;
    }

    /**
     * Palette is not Serializable: its swatches are written as colour and population, and its
     * targets as their keys.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Layout: swatch count, then rgb and population per swatch, then target count, then one
        // UTF key per target. Two swatches and eight targets give five ints, then one more int,
        // then eight strings.
        List<Palette.Swatch> swatches = palette.getSwatches();
        out.writeInt(swatches.size());
        for (Palette.Swatch swatch : swatches) {
            out.writeInt(swatch.getRgb());
            out.writeInt(swatch.getPopulation());
        }
        List<Target> targets = palette.getTargets();
        out.writeInt(targets.size());
        for (Target target : targets) {
            out.writeUTF(keyOf(target));
        }
    }

    /**
     * Rebuilds the palette from its swatches, with the shared targets found again through keyMap.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        List<Palette.Swatch> swatches = new ArrayList<>();
        // Counts down from the stored count; a count of zero or less reads no swatches.
        for (int count = in.readInt(); count > 0; count--) {
            // Colour is read first to match writeObject, which writes rgb before population.
            int rgb = in.readInt();
            swatches.add(new Palette.Swatch(rgb, in.readInt()));
        }
        Palette.Builder builder =
                new Palette.Builder(swatches).clearTargets();
        for (int count = in.readInt(); count > 0; count--) {
            builder.addTarget(keyMap.get(in.readUTF()));
        }
        // Generating again works out which swatch each target selects.
        palette = builder.generate();
    }

    /**
     * Joins every setting of a target with underscores, so two targets with identical settings
     * share one key.
     */
    private static String keyOf(Target key) {
        return key.isExclusive() + "_" +
                key.getPopulationWeight() + "_" +
                key.getLightnessWeight() + "_" +
                key.getMinimumLightness() + "_" +
                key.getTargetLightness() + "_" +
                key.getMaximumLightness() + "_" +
                key.getSaturationWeight() + "_" +
                key.getMinimumSaturation() + "_" +
                key.getTargetSaturation() + "_" +
                key.getMaximumSaturation();
    }
}

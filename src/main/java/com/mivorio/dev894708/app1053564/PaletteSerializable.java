package com.mivorio.dev894708.app1053564;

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
     * Maps a target's field-derived key string back to its shared instance.
     */
    private static final Map<String, android.support.v7.graphics.Target> keyMap = new HashMap<>();

    static {
        keyMap.put(keyOf(android.support.v7.graphics.Target.VIBRANT), android.support.v7.graphics.Target.VIBRANT);
        keyMap.put(keyOf(android.support.v7.graphics.Target.LIGHT_VIBRANT), android.support.v7.graphics.Target.LIGHT_VIBRANT);
        keyMap.put(keyOf(android.support.v7.graphics.Target.DARK_VIBRANT), android.support.v7.graphics.Target.DARK_VIBRANT);
        keyMap.put(keyOf(android.support.v7.graphics.Target.MUTED), android.support.v7.graphics.Target.MUTED);
        keyMap.put(keyOf(android.support.v7.graphics.Target.DARK_MUTED), android.support.v7.graphics.Target.DARK_MUTED);
        keyMap.put(keyOf(android.support.v7.graphics.Target.LIGHT_MUTED), android.support.v7.graphics.Target.LIGHT_MUTED);
        keyMap.put(keyOf(PaletteTargets.TARGET_1), PaletteTargets.TARGET_1);
        keyMap.put(keyOf(PaletteTargets.TARGET_2), PaletteTargets.TARGET_2);
        keyMap.put(keyOf(PaletteTargets.TARGET_3), PaletteTargets.TARGET_3);
        keyMap.put(keyOf(PaletteTargets.TARGET_4), PaletteTargets.TARGET_4);
        keyMap.put(keyOf(PaletteTargets.TARGET_5), PaletteTargets.TARGET_5);
        keyMap.put(keyOf(PaletteTargets.TARGET_6), PaletteTargets.TARGET_6);
        keyMap.put(keyOf(PaletteTargets.TARGET_7), PaletteTargets.TARGET_7);
        keyMap.put(keyOf(PaletteTargets.TARGET_8), PaletteTargets.TARGET_8);
    }

    /**
     * Only this field is serialized. keyMap is static and is not written.
     */
    android.support.v7.graphics.Palette palette;

    public PaletteSerializable(android.support.v7.graphics.Palette palette) {
        this.palette = palette;
    }

    /**
     * Palette is not Serializable: its swatches are written as colour and population, and its
     * targets as their keys.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        List<android.support.v7.graphics.Palette.Swatch> swatches = palette.getSwatches();
        out.writeInt(swatches.size());
        for (android.support.v7.graphics.Palette.Swatch swatch : swatches) {
            out.writeInt(swatch.getRgb());
            out.writeInt(swatch.getPopulation());
        }
        List<android.support.v7.graphics.Target> targets = palette.getTargets();
        out.writeInt(targets.size());
        for (android.support.v7.graphics.Target target : targets) {
            out.writeUTF(keyOf(target));
        }
    }

    /**
     * Rebuilds the palette from its swatches, with the shared targets found again through keyMap.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        List<android.support.v7.graphics.Palette.Swatch> swatches = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--) {
            int rgb = in.readInt();
            swatches.add(new android.support.v7.graphics.Palette.Swatch(rgb, in.readInt()));
        }
        android.support.v7.graphics.Palette.Builder builder =
                new android.support.v7.graphics.Palette.Builder(swatches).clearTargets();
        for (int count = in.readInt(); count > 0; count--) {
            builder.addTarget(keyMap.get(in.readUTF()));
        }
        palette = builder.generate();
    }

    private static String keyOf(android.support.v7.graphics.Target key) {
        // Joins the fields with "_" in a fixed order. Targets with identical values give the same
        // key, so the later put replaces the earlier one.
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

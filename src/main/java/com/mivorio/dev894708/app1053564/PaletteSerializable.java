package com.mivorio.dev894708.app1053564;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class PaletteSerializable implements Serializable {

    /**
     * Maps a target's field-derived key string back to its shared instance.
     */
    private static final Map<String, android.support.v7.d.c> keyMap = new HashMap<>();

    static {
        keyMap.put(keyOf(android.support.v7.d.c.b), android.support.v7.d.c.b);
        keyMap.put(keyOf(android.support.v7.d.c.a), android.support.v7.d.c.a);
        keyMap.put(keyOf(android.support.v7.d.c.c), android.support.v7.d.c.c);
        keyMap.put(keyOf(android.support.v7.d.c.e), android.support.v7.d.c.e);
        keyMap.put(keyOf(android.support.v7.d.c.f), android.support.v7.d.c.f);
        keyMap.put(keyOf(android.support.v7.d.c.d), android.support.v7.d.c.d);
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
    android.support.v7.d.b palette;

    public PaletteSerializable(android.support.v7.d.b palette) {
        this.palette = palette;
    }

    private static String keyOf(android.support.v7.d.c key) {
        // Joins the fields with "_" in a fixed order. Targets with identical values give the same
        // key, so the later put replaces the earlier one.
        return key.j + "_" +
                key.i[2] + "_" +
                key.i[1] + "_" +
                key.h[0] + "_" +
                key.h[1] + "_" +
                key.h[2] + "_" +
                key.i[0] + "_" +
                key.g[0] + "_" +
                key.g[1] + "_" +
                key.g[2];
    }
}

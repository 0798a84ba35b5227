package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Target;

/**
 * The targets a toolbar palette is generated with: the six standard ones, not exclusive, then a
 * light and a dark catch-all, so that even a one-colour image yields a swatch.
 */
final class PaletteTargets {
    static final Target TARGET_1 = new Target.Builder(Target.LIGHT_VIBRANT).setExclusive(false).build();
    static final Target TARGET_2 = new Target.Builder(Target.VIBRANT).setExclusive(false).build();
    static final Target TARGET_3 = new Target.Builder(Target.DARK_VIBRANT).setExclusive(false).build();
    static final Target TARGET_4 = new Target.Builder(Target.LIGHT_MUTED).setExclusive(false).build();
    static final Target TARGET_5 = new Target.Builder(Target.MUTED).setExclusive(false).build();
    static final Target TARGET_6 = new Target.Builder(Target.DARK_MUTED).setExclusive(false).build();
    static final Target TARGET_7 = new Target.Builder().setMinimumLightness(0.5f).setTargetLightness(0.75f)
            .setMaximumLightness(1f).setMinimumSaturation(0f).setTargetSaturation(0.5f).setMaximumSaturation(1f)
            .setExclusive(false).build();
    static final Target TARGET_8 = new Target.Builder().setMinimumLightness(0f).setTargetLightness(0.25f)
            .setMaximumLightness(0.5f).setMinimumSaturation(0f).setTargetSaturation(0.5f).setMaximumSaturation(1f)
            .setExclusive(false).build();

    private PaletteTargets() {
    }
}

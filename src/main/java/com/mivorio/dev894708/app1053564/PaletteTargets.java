package com.mivorio.dev894708.app1053564;

import android.support.v7.graphics.Target;

/**
 * The targets a toolbar palette is generated with: the six standard ones, not exclusive, then a
 * light and a dark catch-all, so that even a one-colour image yields a swatch.
 */
final class PaletteTargets {
    static final Target LIGHT_VIBRANT = new Target.Builder(Target.LIGHT_VIBRANT).setExclusive(false).build();
    static final Target VIBRANT = new Target.Builder(Target.VIBRANT).setExclusive(false).build();
    static final Target DARK_VIBRANT = new Target.Builder(Target.DARK_VIBRANT).setExclusive(false).build();
    static final Target LIGHT_MUTED = new Target.Builder(Target.LIGHT_MUTED).setExclusive(false).build();
    static final Target MUTED = new Target.Builder(Target.MUTED).setExclusive(false).build();
    static final Target DARK_MUTED = new Target.Builder(Target.DARK_MUTED).setExclusive(false).build();
    static final Target LIGHT = new Target.Builder().setMinimumLightness(0.5f).setTargetLightness(0.75f)
            .setMaximumLightness(1f).setMinimumSaturation(0f).setTargetSaturation(0.5f).setMaximumSaturation(1f)
            .setExclusive(false).build();
    static final Target DARK = new Target.Builder().setMinimumLightness(0f).setTargetLightness(0.25f)
            .setMaximumLightness(0.5f).setMinimumSaturation(0f).setTargetSaturation(0.5f).setMaximumSaturation(1f)
            .setExclusive(false).build();

    private PaletteTargets() {
    }
}

/*
 * Adds no methods of its own to BaseCallback.
 */
package com.mivorio.dev894708.app1053564;

public interface PaletteCallback extends BaseCallback {
}

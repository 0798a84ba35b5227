package com.mivorio.dev894708.app1053564;

/**
 * Base type of the app's callbacks.
 */
public interface BaseCallback {
}

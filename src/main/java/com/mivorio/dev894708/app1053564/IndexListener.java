/*
 * Declares one callback, onIndexChanged, which is given an int index.
 */
package com.mivorio.dev894708.app1053564;

public interface IndexListener {
    void onIndexChanged(int index);
}

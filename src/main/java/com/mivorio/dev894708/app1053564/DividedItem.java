package com.mivorio.dev894708.app1053564;

/**
 * A list row's holder that chooses whether a divider is drawn before it.
 */
public interface DividedItem {
    boolean isDivided();
}

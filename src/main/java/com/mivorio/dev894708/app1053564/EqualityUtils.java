/*
 * Compares two ints for equality; the private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev894708.app1053564;

final class EqualityUtils {
    private EqualityUtils() {
    }

    static boolean areEqual(int a, int b) {
        return a == b;
    }
}

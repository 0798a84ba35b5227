/*
 * Folds a value into a running hash as 31 * seed + value; seed 1 with value 5 gives 36.
 */
package com.mivorio.dev894708.app1053564;

import java.util.Arrays;

final class HashUtils {
    private HashUtils() {
    }

    static int hash(int seed, int value) {
        return 31 * seed + value;
    }

    /**
     * Arrays.hashCode gives the array's content hash, and 0 for a null array.
     */
    static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}

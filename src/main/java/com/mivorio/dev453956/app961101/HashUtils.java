/*
 * Combines hash codes by multiplying by 37 and adding. Arrays, including nested ones, are hashed
 * element by element, and longs are folded into ints.
 */
package com.mivorio.dev453956.app961101;

import java.lang.reflect.Array;

public final class HashUtils {
    public static int combineHash(final int hash, final int value) {
        return hash * 37 + value;
    }

    public static int combineHashObject(int hash, final Object object) {
        if (object == null) {
            return combineHash(hash, 0);
        }
        if (!object.getClass().isArray()) {
            return combineHash(hash, object.hashCode());
        }
        // Arrays are hashed element by element
        for (int length = Array.getLength(object), i = 0; i < length; ++i) {
            hash = combineHashObject(hash, Array.get(object, i));
        }
        return hash;
    }

    public static int hashLong(final long value) {
        // Folds the high 32 bits into the low ones, so hashLong(1) and hashLong(1L << 32) both
        // give 852.
        return 851 + (int) (value ^ value >>> 32);
    }
}

package com.elretor.zombie.utils;

import android.util.SparseArray;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * The values of a SparseArray, in key order.
     */
    public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
        // A LinkedHashSet keeps key order. Equal values stored under different keys appear only
        // once.
        Set<T> result = new LinkedHashSet<T>();
        for (int i = 0; i < array.size(); i++) {
            result.add(array.valueAt(i));
        }
        return result;
    }
}

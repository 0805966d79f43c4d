/*
 * Copy and compare helpers for flat arrays, including conversion between primitive float arrays
 * and boxed Float arrays.
 */
package com.evnoza.arnold.framework.utils;

public class ArrayUtils {
    public static <T> void copy(T[] source, int start, T[] destination, int destinationStart, int count) {
        System.arraycopy(source, start, destination, destinationStart, count);
    }

    public static boolean equal(float[] array1, float[] array2, int count) {
        // Compares only the first count entries with ==, so a NaN entry makes the arrays unequal
        // and 0.0 equals −0.0.
        for (int i = 0; i < count; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    public static void copy(float[] source, int start, float[] destination, int offset, int count) {
        System.arraycopy(source, start, destination, offset, count);
    }

    public static void copy(float[] source, int start, Float[] destination, int offset, int count) {
        for (int i = 0; i < count; i++) {
            // Each float is boxed as it is stored.
            destination[offset + i] = source[start + i];
        }
    }

    public static void copy(Float[] source, int start, float[] destination, int offset, int count) {
        for (int i = 0; i < count; i++) {
            Float f = source[start + i];
            // A null boxed entry becomes 0 instead of throwing on unboxing.
            destination[offset + i] = f != null ? f : 0;
        }
    }

    public static void copy(float[] source, float[] destination, int count) {
        System.arraycopy(source, 0, destination, 0, count);
    }
}

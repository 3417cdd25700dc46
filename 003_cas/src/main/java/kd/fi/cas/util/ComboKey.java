/*
 * Map key made from any number of values; equals and hashCode compare them position by position
 * through Arrays, so new ComboKey(1L, "a") equals another new ComboKey(1L, "a") but not new
 * ComboKey("a", 1L).
 */
package kd.fi.cas.util;

import java.util.Arrays;

/**
 * 由多个值组成的键，值逐个相等时两个键相等
 */
public class ComboKey {
    private final Object[] keys;

    /**
     * The varargs array is kept as is, so if a caller passes its own array and changes it later, a
     * key already in a map changes its hash.
     */
    public ComboKey(Object... keys) {
        this.keys = keys;
    }

    public Object getKey(int index) {
        return keys[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComboKey && Arrays.equals(keys, ((ComboKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}

package com.calravik.retail.android.internal.util;

/**
 * A value that may be absent. Two options are equal when both are empty or both hold equal values.
 */
public abstract class Option<T> {
    public abstract boolean isEmpty();

    /**
     * Throws on an empty option.
     */
    public abstract T get();

    public final T getOrElse(T other) {
        return isEmpty() ? other : get();
    }
}

/*
 * Holds no value: isEmpty is always true and get always throws.
 */
package com.calravik.retail.android.internal.util;

import java.util.NoSuchElementException;

/**
 * The empty option. There is one instance, so all empty options are equal.
 */
public final class NoneOption<T> extends Option<T> {
    /**
     * The one shared instance can serve every T because it holds no value of that type.
     */
    private static final NoneOption<Object> INSTANCE = new NoneOption<Object>();

    private NoneOption() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> getInstance() {
        return (Option<T>) INSTANCE;
    }

    /**
     * Another name for getInstance.
     */
    public static <T> Option<T> none() {
        return getInstance();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public T get() {
        // Callers should check isEmpty or use getOrElse instead.
        throw new NoSuchElementException("None has no value");
    }
}

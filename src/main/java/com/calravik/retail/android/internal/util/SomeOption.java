/*
 * Holds a present value, which may even be null; isEmpty is always false. Equality and hashing
 * follow the held value.
 */
package com.calravik.retail.android.internal.util;

public final class SomeOption<T> extends Option<T> {
    private final T value;

    /**
     * A null value is accepted, and the option still counts as present.
     */
    public SomeOption(T value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SomeOption)) return false;
        Object other = ((SomeOption<?>) o).value;
        // Compares held values with null handled, so two options holding null are equal.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        // Agrees with equals; an option holding null hashes to 0.
        return value == null ? 0 : value.hashCode();
    }
}

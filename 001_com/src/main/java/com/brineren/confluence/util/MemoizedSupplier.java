package com.brineren.confluence.util;

import java.util.function.Supplier;

/**
 * Simple memoize supplier, just to get a supplier already computed.
 * @param <T>
 */
public class MemoizedSupplier<T> implements Supplier<T> {

    private final Supplier<T> originalSupplier;
    private T value;
    /**
     * Kept apart from value so a null result is cached too and the original supplier is not called
     * again.
     */
    private boolean isComputed = false;

    public MemoizedSupplier(Supplier<T> originalSupplier) {
        this.originalSupplier = originalSupplier;
    }

    @Override
    public synchronized T get() {
        // The method lock makes concurrent first calls run the original supplier only once.
        if (!isComputed) {
            value = originalSupplier.get();
            isComputed = true;
        }
        return value;
    }
}

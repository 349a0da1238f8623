/*
 * Pairs an exception with the value that caused it and records the error's class and, for a
 * non-null value, the value's class. The absent value or value class is returned as an empty
 * Optional.
 */
package com.brineren.confluence.publishing.utils;

import java.util.Optional;

public class ValueException extends Exception {

    private final Exception error;
    private final Object value;
    private final Class errorClass;
    private Class valueTypeClass;

    public ValueException(final Exception error, final Object value) {
        // error must be non-null. The super call copies its message and its cause, so error itself
        // is not the cause of this exception.
        super(error.getMessage(), error.getCause());
        this.error = error;
        this.value = value;
        this.errorClass = error.getClass();
        if(value!=null)
            this.valueTypeClass = value.getClass();
    }

    public Exception getError() {
        return error;
    }

    public Optional<Object> getValue() {
        return Optional.ofNullable(this.value);
    }

    public Class getErrorClass() {
        return this.errorClass;
    }

    public Optional<Class> getValueTypeClass() {
        return Optional.ofNullable(this.valueTypeClass);
    }
}

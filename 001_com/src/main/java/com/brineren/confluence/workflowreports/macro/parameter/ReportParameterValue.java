/*
 * Holds a report parameter's value together with a fallback default, and records a runtime class
 * taken from whichever of the two is present at construction. getValueOrDefault picks between
 * them, and subclasses fix the type T.
 */
package com.brineren.confluence.workflowreports.macro.parameter;

import java.util.Objects;

public abstract class ReportParameterValue<T> {

    protected T value;
    protected final T defaultValue;
    /**
     * Fixed at construction, so a later setValue does not change it; for example, constructing
     * with (null, "20") records String.
     */
    protected final Class clazz;

    public ReportParameterValue(T value) {
        this(value, null);
    }

    public ReportParameterValue(T value, T defaultValue) {
        this.value = value;
        this.defaultValue = defaultValue;
        // the class is taken from the value, or from the default value when there is no value;
        // it stays null when both are missing
        this.clazz = (value != null) ? value.getClass() : (defaultValue != null) ? defaultValue.getClass() : null;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public Class getClazz() {
        return clazz;
    }

    public T getValueOrDefault() {
        // Only null falls back to the default: (null, "20") gives "20", while ("5", "20") gives
        // "5".
        return Objects.nonNull(value) ? value : defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class, so two different subclasses never compare equal
        // even when their fields match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReportParameterValue<?> that = (ReportParameterValue) o;
        return Objects.equals(value, that.value) && Objects.equals(defaultValue, that.defaultValue) && Objects.equals(clazz, that.clazz);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, defaultValue, clazz);
    }

    @Override
    public String toString() {
        return "ReportParameterValue{" +
                "value=" + value +
                ", defaultValue=" + defaultValue +
                ", clazz=" + clazz +
                '}';
    }
}

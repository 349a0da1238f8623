// Stand-in for the host type com.atlassian.confluence.api.model.reference.Reference: a link to a model object,
// expanded or not.
package com.atlassian.confluence.api.model.reference;

public class Reference<T> {
    private final T value;

    public Reference(T value) { this.value = value; }
    public static <T> Reference<T> to(T value) { return new Reference<>(value); }
    public boolean exists() { return value != null; }
    public T get() { return value; }
}

// Stand-in for the type com.atlassian.fugue.Option of Atlassian's functional library: a value that may be absent.
package com.atlassian.fugue;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Option<A> implements Iterable<A> {
    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public A getOrElse(A other) {
        return value != null ? value : other;
    }

    public A getOrNull() {
        return value;
    }

    public Iterator<A> iterator() {
        return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator();
    }
}

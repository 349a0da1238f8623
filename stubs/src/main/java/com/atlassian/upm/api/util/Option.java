// Stand-in for the host type com.atlassian.upm.api.util.Option: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Option<A> implements Iterable<A> {
    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) { this.value = value; }

    public static <A> Option<A> some(A value) {
        if (value == null) throw new NullPointerException("value");
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() { return (Option<A>) NONE; }

    public static <A> Option<A> none(Class<A> type) { return none(); }

    public static <A> Option<A> option(A value) { return value == null ? none() : some(value); }

    public boolean isDefined() { return value != null; }

    public boolean isEmpty() { return value == null; }

    public A get() {
        if (value == null) throw new NoSuchElementException("none");
        return value;
    }

    public A getOrElse(A other) { return value != null ? value : other; }

    /** This option when it holds a value, else the other one. */
    public Option<A> orElse(Option<A> other) { return value != null ? this : other; }

    @Override
    public Iterator<A> iterator() { return value == null ? Collections.emptyIterator() : Collections.singleton(value).iterator(); }
}

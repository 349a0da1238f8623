// Stand-in for the library type com.atlassian.fugue.Pair: two values, left and right.
package com.atlassian.fugue;

public final class Pair<A, B> {
    private final A left;
    private final B right;

    public Pair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    public A left() { return left; }

    public B right() { return right; }
}

// Stand-in for the library type com.atlassian.fugue.Either: a value that is either a left or a right.
package com.atlassian.fugue;

import java.util.function.Function;

public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null, true); }

    public static <L, R> Either<L, R> right(R value) { return new Either<>(null, value, false); }

    public boolean isRight() { return !isLeft; }

    public L getLeft() { if (!isLeft) throw new java.util.NoSuchElementException(); return left; }

    public R getRight() { if (isLeft) throw new java.util.NoSuchElementException(); return right; }

    public LeftProjection left() { return new LeftProjection(); }

    public RightProjection right() { return new RightProjection(); }

    /** The left side: map applies to a left value and passes a right one on unchanged. */
    public final class LeftProjection {
        public <X> Either<X, R> map(Function<? super L, ? extends X> f) {
            return isLeft ? Either.<X, R>left(f.apply(left)) : Either.<X, R>right(right);
        }
    }

    /** The right side: map applies to a right value and passes a left one on unchanged. */
    public final class RightProjection {
        public <X> Either<L, X> map(Function<? super R, ? extends X> f) {
            return isLeft ? Either.<L, X>left(left) : Either.<L, X>right(f.apply(right));
        }
    }
}

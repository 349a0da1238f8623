// Stand-in for the host type com.atlassian.confluence.renderer.ContentIncludeStack: the contents being included
// into the page being rendered, per thread, so that a content including itself is caught.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ContentIncludeStack {
    private static final ThreadLocal<Deque<ContentEntityObject>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private ContentIncludeStack() { }

    public static void push(ContentEntityObject content) { STACK.get().push(content); }

    public static ContentEntityObject pop() { return STACK.get().isEmpty() ? null : STACK.get().pop(); }

    public static ContentEntityObject peek() { return STACK.get().peek(); }

    public static boolean contains(ContentEntityObject content) {
        for (ContentEntityObject c : STACK.get()) {
            if (c == content || (c.getId() != 0 && c.getId() == content.getId())) return true;
        }
        return false;
    }
}

// Stand-in for the host type com.atlassian.confluence.event.events.content.comment.CommentEvent: an event about a comment.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Comment;

public abstract class CommentEvent extends ContentEvent {
    private final Comment comment;

    protected CommentEvent(Object source, Comment comment) {
        super(source);
        this.comment = comment;
    }

    public Comment getComment() { return comment; }

    @Override
    public ContentEntityObject getContent() { return comment; }
}

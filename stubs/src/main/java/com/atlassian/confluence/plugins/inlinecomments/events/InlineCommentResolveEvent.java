// Stand-in for the host type com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentResolveEvent.
package com.atlassian.confluence.plugins.inlinecomments.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.Contented;
import com.atlassian.confluence.pages.Comment;

public class InlineCommentResolveEvent extends ConfluenceEvent implements Contented {
    private final Comment comment;

    public InlineCommentResolveEvent(Object source, Comment comment) {
        super(source);
        this.comment = comment;
    }

    public Comment getComment() { return comment; }

    @Override
    public ContentEntityObject getContent() { return comment; }
}

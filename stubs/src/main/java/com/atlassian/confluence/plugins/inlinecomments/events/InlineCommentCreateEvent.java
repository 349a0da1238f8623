// Stand-in for the host type com.atlassian.confluence.plugins.inlinecomments.events.InlineCommentCreateEvent.
package com.atlassian.confluence.plugins.inlinecomments.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.Contented;
import com.atlassian.confluence.pages.Comment;

public class InlineCommentCreateEvent extends ConfluenceEvent implements Contented {
    private final Comment comment;

    public InlineCommentCreateEvent(Object source, Comment comment) {
        super(source);
        this.comment = comment;
    }

    public Comment getComment() { return comment; }

    @Override
    public ContentEntityObject getContent() { return comment; }
}

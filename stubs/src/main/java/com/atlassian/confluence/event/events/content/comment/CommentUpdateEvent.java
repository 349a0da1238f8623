// Stand-in for the host type com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent: a comment was updated.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentUpdateEvent extends CommentEvent {
    public CommentUpdateEvent(Object source, Comment comment) { super(source, comment); }
}

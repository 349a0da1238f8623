// Stand-in for the host type com.atlassian.confluence.event.events.content.comment.CommentCreateEvent: a comment was created.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent extends CommentEvent {
    public CommentCreateEvent(Object source, Comment comment) { super(source, comment); }
}

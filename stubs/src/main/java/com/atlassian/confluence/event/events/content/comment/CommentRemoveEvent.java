// Stand-in for the host type com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent: a comment was removed by a user.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.user.ConfluenceUser;

public class CommentRemoveEvent extends CommentEvent {
    private final ConfluenceUser remover;

    public CommentRemoveEvent(Object source, Comment comment, ConfluenceUser remover) {
        super(source, comment);
        this.remover = remover;
    }

}

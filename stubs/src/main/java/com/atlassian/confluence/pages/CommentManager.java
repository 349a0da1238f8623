// Stand-in for the host type com.atlassian.confluence.pages.CommentManager: adds comments to content and publishes
// CommentCreateEvent; finds comments.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import standin.HostService;
import standin.Site;

import java.util.Date;

@HostService({"commentManager"})
public class CommentManager {
    private final Site site;
    private final EventPublisher eventPublisher;

    public CommentManager(Site site, EventPublisher eventPublisher) {
        this.site = site;
        this.eventPublisher = eventPublisher;
    }

    /** Adds a comment in storage format (a reply when parent is given). */
    public Comment addCommentToObject(ContentEntityObject content, Comment parent, String body) {
        Comment comment = new Comment();
        comment.setBodyContent(new BodyContent(comment, body, BodyType.XHTML));
        comment.setContainer(content);
        comment.setParent(parent);
        comment.setCreator(AuthenticatedUserThreadLocal.get());
        comment.setLastModifier(comment.getCreator());
        comment.setCreationDate(new Date());
        comment.setLastModificationDate(comment.getCreationDate());
        site.store(comment);
        content.addComment(comment);
        if (parent != null) parent.getChildren().add(comment);
        eventPublisher.publish(new CommentCreateEvent(this, comment));
        return comment;
    }

    public Comment getComment(long id) {
        ContentEntityObject ceo = site.get(id);
        return ceo instanceof Comment ? (Comment) ceo : null;
    }

}

// Stand-in for the host type com.atlassian.confluence.pages.Comment: a comment on a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

public class Comment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "comment";

    private ContentEntityObject container;
    private Comment parent;
    private List<Comment> children = new ArrayList<>();

    @Override
    public String getType() { return CONTENT_TYPE; }

    @Override
    public String getUrlPath() {
        return (container == null ? "" : container.getUrlPath()) + "#comment-" + getId();
    }

    @Override
    public String getTitle() {
        return super.getTitle() != null ? super.getTitle() : container == null ? null : "Re: " + container.getTitle();
    }

    public ContentEntityObject getContainer() { return container; }
    public void setContainer(ContentEntityObject container) { this.container = container; }
    public Comment getParent() { return parent; }
    public void setParent(Comment parent) { this.parent = parent; }
    public List<Comment> getChildren() { return children; }
    public Space getSpace() { return container instanceof AbstractPage ? ((AbstractPage) container).getSpace() : null; }
    public String getSpaceKey() { return getSpace() == null ? null : getSpace().getKey(); }
}

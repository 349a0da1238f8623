// Stand-in for the host type com.atlassian.confluence.renderer.PageContext: the render context of a page (its
// entity, space and the context it was rendered from).
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.renderer.RenderContext;


public class PageContext extends RenderContext {
    private ContentEntityObject entity;
    private String spaceKey;
    private PageContext originalContext;

    public PageContext() { }

    public PageContext(String spaceKey) { this.spaceKey = spaceKey; }

    public PageContext(ContentEntityObject entity) { this(entity, null); }

    public PageContext(ContentEntityObject entity, PageContext previousContext) {
        this.entity = entity;
        this.spaceKey = spaceKeyOf(entity);
        this.originalContext = previousContext == null ? this : previousContext.getOriginalContext();
        if (previousContext != null) {
            setOutputType(previousContext.getOutputType());
            setSiteRoot(previousContext.getSiteRoot());
            setBaseUrl(previousContext.getBaseUrl());
        }
    }

    public ContentEntityObject getEntity() { return entity; }
    public String getSpaceKey() { return spaceKey; }
    public String getPageTitle() { return entity == null ? null : entity.getTitle(); }
    public PageContext getOriginalContext() { return originalContext == null ? this : originalContext; }

    private static String spaceKeyOf(ContentEntityObject entity) {
        if (entity instanceof SpaceContentEntityObject) return ((SpaceContentEntityObject) entity).getSpaceKey();
        if (entity instanceof Comment) return ((Comment) entity).getSpaceKey();
        if (entity instanceof Attachment) return ((Attachment) entity).getSpaceKey();
        return null;
    }
}

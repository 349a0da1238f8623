// Stand-in for the host type com.atlassian.confluence.api.service.content.ContentService: creates a page from the
// REST-API model (title, space, parent, storage body) through the page manager, as the current user.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import standin.HostService;

@HostService({"contentService", "apiContentService"})
public class ContentService {
    private final PageManager pageManager;
    private final SpaceManager spaceManager;

    public ContentService(PageManager pageManager, SpaceManager spaceManager) {
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    public Content create(Content content, Expansion... expansions) {
        // Only pages can be created in this stub, whereas the real ContentService also creates
        // blog posts and comments.
        if (content.getType() != ContentType.PAGE) {
            throw new IllegalArgumentException("Only pages can be created: " + content.getType());
        }
        Space space = spaceManager.getSpace((content.getSpace() == null ? null : content.getSpace().getKey()));
        if (space == null) {
            throw new IllegalArgumentException("No space " + (content.getSpace() == null ? null : content.getSpace().getKey()));
        }
        if (pageManager.getPage(space.getKey(), content.getTitle()) != null) {
            throw new IllegalStateException("A page with this title already exists: " + content.getTitle());
        }
        Page page = new Page();
        page.setTitle(content.getTitle());
        page.setSpace(space);
        page.setBodyAsString(content.getBody() == null ? "" : content.getBody().getValue());
        if (content.getParent() != null && content.getParent().getId() != null) {
            Page parent = pageManager.getPage(content.getParent().getId().asLong());
            if (parent != null) {
                parent.addChild(page);
            }
        }
        pageManager.saveContentEntity(page, DefaultSaveContext.DEFAULT);
        // The expansions argument is ignored: the result carries only id, type, title and space,
        // whereas the real service fills in the fields the expansions ask for.
        return Content.builder().id(page.getContentId()).type(ContentType.PAGE).title(page.getTitle()).space(space.getKey()).build();
    }

    /** Finds a page or blog post by id, as the REST-API model (id, type, title, space). */
    public ContentFinder find(Expansion... expansions) {
        // The expansions are ignored here too.
        return new ContentFinder();
    }

    public class ContentFinder {
        private com.atlassian.confluence.api.model.content.id.ContentId id;

        public ContentFinder withId(com.atlassian.confluence.api.model.content.id.ContentId id) {
            this.id = id;
            return this;
        }

        public Content fetchOrNull() {
            com.atlassian.confluence.pages.AbstractPage page = id == null ? null : pageManager.getAbstractPage(id.asLong());
            if (page == null) {
                return null;
            }
            return Content.builder().id(page.getContentId())
                    .type(page instanceof Page ? ContentType.PAGE : ContentType.BLOG_POST)
                    .title(page.getTitle()).space(page.getSpaceKey()).build();
        }

        public java.util.Optional<Content> fetch() {
            return java.util.Optional.ofNullable(fetchOrNull());
        }
    }
}

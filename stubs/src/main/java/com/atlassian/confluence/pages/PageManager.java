// Stand-in for the host type com.atlassian.confluence.pages.PageManager: finds and saves pages and blog posts in the
// in-memory site, keeps former versions, and publishes the create/update events Confluence publishes on save.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.core.VersionHistorySummary;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import standin.HostService;
import standin.Site;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@HostService({"pageManager"})
public class PageManager {
    private final Site site;
    private final EventPublisher eventPublisher;

    public PageManager(Site site, EventPublisher eventPublisher) {
        this.site = site;
        this.eventPublisher = eventPublisher;
    }

    public ContentEntityObject getById(long id) { return site.get(id); }

    public AbstractPage getAbstractPage(long id) {
        ContentEntityObject ceo = site.get(id);
        return ceo instanceof AbstractPage ? (AbstractPage) ceo : null;
    }

    public Page getPage(long id) {
        ContentEntityObject ceo = site.get(id);
        return ceo instanceof Page ? (Page) ceo : null;
    }

    public BlogPost getBlogPost(long id) {
        ContentEntityObject ceo = site.get(id);
        return ceo instanceof BlogPost ? (BlogPost) ceo : null;
    }

    /** The current page of that title in the space. */
    public Page getPage(String spaceKey, String title) {
        return current(Page.class, spaceKey).filter(p -> p.getTitle() != null && p.getTitle().equalsIgnoreCase(title)).findFirst().orElse(null);
    }

    /** The current blog post of that title posted on that day in the space. */
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        return current(BlogPost.class, spaceKey).filter(b -> b.getTitle() != null && b.getTitle().equalsIgnoreCase(title))
                .filter(b -> day == null || sameDay(b.getCreationDate(), day)).findFirst().orElse(null);
    }

    /** The pages of those ids (ids of other content or of none are skipped). */
    public List<Page> getPages(java.util.Collection<Long> ids) {
        return ids.stream().map(this::getPage).filter(java.util.Objects::nonNull).collect(Collectors.toList());
    }

    public List<Page> getPages(Space space, boolean currentOnly) { return inSpace(Page.class, space, currentOnly); }

    public List<BlogPost> getBlogPosts(Space space, boolean currentOnly) { return inSpace(BlogPost.class, space, currentOnly); }

    public List<Page> getTopLevelPages(Space space) {
        return getPages(space, true).stream().filter(Page::isRootLevel).sorted(Comparator.comparing(Page::getNameForComparison))
                .collect(Collectors.toList());
    }

    public List<Long> getPageIds(Space space) { return getPages(space, true).stream().map(Page::getId).collect(Collectors.toList()); }

    public int getPageCount(String spaceKey) { return (int) current(Page.class, spaceKey).count(); }

    /** That version of the content (the content itself when it is that version), or null. */
    public ContentEntityObject getOtherVersion(ContentEntityObject content, int version) {
        ContentEntityObject latest = content.getLatestVersion();
        if (latest.getVersion() == version) return latest;
        return site.all(ContentEntityObject.class).stream().filter(c -> c.getOriginalVersion() == latest && c.getVersion() == version)
                .findFirst().orElse(null);
    }

    public AbstractPage getPageByVersion(AbstractPage page, int version) { return (AbstractPage) getOtherVersion(page, version); }

    /** Every version, newest first. */
    public List<VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject content) {
        ContentEntityObject latest = content.getLatestVersion();
        return Stream.concat(Stream.of(latest), site.all(ContentEntityObject.class).stream().filter(c -> c.getOriginalVersion() == latest))
                .sorted(Comparator.comparingInt(ContentEntityObject::getVersion).reversed()).map(VersionHistorySummary::new)
                .collect(Collectors.toList());
    }

    public void saveContentEntity(ContentEntityObject content, SaveContext saveContext) { saveContentEntity(content, null, saveContext); }

    /**
     * Saves the content. A new one gets its id, dates and creator; with an original version (the copy taken before the
     * change) the original is kept as a former version and the content's version goes up by one.
     */
    public void saveContentEntity(ContentEntityObject content, ContentEntityObject originalVersion, SaveContext saveContext) {
        SaveContext ctx = saveContext == null ? DefaultSaveContext.DEFAULT : saveContext;
        Date now = new Date();
        boolean created = content.getId() == 0 || site.get(content.getId()) == null;
        if (created) {
            if (content.getCreationDate() == null) content.setCreationDate(now);
            if (content.getCreator() == null) content.setCreator(AuthenticatedUserThreadLocal.get());
            content.setLastModificationDate(now);
            content.setLastModifier(content.getCreator());
            if (content instanceof Page && ((Page) content).getSpace() != null && ((Page) content).getSpace().getHomePage() == null
                    && ((Page) content).isRootLevel()) {
                ((Page) content).getSpace().setHomePage((Page) content);
            }
        } else if (ctx.isUpdateLastModifier()) {
            content.setLastModificationDate(now);
            content.setLastModifier(AuthenticatedUserThreadLocal.get());
        }
        if (originalVersion != null && originalVersion != content) {
            originalVersion.setId(0);
            originalVersion.setOriginalVersion(content);
            site.store(originalVersion);
            content.setVersion(originalVersion.getVersion() + 1);
        }
        site.store(content);
        if (content instanceof Page && ((Page) content).getParent() != null && !((Page) content).getParent().getChildren().contains(content)) {
            ((Page) content).getParent().getChildren().add((Page) content);
        }
        if (ctx.isSuppressEvents()) return;
        if (content instanceof Page) {
            eventPublisher.publish(created ? new PageCreateEvent(this, (Page) content, ctx.isSuppressNotifications())
                    : new PageUpdateEvent(this, (Page) content, (AbstractPage) originalVersion, ctx.isSuppressNotifications(), ctx.getUpdateTrigger()));
        } else if (content instanceof BlogPost) {
            eventPublisher.publish(created ? new BlogPostCreateEvent(this, (BlogPost) content, ctx.isSuppressNotifications())
                    : new BlogPostUpdateEvent(this, (BlogPost) content, (BlogPost) originalVersion, ctx.isSuppressNotifications()));
        }
    }

    /** Saves a new version of the content: the former one is kept, then the modification is made and saved. */
    @SuppressWarnings("unchecked")
    public <T extends ContentEntityObject> void saveNewVersion(T content, com.atlassian.confluence.core.Modification<T> modification, SaveContext saveContext) {
        T original = (T) content.clone();
        modification.modify(content);
        saveContentEntity(content, original, saveContext);
    }

    /** Moves the page or blog post to the trash (its children move up to its parent); restorePage takes it back. */
    public void trashPage(AbstractPage page, com.atlassian.confluence.core.DeleteContext deleteContext) {
        page.trash();
        if (page instanceof Page) {
            Page p = (Page) page;
            for (Page child : new java.util.ArrayList<>(p.getChildren())) child.setParentPage(p.getParent());
            if (p.getParent() != null) p.getParent().removeChild(p);
            if (p.getSpace() != null && p.getSpace().getHomePage() == p) p.getSpace().setHomePage(null);
            eventPublisher.publish(new com.atlassian.confluence.event.events.content.page.PageRemoveEvent(this, p));
        } else if (page instanceof BlogPost) {
            eventPublisher.publish(new com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent(this, (BlogPost) page));
        }
        site.store(page);
    }

    public void restorePage(AbstractPage page) {
        page.setContentStatus("current");
        if (page instanceof Page) {
            // back in the page tree: under its former parent unless that is in the trash too, else at the top of the space
            Page parent = ((Page) page).getParent();
            ((Page) page).setParentPage(parent != null && !parent.isDeleted() ? parent : null);
        }
        site.store(page);
    }

    /** Orders the children of the page as the ids list them (explicit positions 0, 1, ...); others follow. */
    public void setChildPageOrder(Page parent, List<Long> childIds) {
        int position = 0;
        for (Long id : childIds) {
            for (Page child : parent.getChildren()) if (child.getId() == id) child.setPosition(position++);
        }
        for (Page child : parent.getSortedChildren()) if (!childIds.contains(child.getId())) child.setPosition(position++);
    }

    /** Drops the explicit order of the page's children (they sort by title again). */
    public void revertChildPageOrder(Page parent) {
        for (Page child : parent.getChildren()) child.setPosition(null);
    }

    public void movePageToTopLevel(Page page, Space space) {
        Space oldSpace = page.getSpace(); Page oldParent = page.getParent(); Integer oldPosition = page.getPosition();
        page.setParentPage(null);
        page.setSpace(space);
        page.setPosition(null);
        site.store(page);
        moved(page, oldSpace, oldParent, oldPosition);
    }

    public void movePageAsChild(Page page, Page newParent) {
        Space oldSpace = page.getSpace(); Page oldParent = page.getParent(); Integer oldPosition = page.getPosition();
        page.setParentPage(newParent);
        page.setPosition(null);
        site.store(page);
        moved(page, oldSpace, oldParent, oldPosition);
    }

    /** As Confluence after a move: the page's PageMoveEvent. */
    private void moved(Page page, Space oldSpace, Page oldParent, Integer oldPosition) {
        eventPublisher.publish(new com.atlassian.confluence.event.events.content.page.PageMoveEvent(this, page,
                new java.util.ArrayList<>(List.of(page)), oldSpace, oldParent, oldPosition, page.getParent(), false));
    }

    public void movePageBefore(Page page, Page sibling) { moveNextTo(page, sibling, 0); }

    public void movePageAfter(Page page, Page sibling) { moveNextTo(page, sibling, 1); }

    /** Puts the page among the sibling's siblings, just before (0) or after (1) it, with explicit positions. */
    private void moveNextTo(Page page, Page sibling, int offset) {
        List<Page> siblings = sibling.getParent() != null ? sibling.getParent().getSortedChildren()
                : getTopLevelPages(sibling.getSpace()).stream().sorted(new ChildPositionComparator()).collect(Collectors.toList());
        siblings.remove(page);
        Space oldSpace = page.getSpace(); Page oldParent = page.getParent(); Integer oldPosition = page.getPosition();
        page.setParentPage(sibling.getParent());
        page.setSpace(sibling.getSpace());
        siblings.add(siblings.indexOf(sibling) + offset, page);
        for (int i = 0; i < siblings.size(); i++) siblings.get(i).setPosition(i);
        site.store(page);
        moved(page, oldSpace, oldParent, oldPosition);
    }

    private <T extends AbstractPage> Stream<T> current(Class<T> type, String spaceKey) {
        return site.all(type).stream().filter(p -> p.isLatestVersion() && p.isCurrent() && spaceKey != null && spaceKey.equals(p.getSpaceKey()));
    }

    private <T extends AbstractPage> List<T> inSpace(Class<T> type, Space space, boolean currentOnly) {
        return site.all(type).stream().filter(p -> p.isLatestVersion() && space != null && space.getKey().equals(p.getSpaceKey()))
                .filter(p -> !currentOnly || p.isCurrent()).collect(Collectors.toList());
    }

    private static boolean sameDay(Date date, Calendar day) {
        if (date == null) return false;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}

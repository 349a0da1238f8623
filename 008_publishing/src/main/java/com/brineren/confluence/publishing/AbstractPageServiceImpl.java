/*
 * Implements the page service on top of Confluence's PageManager, treating Page and BlogPost as
 * the two kinds of AbstractPage. Type is decided with instanceof, and lookups by space choose the
 * page or blog-post query from that type.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.util.Calendar;
import java.util.Date;

public class AbstractPageServiceImpl implements AbstractPageService {
    private final PageManager pageManager;

    public AbstractPageServiceImpl(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public boolean isPage(AbstractPage entity) {
        return entity != null && entity instanceof Page;
    }

    public boolean isBlogPost(AbstractPage entity) {
        return entity != null && entity instanceof BlogPost;
    }

    /**
     * Any input that is not a Page, including null or a BlogPost, yields a new BlogPost.
     */
    public AbstractPage createNewInstanceOf(AbstractPage abstractPage) {
        if (isPage(abstractPage)) {
            return new Page();
        } else {
            return new BlogPost();
        }
    }

    /**
     * A page is found by space key and title alone; anything else is treated as a blog post and
     * also needs the entity's creation date, so the entity must be non-null in both branches
     * because its title is read.
     */
    public AbstractPage loadByTypeAndSpace(AbstractPage entity, String spaceKey) {
        if (isPage(entity)) {
            return pageManager.getPage(spaceKey, entity.getTitle());
        } else {
            return loadBlogPostBySpaceKeyAndTitleAndCreationDate(spaceKey, entity.getTitle(), entity.getCreationDate());
        }
    }

    public AbstractPage loadById(long id) {
        return pageManager.getAbstractPage(id);
    }

    public BlogPost loadBlogPostBySpaceKeyAndTitleAndCreationDate(String spaceKey, String title, Date creationDate) {
        Calendar creationDateAsCalendar = getCreateDateAsCalendar(creationDate);
        return pageManager.getBlogPost(spaceKey, title, creationDateAsCalendar);
    }

    /**
     * Calendar.getInstance uses the default time zone and locale; creationDate must be non-null
     * because Calendar.setTime reads its time value.
     */
    private Calendar getCreateDateAsCalendar(Date creationDate) {
        Calendar creationDateCalendar = Calendar.getInstance();
        creationDateCalendar.setTime(creationDate);
        return creationDateCalendar;
    }
}

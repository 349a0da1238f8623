/*
 * Type checks on pages and blog posts, creation of an empty instance of the same kind, and lookups
 * by id, by space and title, or by space, title and creation date.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;

import java.util.Date;

public interface AbstractPageService {
    boolean isPage(AbstractPage entity);

    boolean isBlogPost(AbstractPage entity);

    AbstractPage createNewInstanceOf(AbstractPage entity);

    AbstractPage loadByTypeAndSpace(AbstractPage entity, String spaceKey);

    AbstractPage loadById(long id);

    BlogPost loadBlogPostBySpaceKeyAndTitleAndCreationDate(String key, String title, Date creationDate);
}

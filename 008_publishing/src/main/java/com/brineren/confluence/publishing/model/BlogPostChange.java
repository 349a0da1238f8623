/*
 * Change to a blog post. The source post is found again by space key, title and creation date
 * instead of by id or version. The destination post is found by destinationId. Attachment changes
 * created through this class are blog-post attachment changes that also carry the post's creation
 * date.
 */
package com.brineren.confluence.publishing.model;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlogPostChange extends AbstractPageChange {

    private static final Logger log = LoggerFactory.getLogger(BlogPostChange.class);

    private static final String BLOG_NOT_FOUND_MESSAGE =
            "The blog could not be retrieved. If it should exists and the error still persists, this may require to " +
                    "rebuilt Confluence index. Space name is ''{0}'', blog name is ''{1}'', blog creation date is: ''{2}''";

    /**
     * Taken from the source post and used with the title to find the same post again in getEntity.
     */
    private Date creationDate;

    public BlogPostChange(BlogPost source, long destinationId, int type, Map<PublishingOption, Boolean> spacePublishingOptions) {
        super(source.getTitle(), destinationId, source.getVersion(), type, spacePublishingOptions);
        this.creationDate = source.getCreationDate();
    }

    @Override
    public ConfluenceEntityObject getEntity(String spaceKey) {
        // The stored version is not used here, so the lookup returns whatever post matches the
        // space, title and date.
        BlogPost blogPost = abstractPageService.loadBlogPostBySpaceKeyAndTitleAndCreationDate(spaceKey, name, creationDate);
        if (blogPost == null) {
            log.warn(MessageFormat.format(BLOG_NOT_FOUND_MESSAGE, spaceKey, name, creationDate));
        }
        return blogPost;
    }

    @Override
    public ConfluenceEntityObject getDestEntity() {
        // Relies on the static page manager from EntityChange and on destinationId, which
        // setDestinationId can change after construction.
        return pageManager.getBlogPost(destinationId);
    }

    @Override
    public AttachmentEntityChange createAttachmentEntityChange(AbstractPage pageObject, String fileName, int attachmentVersion, int type) {
        // The creation date comes from the given pageObject, not from this change's own
        // creationDate.
        return new BlogPostAttachmentEntityChange(pageObject, fileName, attachmentVersion, pageObject.getCreationDate(), type);
    }
}

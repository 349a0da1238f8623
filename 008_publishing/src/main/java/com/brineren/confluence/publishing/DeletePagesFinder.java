/*
 * Works out which destination pages and blog posts have no counterpart among the source ones, so
 * that they can be offered for deletion. The constructor wraps each of the four lists in a set of
 * comparable items. A page matches by title alone, a blog post by title plus creation date, and a
 * null list becomes an empty set. findDeletablePages then takes destination minus source for each
 * kind its flags select, unwraps what is left and returns it, with blog posts before pages. The
 * sets are built once, so later edits to the passed lists are not seen.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/** Utility that finds deletable pages from two sets of pages */
public class DeletePagesFinder
{
    /**
     * Source-side sets are read only as the subtrahend in findDeleteableAbstractPages, which
     * copies them first.
     */
    private final Set draftBlogPostComparableItemSet;
    private final Set draftPageComparableItemSet;

    /**
     * Destination-side sets: members with no equal source item form the result.
     */
    private final Set destinationBlogPostComparableItemSet;
    private final Set destinationPageComparableItemSet;

    public DeletePagesFinder(final List<BlogPost> allSourceBlogPosts, final List<Page> allSourcePages,
      final List<BlogPost> allDestinationBlogPosts, final List<Page> allDestinationPages)
    {
        // convert each list into a set of comparable items
        draftBlogPostComparableItemSet = this.transformListIntoBlogPostComparableItemSet(allSourceBlogPosts);
        draftPageComparableItemSet = this.transformListIntoPageComparableItemSet(allSourcePages);

        destinationBlogPostComparableItemSet = this.transformListIntoBlogPostComparableItemSet(allDestinationBlogPosts);
        destinationPageComparableItemSet = this.transformListIntoPageComparableItemSet(allDestinationPages);
    }

    private Set transformListIntoPageComparableItemSet(final List<Page> pageList)
    {
        // A null list yields an empty set, so a null source list makes every destination page
        // deletable and a null destination list makes none deletable.
        return pageList == null ? new HashSet() : PageComparableItem.pageArrayToPageComparableItemSet(pageList);
    }

    private Set transformListIntoBlogPostComparableItemSet(final List<BlogPost> blogPostList)
    {
        return blogPostList == null ? new HashSet() : BlogPostComparableItem.blogPostArrayToBlogPostComparableItemSet(blogPostList);
    }

    /**
     * @param copyBlogPosts whether deletable blog posts are included
     * @param copyPages whether deletable pages are included
     * @return List<AbstractPage>
     */
    public List<AbstractPage> findDeletablePages(final boolean copyBlogPosts, final boolean copyPages)
    {
        // A raw list holds both BlogPost and Page objects; blog posts are added first, and with
        // both flags false the result is empty.
        final List deleteablePagesList = new ArrayList();
        if (copyBlogPosts)
        {
            deleteablePagesList.addAll(findDeleteableBlogPosts());
        }
        if (copyPages)
        {
            deleteablePagesList.addAll(findDeleteablePages());
        }
        return deleteablePagesList;
    }

    /**
     * @return List<Page>
     */
    private List findDeleteablePages()
    {
        // Pages match by title only, e.g. source {Home, FAQ} and destination {FAQ, Old} leave
        // {Old}.
        final Set pagesSet = findDeleteableAbstractPages(draftPageComparableItemSet, destinationPageComparableItemSet);
        final List abstractPagesList = new ArrayList<Page>();
        // Result order follows HashSet iteration, not the order of the input lists.
        for (final Object aPagesSet : pagesSet) {
            final PageComparableItem pageItem = (PageComparableItem) aPagesSet;
            abstractPagesList.add(pageItem.getPage());
        }
        return abstractPagesList;

    }

    /**
     * @return List<BlogPost>
     */
    private List findDeleteableBlogPosts()
    {
        // Blog posts match by title and creation date, so a destination post titled News with a
        // creation date different from the source News is deletable.
        final Set blogPostsSet = findDeleteableAbstractPages(draftBlogPostComparableItemSet, destinationBlogPostComparableItemSet);
        final List abstractPagesList = new ArrayList<Page>();
        for (final Object blogSet : blogPostsSet) {
            final BlogPostComparableItem blogItem = (BlogPostComparableItem) blogSet;
            abstractPagesList.add(blogItem.getBlogPost());
        }
        return abstractPagesList;
    }

    /**
     * internal helper method that compares two set of pages.
     *
     * @param sourcePages      source space where pages belong to.
     * @param destinationPages destination space where pages belong to.
     * @return pages that should be removed.
     */
    private Set findDeleteableAbstractPages(Set sourcePages, Set destinationPages)
    {
        // Copying leaves the constructor-built fields intact, so repeated calls give the same
        // answer; removeAll on a field itself would shrink it for good.
        sourcePages = new HashSet(sourcePages);
        destinationPages = new HashSet(destinationPages);
        // removeAll matches through the wrappers' equals and hashCode, not the identity of the
        // underlying pages.
        destinationPages.removeAll(sourcePages);
        return destinationPages;

    }

    //**************************************************************************

    //                                                   internal helper classes

    //**************************************************************************
    private static class PageComparableItem
    {
        private final Page page;

        public PageComparableItem(final Page page)
        {
            this.page = page;
        }

        public boolean equals(final Object obj)
        {
            // instanceof is false for null, so equals(null) returns false before any title is
            // read.
            if (!(obj instanceof PageComparableItem))
            {
                return false;
            }
            if (this == obj)
            {
                return true;
            }
            final PageComparableItem rhs = (PageComparableItem) obj;
            // String.equals makes the title match case-sensitive, so Home and home are different
            // pages.
            return page.getTitle().equals(rhs.getPage().getTitle());
        }

        public int hashCode()
        {
            // Hashes the same field that equals compares, so equal items land in the same bucket;
            // HashCodeBuilder requires both seeds to be odd.
            return new HashCodeBuilder(19, 37).append(page.getTitle())
              .toHashCode();
        }

        /**
         * A later page with an equal title is not added, because HashSet.add keeps the existing
         * equal element, so at most one page per title can be reported.
         */
        public static Set pageArrayToPageComparableItemSet(final List pagesList)
        {
            final Set pagesSet = new HashSet();
            for (final Object aPagesList : pagesList) {
                final Page page = (Page) aPagesList;
                pagesSet.add(new PageComparableItem(page));
            }
            return pagesSet;
        }

        public Page getPage()
        {
            return page;
        }
    }

    private static class BlogPostComparableItem
    {
        private final BlogPost blogPost;

        public BlogPostComparableItem(final BlogPost blogPost)
        {
            this.blogPost = blogPost;
        }

        public boolean equals(final Object obj)
        {
            if (!(obj instanceof BlogPostComparableItem))
            {
                return false;
            }
            if (this == obj)
            {
                return true;
            }
            final BlogPostComparableItem rhs = (BlogPostComparableItem) obj;
            // Both title and creation date must match; equal titles alone are not enough.
            return blogPost.getTitle().equals(rhs.getBlogPost().getTitle())
              && blogPost.getCreationDate().equals(rhs.getBlogPost().getCreationDate());
        }

        public int hashCode()
        {
            // Includes both fields that equals compares, keeping hashCode consistent with equals.
            return new HashCodeBuilder(11, 81).append(blogPost.getTitle())
              .append(blogPost.getCreationDate())
              .toHashCode();
        }

        /**
         * As with pages, a second post with an equal title and creation date is dropped, and the
         * first one kept.
         */
        public static Set blogPostArrayToBlogPostComparableItemSet(final List blogPostList)
        {
            final Set blogPostSet = new HashSet();
            for (final Object aBlogPostList : blogPostList) {
                final BlogPost blogPost = (BlogPost) aBlogPostList;
                blogPostSet.add(new BlogPostComparableItem(blogPost));
            }
            return blogPostSet;
        }

        public BlogPost getBlogPost()
        {
            return blogPost;
        }
    }
}

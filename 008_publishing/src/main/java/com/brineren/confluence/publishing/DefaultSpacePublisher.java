/*
 * Builds a change set that mirrors the pages and blog posts of a source space into a destination
 * space, then applies it. createSpaceChangeSet gathers source content the current user may view,
 * lists destination-only pages as deletions or out-of-sync pages, and walks each blog post and
 * root page down through its children, filing pagePublisher's per-page changes into lists by kind.
 * publish applies those lists in a fixed order, fires page-updated events, copies space labels and
 * logo, reorders children, removes the sync label, sets the home page and reindexes. The
 * copyManifest set is filled by publish and read by createSpaceChangeSet in copy-space mode, so
 * batches skip pages already published.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.InputStreamAttachmentResource;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.publishing.api.event.PageUpdatedPublishedEvent;
import com.brineren.confluence.publishing.event.PageUpdatedPublishedEventImpl;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.EntityChange;
import com.brineren.confluence.publishing.model.EntityChangeSet;
import com.brineren.confluence.publishing.model.PageChangeSet;
import com.brineren.confluence.publishing.model.PublishManifest;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.model.SpaceChangeSet;
import com.brineren.confluence.publishing.utils.ValueException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import static com.atlassian.confluence.core.ConfluenceActionSupport.getTextStatic;
import static com.brineren.confluence.publishing.model.PublishingOption.COPYLABELS;
import static com.brineren.confluence.publishing.model.PublishingOption.COPYPROPERTIES;
import static com.brineren.confluence.publishing.model.PublishingOption.COPY_RESTRICTIONS;
import static com.brineren.confluence.publishing.model.PublishingOption.COPY_SPACE;
import static com.brineren.confluence.publishing.model.PublishingOption.DELETEINDESTINATION;
import static com.brineren.confluence.publishing.model.PublishingOption.DELETE_SYNC_LABL_ON_SOURCE;
import static com.brineren.confluence.publishing.model.PublishingOption.EXACT_LABEL_SYNC;
import static com.brineren.confluence.publishing.model.PublishingOption.EXCLUSIVE_SYNC_LABEL;
import static com.brineren.confluence.publishing.model.PublishingOption.PUBLISHBLOGPOSTS;
import static com.brineren.confluence.publishing.model.PublishingOption.PUBLISHPAGES;
import static com.brineren.confluence.publishing.model.PublishingOption.PUBLISH_AWP_FINAL_STATE;
import static com.brineren.confluence.publishing.model.PublishingOption.SYNC_LABEL_CASCADE_MODE_ENABLED;
import static com.brineren.confluence.publishing.model.PublishingOption.SYNC_LABEL_IGNORE;
import static com.brineren.confluence.publishing.model.PublishingOption.SYNC_LABEL_IGNORE_ON_BLOGPOSTS;

public class DefaultSpacePublisher implements SpacePublisher, InitializingBean, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(DefaultSpacePublisher.class);

    private final PageManager pageManager;

    private final ConfluenceIndexer indexer;

    private final ManifestManager manifestManager;

    private final LabelPublisher labelPublisher;

    private final SpaceManager spaceManager;

    private final AbstractPageService abstractPageService;

    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    private final LabelManager labelManager;

    private final InternalPublishingManager publishingManager;

    private final AttachmentManager attachmentManager;

    private final FileUploadManager fileUploadManager;

    private final EventPublisher eventPublisher;

    private final PermissionManager permissionManager;

    /**
     * Resolved from the Spring context in afterPropertiesSet rather than passed to the
     * constructor, so it stays null until that callback has run; every change-set and publish path
     * dereferences it.
     */
    private PagePublisher pagePublisher;

    /**
     * Spring calls setApplicationContext before afterPropertiesSet, so this is set by the time the
     * pagePublisher lookup uses it.
     */
    private ApplicationContext context;

    /**
     * Upper bound on destination-only pages when deleting in the destination is enabled: 10 pages
     * pass, 11 make getPagesToDeleteOrOutOfSync throw.
     */
    private static final int MAX_PAGES_TO_DELETE = 10;

    public DefaultSpacePublisher(final PageManager pageManager, ConfluenceIndexer indexer, ManifestManager manifestManager, LabelPublisher labelPublisher,
                                 SpaceManager spaceManager, AbstractPageService abstractPageService, InternalPublishingConfigurationManager publishingConfigurationManager,
                                 LabelManager labelManager, InternalPublishingManager publishingManager, AttachmentManager attachmentManager,
                                 FileUploadManager fileUploadManager, EventPublisher eventPublisher, PermissionManager permissionManager) {

        this.pageManager = pageManager;
        this.indexer = indexer;
        this.manifestManager = manifestManager;
        this.labelPublisher = labelPublisher;
        this.spaceManager = spaceManager;
        this.abstractPageService = abstractPageService;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.labelManager = labelManager;
        this.publishingManager = publishingManager;
        this.attachmentManager = attachmentManager;
        this.fileUploadManager = fileUploadManager;
        this.eventPublisher = eventPublisher;
        this.permissionManager = permissionManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Looks the bean up by the name "pagePublisher" and type; Spring throws a BeansException
        // if no such bean exists, which fails initialisation of this bean.
        pagePublisher = context.getBean("pagePublisher", PagePublisher.class);
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Builds the full change set without writing anything. The options map must hold an entry for
     * every option read here, because each get is unboxed to a boolean. The deletion check can
     * throw ValueException before any per-page change is computed.
     */
    @Override
    public SpaceChangeSet createSpaceChangeSet(Space sourceSpace, Space destinationSpace, ProgressMeter progress,
                                               int maxEntitiesInBatch, Map<PublishingOption, Boolean> spacePublishingOptions, Set<Long> copyManifest,
                                               Comparator<AbstractPage> pageComparator) throws ValueException {

        // Only the space keys are stored; publish resolves the Space objects again through
        // spaceManager.
        SpaceChangeSet spaceChangeSet = new SpaceChangeSet(sourceSpace.getKey(), destinationSpace.getKey(),
                maxEntitiesInBatch, spacePublishingOptions);

        List<AbstractPage> allSourceAbstractPages = new ArrayList<>();
        List<BlogPost> allSourceBlogPosts = new ArrayList<>();
        // Blog posts are appended before pages, so without a comparator every blog post precedes
        // every page.
        if (spacePublishingOptions.get(PUBLISHBLOGPOSTS)) {
            allSourceBlogPosts = getPermissionCheckedBlogs(sourceSpace);
            allSourceAbstractPages.addAll(allSourceBlogPosts);
        }

        List<Page> allSourcePages = new ArrayList<>();
        if (spacePublishingOptions.get(PUBLISHPAGES)) {
            allSourcePages = getPermissionCheckedPages(sourceSpace);
            allSourceAbstractPages.addAll(allSourcePages);
        }

        // A null comparator keeps the order of the permission-checked lists.
        if (pageComparator != null)
            allSourceAbstractPages.sort(pageComparator);

        progress.setStatus(String.format("{\"status\":\"%s\"}",
                getTextStatic("publishing.space-publishing.progress.checkingdeletedpages", new Object[]{destinationSpace.getName()})));

        // Uses the same permission-checked source lists as the change set itself, so pages the
        // user cannot view in the source count as missing there.
        checkPagesToDeleteOrOutOfSync(sourceSpace, destinationSpace, spaceChangeSet, allSourceBlogPosts, allSourcePages, spacePublishingOptions);

        // Create change set
        progress.setStatus(String.format("{\"status\":\"%s\"}", getTextStatic("publishing.space-publishing.progress.creatingchangeset")));
        // Lists for disabled options stay null; createChangeSet checks those for null and lets
        // such changes fall through to later categories.
        List<AbstractPageChange> additions = new ArrayList<>();
        List<AbstractPageChange> updates = new ArrayList<>();
        List<AbstractPageChange> labelUpdates = new ArrayList<>();
        List<AbstractPageChange> restorationUpdates = new ArrayList<>();
        List<AbstractPageChange> propertiesUpdates = spacePublishingOptions.get(COPYPROPERTIES) ? new ArrayList<>() : null;
        List<AbstractPageChange> awpUnpublishable = spacePublishingOptions.get(PUBLISH_AWP_FINAL_STATE) ? new ArrayList<>() : null;
        List<AbstractPageChange> restrictionsUpdates = spacePublishingOptions.get(COPY_RESTRICTIONS) ? new ArrayList<>() : null;

        int count = 0;

        // The list holds child pages too, but only blog posts and root pages start a walk, because
        // createChangeSet recurses into children itself; starting at every page would file each
        // child's changes more than once.
        for (AbstractPage page : allSourceAbstractPages) {
            if (page instanceof BlogPost || ((Page) page).getParent() == null)
                count = createChangeSet(page, destinationSpace, additions, updates, labelUpdates, propertiesUpdates, restrictionsUpdates, awpUnpublishable, restorationUpdates, count,
                        spacePublishingOptions, copyManifest);
        }

        // Page lists are attached only when pages or blog posts are published; properties also
        // need COPYPROPERTIES, since otherwise the list is null.
        if (spacePublishingOptions.get(PUBLISHBLOGPOSTS) || spacePublishingOptions.get(PUBLISHPAGES)) {
            spaceChangeSet.getPageAdditions().setChanges(additions);
            spaceChangeSet.getRestorationUpdates().setChanges(restorationUpdates);
            spaceChangeSet.getPageUpdates().setChanges(updates);
            if (spacePublishingOptions.get(COPYPROPERTIES))
                spaceChangeSet.getPropertiesUpdates().setChanges(propertiesUpdates);
        }

        // Label and restriction lists depend only on their own option, not on whether pages or
        // blog posts are published.
        if (spacePublishingOptions.get(COPYLABELS))
            spaceChangeSet.getLabelUpdates().setChanges(labelUpdates);
        if (spacePublishingOptions.get(COPY_RESTRICTIONS))
            spaceChangeSet.getRestrictionsUpdates().setChanges(restrictionsUpdates);

        if (spacePublishingOptions.get(PUBLISH_AWP_FINAL_STATE))
            spaceChangeSet.getAwpNonPublishable().setChanges(awpUnpublishable);

        return spaceChangeSet;
    }

    /**
     * The same candidate list becomes either the deletion list or the out-of-sync list, never
     * both, depending on DELETEINDESTINATION.
     */
    private void checkPagesToDeleteOrOutOfSync(Space sourceSpace, Space destinationSpace, SpaceChangeSet spaceChangeSet, List allSourceBlogPosts, List<Page> allSourcePages,
                                               Map<PublishingOption, Boolean> spacePublishingOptions) throws ValueException {
        List<AbstractPageChange> pagesAddedInDestination = getPagesToDeleteOrOutOfSync(sourceSpace, destinationSpace, allSourceBlogPosts, allSourcePages, spacePublishingOptions);

        if (spacePublishingOptions.get(DELETEINDESTINATION)) {
            spaceChangeSet.getPageDeletions().setChanges(pagesAddedInDestination);
        } else {
            spaceChangeSet.getOutOfSyncPages().setChanges(pagesAddedInDestination);
        }
    }

    /**
     * Asks DeletePagesFinder for destination candidates, then keeps a candidate only when it has
     * no manifest, its manifest's source page no longer resolves or is deleted, or the manifest
     * names no source space or a different one. A destination page whose manifest points to a live
     * page of this source space is therefore never listed. The counter always equals the list
     * size.
     */
    @Override
    public List<AbstractPageChange> getPagesToDeleteOrOutOfSync(Space sourceSpace, Space destinationSpace, List allSourceBlogPosts, List<Page> allSourcePages,
                                                                Map<PublishingOption, Boolean> spacePublishingOptions) throws ValueException {
        List<AbstractPageChange> pagesAddedInDestination = new ArrayList<>();

        int unsyncPages = 0;
        // Calculate pages that were added in destination but don't exist in source
        DeletePagesFinder deletePageFinder = new DeletePagesFinder(allSourceBlogPosts, allSourcePages,
                getPermissionCheckedBlogs(destinationSpace), getPermissionCheckedPages(destinationSpace));

        List<AbstractPage> deletablePages = deletePageFinder.findDeletablePages(spacePublishingOptions.get(PUBLISHBLOGPOSTS), spacePublishingOptions.get(PUBLISHPAGES));

        for (AbstractPage deletablePage : deletablePages) {
            PublishManifest manifest = manifestManager.getManifest(deletablePage);
            // Example: a manifest with source id 42, page 42 present and not deleted, and source
            // space key equal to the source key keeps the page off the list; the same manifest
            // with a different key puts it on.
            if (manifest == null || pageManager.getAbstractPage(manifest.getSourceId()) == null || pageManager.getAbstractPage(manifest.getSourceId()).isDeleted()
                    || manifest.getSourceSpaceKey() == null || !manifest.getSourceSpaceKey().equals(sourceSpace.getKey())) {
                // mark the page for deletion
                pagesAddedInDestination.add(AbstractPageChange.create(deletablePage, deletablePage.getId(), EntityChange.DELETE, spacePublishingOptions, null));
                unsyncPages++;
            }
        }

        // Refuse to delete more than MAX_PAGES_TO_DELETE pages
        if (spacePublishingOptions.get(PublishingOption.DELETEINDESTINATION) && unsyncPages > MAX_PAGES_TO_DELETE) {
            PublishingUserException publishingUserException = new PublishingUserException("publishing.space-publishing.error.too-different", destinationSpace.getName(), sourceSpace.getName());
            throw new ValueException(publishingUserException, pagesAddedInDestination);
        }

        return pagesAddedInDestination;
    }

    /**
     * A space logo is looked up as the attachment on the space description whose file name is the
     * space key.
     */
    private Attachment getLogo(Space space) {
        return this.attachmentManager.getAttachment(space.getDescription(), space.getKey());
    }

    /**
     * Applies one batch of the change set and returns true only when nothing had to be cut off, so
     * false tells the caller that changes remain to be applied.
     */
    @Override
    public boolean publish(SpaceChangeSet notTruncatedspaceChangeSet, ProgressMeter progress, Date publishDate, Set<Long> copyManifest) throws Exception {
        List<AbstractPage> changedPages = new ArrayList<>();

        boolean truncated = false;
        SpaceChangeSet spaceChangeSet = notTruncatedspaceChangeSet;
        // When the entity count exceeds the batch limit, only the subset from getBatchChangesSet
        // is applied in this call.
        if (spaceChangeSet.getNumberOfEntities() > notTruncatedspaceChangeSet.getMaxEntitiesInBatch()) {
            spaceChangeSet = notTruncatedspaceChangeSet.getBatchChangesSet();
            truncated = true;
        }

        final Space sourceSpace = spaceManager.getSpace(spaceChangeSet.getSourceSpaceKey());
        final Space destinationSpace = spaceManager.getSpace(spaceChangeSet.getDestinationSpaceKey());

        log.debug("AHP - Starting space publishing action from draft space " + sourceSpace.getKey() + " - " + sourceSpace.getName()
                + " to target space " + destinationSpace.getKey() + " - " + destinationSpace.getName());

        // Deletions run first, then restorations, additions, content updates, labels, restrictions
        // and properties; count is carried from one call into the next so progress numbering
        // continues across lists.
        int count = 0;
        count = publishPageChangeSet(spaceChangeSet, spaceChangeSet.getPageDeletions(), progress,
                count, "publishing.space-publishing.progress.deletingpages", changedPages,
                publishDate, copyManifest);

        count = publishPageChangeSet(spaceChangeSet, spaceChangeSet.getRestorationUpdates(), progress,
                count, "publishing.space-publishing.progress.restoringpages", changedPages,
                publishDate, copyManifest);

        count = publishPageChangeSet(spaceChangeSet, spaceChangeSet.getPageAdditions(), progress,
                count, "publishing.space-publishing.progress.addingnewpages", changedPages,
                publishDate, copyManifest);

        count = publishPageChangeSet(spaceChangeSet, spaceChangeSet.getPageUpdates(), progress,
                count, "publishing.space-publishing.progress.updatingpages", changedPages,
                publishDate, copyManifest);

        count = publishPageChangeSet(spaceChangeSet, spaceChangeSet.getLabelUpdates(), progress,
                count, "publishing.space-publishing.progress.updatinglabels", changedPages,
                publishDate, copyManifest);

        count = publishPageChangeSet(spaceChangeSet, spaceChangeSet.getRestrictionsUpdates(), progress,
                count, "publishing.space-publishing.progress.updatingrestrictions", changedPages,
                publishDate, copyManifest);

        publishPageChangeSet(spaceChangeSet, spaceChangeSet.getPropertiesUpdates(), progress,
                count, "publishing.space-publishing.progress.updatingproperties", changedPages,
                publishDate, copyManifest);

        log.debug("AHP - publishing page update events");
        // Events are built only after all lists are applied, so each event sees the destination
        // page after its changes.
        publishPageUpdatedPublishingEvents(spaceChangeSet);

        // Space labels are copied with the exact-sync flag passed through, then the logo is copied
        // or removed.
        if (spaceChangeSet.isOption(PublishingOption.COPY_SPACE)) {
            log.debug("AHP - copying space categories/labels");
            labelPublisher.copyLabels(sourceSpace.getDescription(), destinationSpace.getDescription(), spaceChangeSet.isOption(EXACT_LABEL_SYNC));
            log.debug("AHP - copied space categories/labels");

            copySpaceLogo(sourceSpace, destinationSpace);
        }

        if (spaceChangeSet.isOption(PublishingOption.PUBLISHBLOGPOSTS) ||
                spaceChangeSet.isOption(PublishingOption.PUBLISHPAGES)) {
            log.debug("AHP - sorting pages");

            // Runs after additions, because ordering finds destination pages by title and new
            // pages must exist first.
            sortPages(spaceChangeSet);
        }

        // Strips the sync label from every page and blog post in the source space, not only from
        // those in this batch.
        if (spaceChangeSet.isOption(DELETE_SYNC_LABL_ON_SOURCE)) {
            String synclabel = publishingConfigurationManager.getPublishingLabel();

            log.debug("AHP - removing sync label");
            removeLabelFromAllEntries(synclabel, sourceSpace);
            log.debug("AHP - removed sync label");
        }

        // The home page is matched by title in the destination; if no page there has that title
        // the destination home page is left unchanged.
        Page homePageSource = sourceSpace.getHomePage();
        if (homePageSource != null) {
            String homeTitleSource = homePageSource.getTitle();
            Page homePageDestination = pageManager.getPage(spaceChangeSet.getDestinationSpaceKey(), homeTitleSource);
            if (homePageDestination != null) {
                destinationSpace.setHomePage(homePageDestination);
            }
        }

        progress.setStatus(String.format("{\"status\":\"%s\"}", getTextStatic("publishing.space-publishing.progress.reindexing")));

        log.debug("AHP - reindexing pages");
        // Only pages returned by non-delete changes were collected, so deleted pages are not
        // reindexed.
        for (AbstractPage page : changedPages)
            indexer.reIndex(page);

        return !truncated;
    }

    /**
     * If the source has a logo its data is stored on the destination description under the
     * destination key; otherwise any existing destination logo is removed. With no logo on either
     * side nothing happens.
     */
    private void copySpaceLogo(Space sourceSpace, Space destinationSpace) {

        Attachment srcSpaceLogo = getLogo(sourceSpace);
        Attachment destSpaceLogo = getLogo(destinationSpace);

        if (srcSpaceLogo != null) {
            InputStreamAttachmentResource attachmentResource = new InputStreamAttachmentResource(attachmentManager.getAttachmentData(srcSpaceLogo), destinationSpace.getKey(), srcSpaceLogo.getMediaType(), srcSpaceLogo.getFileSize());
            this.fileUploadManager.storeResource(attachmentResource, destinationSpace.getDescription());
            log.debug("AHP - copied space logo to " + destinationSpace.getKey());
        } else if (destSpaceLogo != null) {
            this.attachmentManager.removeAttachmentFromServer(destSpaceLogo);
            log.debug("AHP - removed space logo from " + destinationSpace.getKey());
        }

    }

    /**
     * Removes given label from all blog posts and pages in given space.
     */
    private void removeLabelFromAllEntries(String label, Space space) {
        // Pages are processed before blog posts; both lists come from pageManager with the same
        // flag.
        List<Page> pages = pageManager.getPages(space, true);
        removeLabel(label, pages);

        List<BlogPost> blogposts = pageManager.getBlogPosts(space, true);
        removeLabel(label, blogposts);
    }

    /**
     * Only labels whose name matches exactly are removed, and labels in the personal namespace are
     * skipped even when the name matches.
     */
    private void removeLabel(String labelName, List<? extends AbstractPage> abstractPages) {
        for (AbstractPage abstractPage : abstractPages) {
            List<Label> labels = abstractPage.getLabels();
            if (labels != null) {
                for (Label label : labels) {
                    if (label.getNamespace().equals(Namespace.PERSONAL))
                        continue;
                    if (label.getName().equals(labelName)) {
                        labelManager.removeLabel(abstractPage, label);
                    }
                }
            }
        }
    }


    /**
     * Matches each source top-level page to a destination page with the same title and orders that
     * subtree; top-level pages with no title match are left as they are.
     */
    private void sortPages(SpaceChangeSet spaceChangeSet) {
        Space sourceSpace = spaceManager.getSpace(spaceChangeSet.getSourceSpaceKey());
        Space destinationSpace = spaceManager.getSpace(spaceChangeSet.getDestinationSpaceKey());

        List<Page> pages = pageManager.getTopLevelPages(sourceSpace);

        for (Page sourcePage : pages) {
            Page destPage = pageManager.getPage(destinationSpace.getKey(), sourcePage.getTitle());
            if (destPage != null)
                sortChildren(sourcePage, destPage, destinationSpace);
        }
    }

    /**
     * Recursively rebuilds the destination child order from the source's sorted children, matched
     * by title. Example: source children A, B, C with only A and C in the destination give
     * children [A, C] and order [id of A, id of C]; B's subtree is skipped, and destination
     * children without a title match are not in the list passed to setChildren.
     */
    private void sortChildren(Page sourcePage, Page destPage, Space destinationSpace) {
        List<Page> sourceChildren = sourcePage.getSortedChildren();
        List<Page> destChildren = new ArrayList<>();

        List<Long> childIds = new ArrayList<>();

        for (Page sourceChild : sourceChildren) {
            Page destChild = pageManager.getPage(destinationSpace.getKey(), sourceChild.getTitle());
            if (destChild != null) {
                destChildren.add(destChild);
                childIds.add(destChild.getId());
                sortChildren(sourceChild, destChild, destinationSpace);
            }
        }

        destPage.setChildren(destChildren);

        log.debug(String.format("Parent %s:%s set children %s with order %s", destPage.getTitle(), destPage.getId(), destChildren, childIds));

        pageManager.setChildPageOrder(destPage, childIds);
    }

    /**
     * Publishes every change in one list through pagePublisher and returns the running count
     * raised by one per change. Pages from non-delete changes that pagePublisher returned are
     * collected for reindexing.
     */
    private int publishPageChangeSet(SpaceChangeSet spaceChangeSet, EntityChangeSet changeSet,
                                     ProgressMeter progress, int count, String statusKey, List<AbstractPage> changedPages, Date publishDate,
                                     Set<Long> spaceCopyManifest) throws Exception {
        progress.setStatus(String.format("{\"status\":\"%s\"}", getTextStatic(statusKey)));

        List<EntityChange> changes = changeSet.getChanges();
        for (EntityChange change : changes) {
            count++;
            AbstractPageChange pageChange = (AbstractPageChange) change;

            AbstractPage page = pagePublisher.publish(pageChange, spaceChangeSet.getSourceSpaceKey(), spaceChangeSet
                    .getDestinationSpaceKey(), publishDate);

            if (!change.isDelete() && page != null) {
                changedPages.add(page);
                // remember published source pages so later change sets skip them when copying a space
                if (spaceChangeSet.isCopySpace())
                    spaceCopyManifest.add(pageChange.getEntity(spaceChangeSet.getSourceSpaceKey()).getId());
            }
        }
        return count;
    }

    /**
     * Merges content, label, restriction and property updates and fires at most one page-updated
     * event per source page.
     */
    private void publishPageUpdatedPublishingEvents(SpaceChangeSet spaceChangeSet) {
        List<EntityChange> updatesList = new LinkedList<>(spaceChangeSet.getPageUpdates().getChanges());
        updatesList.addAll(spaceChangeSet.getLabelUpdates().getChanges());
        updatesList.addAll(spaceChangeSet.getRestrictionsUpdates().getChanges());
        updatesList.addAll(spaceChangeSet.getPropertiesUpdates().getChanges());

        Map<Long, PageUpdatedPublishedEvent> pageUpdatedEventsMap = new HashMap<>();

        for (EntityChange change : updatesList) {
            AbstractPageChange pageChange = (AbstractPageChange) change;
            // Keyed by source page id, so a page with several kinds of change still yields one
            // event, built from the first of its changes that pagePublisher says releases an
            // event.
            AbstractPage pageSource = (AbstractPage) pageChange.getEntity(spaceChangeSet.getSourceSpaceKey());

            if (!pageUpdatedEventsMap.containsKey(pageSource.getId()) &&
                    pagePublisher.isPageUpdatedEventReleasedWith(pageChange)) {
                AbstractPage destination = (AbstractPage) pageChange.getDestEntity();
                pageUpdatedEventsMap.put(pageSource.getId(),
                        new PageUpdatedPublishedEventImpl(destination, pageSource, AuthenticatedUserThreadLocal.get()));
            }
        }

        // Events are fired only after the whole list is scanned, so no event is sent twice for one
        // page.
        for (PageUpdatedPublishedEvent anEvent : pageUpdatedEventsMap.values()) {
            eventPublisher.publish(anEvent);
        }
    }

    /**
     * Files the changes of one page into the lists and then recurses into its viewable children,
     * returning the count raised once per filed change; the count threads through the recursion
     * because Java passes it by value.
     */
    private int createChangeSet(AbstractPage abstractPage, Space destinationSpace, List<AbstractPageChange> additions,
                                List<AbstractPageChange> updates, List<AbstractPageChange> labelUpdates, List<AbstractPageChange> propertiesUpdates,
                                List<AbstractPageChange> restrictionsUpdates, List<AbstractPageChange> awpUnpublishable,
                                List<AbstractPageChange> restorationUpdates, int count,
                                Map<PublishingOption, Boolean> spacePublishingOptions, Set<Long> spaceCopyManifest) {
        // Copy abstractPage if set properly
        if (hasCorrectLabel(abstractPage, spacePublishingOptions)) {
            // Prefers the page recorded as published from this source and falls back to a lookup
            // in the destination space.
            AbstractPage destinationPage = loadDestinationPage(destinationSpace.getKey(), abstractPage);

            PageChangeSet pageChangeSet = pagePublisher.createChangeSet(abstractPage, destinationPage, spacePublishingOptions);
            // Each change goes to the first matching category only, tested in the order add,
            // labels, properties, restrictions, unpublishable workflow state, update or
            // attachments, restore; a change whose category list is null is tested against the
            // later ones.
            for (AbstractPageChange change : pageChangeSet.getPageChanges()) {
                if (change.isAdd()) {
                    additions.add(change);
                    count++;
                } else if (change.isUpdateLabels()) {
                    labelUpdates.add(change);
                    count++;
                } else if (change.isUpdateProperties() && propertiesUpdates != null) {
                    propertiesUpdates.add(change);
                    count++;
                } else if (change.isUpdateRestrictions() && restrictionsUpdates != null) {
                    restrictionsUpdates.add(change);
                    count++;
                } else if (change.isUnpublishableAWP() && awpUnpublishable != null) {
                    // Unpublishable workflow changes are recorded for reporting but not counted.
                    awpUnpublishable.add(change);
                } else if (change.isUpdate() || change.isUpdateAttachments()) {
                    // In copy-space mode an update is dropped when its source page id is already
                    // in the manifest, so pages published by an earlier batch are not updated
                    // again.
                    long pageId = change.getEntity(abstractPage.getSpaceKey()).getId();
                    if (!spacePublishingOptions.get(COPY_SPACE) || !spaceCopyManifest.contains(pageId)) {
                        updates.add(change);
                        count++;
                    }
                } else if (change.isRestore()) {
                    restorationUpdates.add(change);
                    count++;
                }
            }

        }

        // Add children if source abstractPage is a Page
        if (abstractPage instanceof Page) {
            Page page = (Page) abstractPage;

            // Children are visited even when the parent failed the label check, so a labelled
            // child under an unlabelled parent is still included; only children the current user
            // may view are visited.
            for (Page child : page.getChildren()) {
                if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, child))
                    count = createChangeSet(child, destinationSpace, additions, updates, labelUpdates, propertiesUpdates, restrictionsUpdates, awpUnpublishable, restorationUpdates, count,
                            spacePublishingOptions, spaceCopyManifest);
            }
        }

        return count;
    }

    /**
     * Decides whether a page takes part in publishing. Example with label "sync" in normal mode: a
     * page labelled "sync" passes; an unlabelled page fails unless cascade mode is on and an
     * ancestor passes. In exclusive mode the result is reversed: a labelled page fails, an
     * unlabelled one passes and ancestors are never checked.
     */
    @Override
    public boolean hasCorrectLabel(AbstractPage abstractPage, Map<PublishingOption, Boolean> spacePublishingOptions) {
        if (spacePublishingOptions.get(SYNC_LABEL_IGNORE))
            return true;

        if (abstractPage instanceof BlogPost && spacePublishingOptions.get(SYNC_LABEL_IGNORE_ON_BLOGPOSTS))
            return true;

        String labelName = publishingConfigurationManager.getPublishingLabel();
        // Label not configured or empty
        if (labelName == null || labelName.trim().isEmpty())
            return true;

        // Unboxed here, so the options map must contain this key once the earlier checks did not
        // return.
        boolean isExclusiveSyncLabel = spacePublishingOptions.get(EXCLUSIVE_SYNC_LABEL);

        // found in label list
        List<Label> labels = abstractPage.getLabels();
        if (labels != null)
            for (Label l : labels) {
                // Matches on label name alone, in any namespace.
                if (l.getName().equals(labelName)) {
                    return !isExclusiveSyncLabel;
                }
            }

        // exclusive mode: pages without the label are included
        if (isExclusiveSyncLabel)
            return true;

        // Cascade mode applies only to pages; blog posts have no ancestors to inherit from.
        if (!(abstractPage instanceof Page) || !spacePublishingOptions.get(SYNC_LABEL_CASCADE_MODE_ENABLED))
            return false;

        Page p = (Page) abstractPage;

        List<Page> ancestors = p.getAncestors();
        // Each ancestor is checked with the full rules, so a labelled grandparent qualifies the
        // page just as a parent would.
        for (Page page : ancestors) {
            if (hasCorrectLabel(page, spacePublishingOptions))
                return true;
        }

        return false;
    }

    /**
     * A published id of 0 means no recorded publication and triggers the lookup by type in the
     * destination space; a nonzero id is used as is, with no fallback if it no longer resolves.
     */
    public AbstractPage loadDestinationPage(String destinationSpaceKey, AbstractPage source) {
        long publishedPageId = publishingManager.getPublishedPageId(source, destinationSpaceKey);
        if (publishedPageId != 0) {
            return pageManager.getAbstractPage(publishedPageId);
        }

        return abstractPageService.loadByTypeAndSpace(source, destinationSpaceKey);
    }

    @Override
    public List<Page> getPermissionCheckedPages(Space space) {
        List<Page> permissionCheckedPages = new ArrayList<>();
        for (Page page : pageManager.getPages(space, true))
            if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page))
                permissionCheckedPages.add(page);
        return permissionCheckedPages;
    }

    @Override
    public List<BlogPost> getPermissionCheckedBlogs(Space space) {
        List<BlogPost> permissionCheckedBlogPosts = new ArrayList<>();
        for (BlogPost blog : pageManager.getBlogPosts(space, true))
            if (permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, blog))
                permissionCheckedBlogPosts.add(blog);
        return permissionCheckedBlogPosts;
    }
}

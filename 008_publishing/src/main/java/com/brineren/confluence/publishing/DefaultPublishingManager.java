/*
 * Publishes draft pages and whole spaces from a source space into its configured public space, and
 * reports how far each draft and its published copy are in sync. Single-page publishing finds the
 * destination page, builds options from the space settings, then has a PagePublisher build a
 * change set, publish it and reindex the result. Space publishing builds a SpaceChangeSet through
 * a SpacePublisher, then publishes it while a cache entry marks the destination space as busy.
 * Content properties, publish manifests and a Bandana-stored last-sync date hold the state that
 * links the two spaces.
 */
package com.brineren.confluence.publishing;

import com.galdalin.confluence.licensing.LicenseManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.compat.setup.xstream.XStreamManagerCompat;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.brineren.confluence.publishing.api.PublishingManager;
import com.brineren.confluence.publishing.model.PageChangeSet;
import com.brineren.confluence.publishing.model.PublishManifest;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.model.SpaceChangeSet;
import com.brineren.confluence.publishing.rest.model.DraftPageInfo;
import com.brineren.confluence.publishing.rest.model.PublishedPageInfo;
import com.brineren.confluence.publishing.utils.CustomXstreamDateConverter;
import com.brineren.confluence.publishing.utils.DarkFeatureKeys;
import com.brineren.confluence.publishing.utils.PluginContainerManager;
import com.brineren.confluence.publishing.utils.ValueException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring sets the application context before it calls afterPropertiesSet, so the publisher beans
 * and the permission list are only ready after that callback has run.
 */
public class DefaultPublishingManager implements InitializingBean, ApplicationContextAware, InternalPublishingManager, PublishingManager {

    private static final Logger log = LoggerFactory.getLogger(DefaultPublishingManager.class);

    /**
     * Bandana key, scoped to a space, under which the last sync date is stored as XStream XML.
     */
    public static final String LAST_SYNC_DATE_KEY = "com.brineren.publishing.lastsync";

    /**
     * Content property on a draft page that holds the id of its published copy as a decimal
     * string.
     */
    public static final String PUBLISHED_PAGE_ID_KEY = "com.brineren.publishing.published.page.id";

    /**
     * The three sync states that getSyncStatus returns to the page info objects.
     */
    public static final String SYNCHRONISED = "synchronised";

    public static final String UNSYNCHRONISED = "unsynchronised";

    public static final String NEW_PAGE = "new";

    /**
     * Null until afterPropertiesSet runs; canPublishPage requires the user to hold all of these in
     * the destination space.
     */
    private List<String> REQUIRED_SPACEPERMISSIONS;

    private final PermissionManager permissionManager;


    private final SpacePermissionManager spacePermissionManager;

    private final SpaceManager spaceManager;

    private final BandanaManager bandanaManager;

    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    private final GroupManager groupManager;

    private final AbstractPageService abstractPageService;

    private final CacheManager cacheManager;

    private final ConfluenceIndexer indexer;

    private final AttachmentManager attachmentManager;

    private final ContentPropertyManager contentPropertyManager;

    private final PageManager pageManager;

    private final ManifestManager manifestManager;

    private final PluginAccessor pluginAccessor;

    private final DarkFeaturesManager darkFeaturesManager;

    /**
     * Holds one entry per destination space key while that space is being published; isPublishing
     * only checks whether the key is present.
     */
    private Cache publishingSpacesCache;

    private SpacePublisher spacePublisher;

    /**
     * Resolved lazily on first use of the last sync date, because it comes from the plugin
     * container rather than the constructor.
     */
    private XStreamManagerCompat xStreamManagerCompat;

    private PagePublisher pagePublisher;

    private final LicenseManager licenseManager;

    private ApplicationContext context;

    public DefaultPublishingManager(PermissionManager permissionManager,
                                    SpacePermissionManager spacePermissionManager,
                                    SpaceManager spaceManager,
                                    BandanaManager bandanaManager,
                                    InternalPublishingConfigurationManager publishingConfigurationManager,
                                    GroupManager groupManager,
                                    AbstractPageService abstractPageService,
                                    CacheManager cacheManager,
                                    ConfluenceIndexer indexer,
                                    AttachmentManager attachmentManager,
                                    ContentPropertyManager contentPropertyManager,
                                    PageManager pageManager,
                                    ManifestManager manifestManager,
                                    PluginAccessor pluginAccessor,
                                    DarkFeaturesManager darkFeaturesManager,
                                    LicenseManager licenseManager) {
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
        this.spaceManager = spaceManager;
        this.bandanaManager = bandanaManager;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.groupManager = groupManager;
        this.abstractPageService = abstractPageService;
        this.cacheManager = cacheManager;
        this.indexer = indexer;
        this.attachmentManager = attachmentManager;
        this.contentPropertyManager = contentPropertyManager;
        this.pageManager = pageManager;
        this.manifestManager = manifestManager;
        this.pluginAccessor = pluginAccessor;
        this.darkFeaturesManager = darkFeaturesManager;
        this.licenseManager = licenseManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        // The four space permission names that a user needs in the destination space before a
        // single page can be published there.
        REQUIRED_SPACEPERMISSIONS = new ArrayList<>();
        REQUIRED_SPACEPERMISSIONS.add("CREATEATTACHMENT");
        REQUIRED_SPACEPERMISSIONS.add("REMOVEATTACHMENT");
        REQUIRED_SPACEPERMISSIONS.add("EDITSPACE");
        REQUIRED_SPACEPERMISSIONS.add("REMOVEPAGE");

        // The cache and both publishers are resolved here rather than injected, so every
        // publishing method needs this callback to have completed first.
        this.publishingSpacesCache = cacheManager.getCache("Publishing Spaces Cache");
        this.pagePublisher = context.getBean("pagePublisher", PagePublisher.class);
        this.spacePublisher = context.getBean("spacePublisher", SpacePublisher.class);
        this.spacePublisher = context.getBean("spacePublisher", SpacePublisher.class);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void publishPageWithoutCheckingPermissions(AbstractPage page, String comment, boolean suppressNotifications) throws Exception {
        // Fails early with a user-facing message key when the page's space has no public space
        // configured.
        Space destinationSpace = checkDestinationSpace(page);

        log.debug("AHP - (Single page publishing action) Starting to publish the page: " + page);

        // Passing true for ignoreManifest sets IGNORE_MANIFEST in the options that go to the
        // change set.
        AbstractPage destination = doSinglePagePublish(page, destinationSpace, comment, true, suppressNotifications);

        if (destination == null) {
            log.error("destination page is null when publishing " + page);
        } else {
            // reindex the public version
            indexer.reIndex(destination);

            // Attachments of the published page are reindexed one by one, in addition to the page
            // itself.
            List<Attachment> attachments = attachmentManager.getLatestVersionsOfAttachments(destination);

            for (Attachment attachment : attachments) {
                indexer.reIndex(attachment);
            }
        }
    }

    private Space checkDestinationSpace(AbstractPage page) throws PublishingUserException {
        // A null result means the source space has no public space set up, and that case becomes
        // the "publishing.space.not-set" error.
        Space destinationSpace = publishingConfigurationManager.getPublicSpace(page.getSpace());

        if (destinationSpace == null) {
            throw new PublishingUserException("publishing.space.not-set");
        }
        return destinationSpace;
    }

    private AbstractPage doSinglePagePublish(AbstractPage page, Space destinationSpace, String comment, boolean ignoreManifest, boolean suppressNotifications) throws Exception {
        // getPublishedPageId returns 0 when no published id is recorded or when the recorded page
        // is not in the destination space.
        AbstractPage destination = (AbstractPage) pageManager.getById(getPublishedPageId(page, destinationSpace.getKey()));

        if(destination == null) {
            // When no recorded page is found, the destination is looked up from the draft page and
            // the destination space key.
            destination = abstractPageService.loadByTypeAndSpace(page, destinationSpace.getKey());
        }

        Map<PublishingOption,Boolean> publishingOptions = getSinglePagePublishingOptions(page, ignoreManifest, suppressNotifications);

        PageChangeSet changeSet = pagePublisher.createChangeSet(page, destination, publishingOptions);

        // A blank comment keeps whatever version comment the change set was created with.
        if (StringUtils.isNotBlank(comment)) {
            changeSet.setVersionComment(comment);
        }

        // The source and destination keys, plus the current time as the publish date, go to the
        // page publisher together with the change set.
        return pagePublisher.publish(changeSet, page.getSpaceKey(), destinationSpace.getKey(), new Date());
    }

    private Map<PublishingOption,Boolean> getSinglePagePublishingOptions(AbstractPage page, boolean ignoreManifest, boolean suppressNotifications) {
        // Starts from the space's configured options and then overrides some entries for
        // single-page publishing, so the put calls below win over the space settings.
        Map<PublishingOption,Boolean> publishingOptions = publishingConfigurationManager.getSpacePublishingOptions(page.getSpace());

        if (ignoreManifest) {
            publishingOptions.put(PublishingOption.IGNORE_MANIFEST,true);
        }

        //single page publishing preferences are not final now
        publishingOptions.put(PublishingOption.PUBLISH_AWP_FINAL_STATE,false);

        // This only forces notifications on; when suppression is requested, the space's own
        // SUPPRESS_NOTIFICATIONS value is left as it is.
        if (!suppressNotifications) {
            publishingOptions.put(PublishingOption.SUPPRESS_NOTIFICATIONS, false);
        }

        publishingOptions.put(PublishingOption.IGNORE_TOPLEVELPAGES,false);

        //Ignore sync label in single page publishing
        publishingOptions.put(PublishingOption.SYNC_LABEL_IGNORE, true);

        return publishingOptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDraftPageId(AbstractPage publishedPage) {
        // A published page without a manifest has no known draft, so 0 is returned.
        PublishManifest manifest = manifestManager.getManifest(publishedPage);

        if (manifest == null) {
            return 0;
        }

        // The draft id is only trusted when the page's space is the configured public space of its
        // source space. For example, if source space DOC publishes to DOCPUB, a page in DOCPUB
        // returns its manifest source id, while a page in any other space returns 0.
        Space sourceSpace = publishingConfigurationManager.getSourceSpace(publishedPage.getSpace());

        //confirm the publihshed page is the actual source id
        if (sourceSpace != null && publishedPage.getSpaceKey().equalsIgnoreCase(publishingConfigurationManager.getPublicSpaceKey(sourceSpace))) {
            return manifest.getSourceId();
        }

        return 0;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canPublishPage(String sourceSpaceKey, String destinationSpaceKey) {
        // Permission checks run for the user bound to the current request thread; with no user the
        // result is false.
        User user = AuthenticatedUserThreadLocal.get();

        Space destinationSpace = spaceManager.getSpace(destinationSpaceKey);
        Space sourceSpace = spaceManager.getSpace(sourceSpaceKey);

        // All four conditions must hold: a logged-in user, an existing destination space,
        // single-page publishing enabled for the source space, and every permission in the
        // required list.
        boolean canPublishPage = user != null && destinationSpace != null &&
                publishingConfigurationManager.isSinglePagePublishing(sourceSpace) &&
                spacePermissionManager.hasAllPermissions(REQUIRED_SPACEPERMISSIONS,destinationSpace, user);

        log.debug("canPublishPage? = " + canPublishPage + " isSinglePagePublishing? = " + publishingConfigurationManager.isSinglePagePublishing(sourceSpace)
                + " hasPermission? = " + spacePermissionManager.hasAllPermissions(REQUIRED_SPACEPERMISSIONS,destinationSpace, user));

        return canPublishPage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkSpacePublishingOrCopyPermissions(Space sourceSpace, Space destinationSpace, boolean checkCopySpace) throws PublishingUserException {
        // The checks run in a fixed order, and the first one that fails throws a
        // PublishingUserException carrying the matching message key.
        User user = AuthenticatedUserThreadLocal.get();

        // Copying a space skips the publishable-space check, which applies only to publishing.
        if (!checkCopySpace && !isSpacePublishable(sourceSpace)) {
            throw new PublishingUserException("publishing.space-publishing.not-allowed-space");
        }

        //if user is confluence administrator, he can do all admin actions
        if(permissionManager.isConfluenceAdministrator(user)) {
            // Confluence administrators return here, so the group-membership,
            // destination-permission and in-progress checks never apply to them.
            return;
        }

        if(!permissionManager.hasPermission(user, Permission.ADMINISTER, sourceSpace)) {
            throw new PublishingUserException("publishing.space-publishing.not-allowed");
        }

        //if user is not in the whitelisted group they can't publish either
        try {
            // Copying and publishing may use different allowed groups, and checkCopySpace picks
            // which group name is read from the configuration.
            if(!groupManager.hasMembership(groupManager.getGroup(publishingConfigurationManager.getAllowedGroupName(checkCopySpace)),user)) {
                if (checkCopySpace) {
                    throw new PublishingUserException("publishing.space-publishing.copy-no-membership");
                } else {
                    throw new PublishingUserException("publishing.space-publishing.destination-no-membership");
                }
            }
        } catch (EntityException e) {
            log.error("error", e);
            // A failed group lookup is reported as a missing destination membership and passes the
            // group name along, even when a copy is being checked.
            throw new PublishingUserException("publishing.space-publishing.destination-no-membership",  publishingConfigurationManager.getAllowedGroupName(checkCopySpace));
        }

        //if destinationSpace is not null check if user have rights to set up permissions in that space
        if (destinationSpace != null) {
            if(!spacePermissionManager.hasPermission("SETSPACEPERMISSIONS",destinationSpace,user)) {
                throw new PublishingUserException("publishing.space-publishing.destination-not-allowed");
            }


            // Rejects a new publish while the destination space's marker is still in the
            // publishing cache.
            if (isPublishing(destinationSpace.getKey())) {
                throw new PublishingUserException("publishing.space-publishing.being-published");
            }
        }
    }

    @Override
    public boolean isSpacePublishable(Space space) {
        List<String> publishingSpaces = Lists.newArrayList(publishingConfigurationManager.getPublishingSpaces());

        // Any space qualifies when publish-any-space is on; otherwise the space key must be in the
        // configured list, matched exactly and case-sensitively.
        return publishingConfigurationManager.isPublishAnySpace() || publishingSpaces.contains(space.getKey());
    }

    @Override
    public SpaceChangeSet createSpaceChangeSet(Space source, Space destination, ProgressMeter progressMeter, Map<PublishingOption,Boolean> spacePublishingOptions, Set<Long> copyManifest) throws PublishingException {

        // Left null unless the diagram plugin is enabled and the dark feature is on; in that case
        // the space publisher gets no ordering.
        Comparator<AbstractPage> orderDrawIoPagesAsLastOnes = null;

        if(null != pluginAccessor.getEnabledPlugin("com.mxgraph.confluence.plugins.diagramly")
        && darkFeaturesManager.getDarkFeatures().isFeatureEnabled(DarkFeatureKeys.DIAGRAMS_LINKS_UPDATE.toString())) {
            orderDrawIoPagesAsLastOnes = getDrawIoComparator();
        }

        final int max ;

        // The options map must hold a COPY_SPACE entry, because a missing one unboxes null and
        // throws NullPointerException; copying and publishing use separate batch-size limits.
        if (spacePublishingOptions.get(PublishingOption.COPY_SPACE)){
            max= publishingConfigurationManager.getMaxCopyBatchSize(source);
        } else {
            max= publishingConfigurationManager.getMaxBatchSize(source);
        }

        try {
            return spacePublisher.createSpaceChangeSet(source, destination, progressMeter, max, spacePublishingOptions, copyManifest, orderDrawIoPagesAsLastOnes);
        } catch (ValueException e) {
            // The space publisher reports failures wrapped in ValueException, and the wrapped
            // error is rethrown here as a PublishingException.
            throw (PublishingException)e.getError();
        }
    }

    private Comparator<AbstractPage> getDrawIoComparator() {

        // A page counts as a diagram page when its storage body contains the drawio macro name
        // attribute.
        final Predicate<AbstractPage> hasDrawIoMacro =
                p -> p.getBodyAsString().contains("ac:name=\"drawio\"");

        // Orders diagram pages after all other pages and keeps pages of the same kind as equal.
        // For example, comparing a diagram page A with a plain page B gives 1, so A sorts after B,
        // and swapping them gives -1.
        return (page, comparingPage) -> {
            if (hasDrawIoMacro.test(page) == hasDrawIoMacro.test(comparingPage)) {
                return 0;
            } else if (hasDrawIoMacro.test(comparingPage)) {
                return -1;
            }
            else {
                return 1;
            }
        };
    }

    @Override
    public boolean publishSpace(Space destinationSpace, SpaceChangeSet spaceChangeSet, ProgressMeter progressMeter, Set<Long> copyManifest) throws Exception {

        try {
            // One timestamp serves both as the publish date of the change set and as the recorded
            // last sync date.
            final Date publishingDate = new Date();
            // Marks the destination as busy before publishing starts, so concurrent permission
            // checks see it as being published.
            setPublishingSignal(spaceChangeSet);
            final boolean completed = spacePublisher.publish(spaceChangeSet,progressMeter,publishingDate, copyManifest);
            log.debug("AHP - published complete:" + completed + " setting last sync date in destination " + destinationSpace.getKey());
            // set the lastSync date
            setLastSyncDate(destinationSpace,publishingDate);
            return completed;
        } finally {
            // Runs on success and on failure, so a thrown exception never leaves the destination
            // marked as busy.
            unsetPublishingSignal(spaceChangeSet);
        }
    }

    private void setPublishingSignal(SpaceChangeSet spaceChangeSet) {
        publishingSpacesCache.put(spaceChangeSet.getDestinationSpaceKey(), "true");
    }

    private void unsetPublishingSignal(SpaceChangeSet spaceChangeSet) {

        try {
            // Any failure while removing the marker is rethrown unchecked from inside the finally
            // block.
            publishingSpacesCache.remove(spaceChangeSet.getDestinationSpaceKey());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPublishedPageId(AbstractPage page, long id) {
        // Stores the id as text; getPublishedPageId parses it back with Long.parseLong.
        contentPropertyManager.setStringProperty(page, PUBLISHED_PAGE_ID_KEY, Long.toString(id));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long getPublishedPageId(AbstractPage draftPage, String destinationSpaceKey) {
        if (draftPage != null) {

            String idString = contentPropertyManager.getStringProperty(draftPage, PUBLISHED_PAGE_ID_KEY);

            // A missing or blank property yields 0, while a non-blank value that is not numeric
            // makes parseLong throw NumberFormatException.
            long pageId = StringUtils.isNotBlank(idString) ? Long.parseLong(idString) : 0;

            if (pageId != 0) {
                String publishedPageSpaceKey = spaceManager.getSpaceFromPageId(pageId);
                // The recorded id is accepted only when that page lives in the requested
                // destination space, compared ignoring case. A page moved to another space
                // therefore yields 0.
                if (StringUtils.isNotBlank(publishedPageSpaceKey) && publishedPageSpaceKey.equalsIgnoreCase(destinationSpaceKey)) {
                    return pageId;
                }
            }
        }

        return 0;
    }

    @Override
    public boolean isPublishing(String destinationSpaceKey) {
        // True only between setPublishingSignal and unsetPublishingSignal for this key, as far as
        // the cache keeps the entry.
        return publishingSpacesCache.get(destinationSpaceKey) != null;
    }

    @Override
    public Date getLastSyncDate(Space space) {

        String rawDate = (String) this.bandanaManager.getValue(new ConfluenceBandanaContext(space), LAST_SYNC_DATE_KEY);
        // A missing or blank stored value means the space has never been synced, and null is
        // returned.
        if (!StringUtils.isNotBlank(rawDate)) {
            return null;
        }

        if (this.xStreamManagerCompat == null) {
            initXStreamManagerCompat();
        }

        // The stored XML is turned back into a Date using the alias and converter registered at
        // initialisation.
        return (Date) this.xStreamManagerCompat.fromXML(rawDate);
    }

    @Override
    public void setLastSyncDate(Space space, Date date) {

        if (this.xStreamManagerCompat == null) {
            initXStreamManagerCompat();
        }
        bandanaManager.setValue(new ConfluenceBandanaContext(space), LAST_SYNC_DATE_KEY, this.xStreamManagerCompat.toXML(date));
    }

    /**
     * Registers the short alias "Date" and the custom date converter, so stored values and later
     * reads use the same XML form.
     */
    private void initXStreamManagerCompat() {
        this.xStreamManagerCompat = PluginContainerManager.getComponent("xStreamManagerCompat", XStreamManagerCompat.class);
        if (this.xStreamManagerCompat != null) {
            this.xStreamManagerCompat.alias("Date", java.util.Date.class);
            // The converter is registered with priority 0.
            this.xStreamManagerCompat.registerConverter(new CustomXstreamDateConverter(), 0);
        } else {
            log.error("Could not load XStream Manager Compat.");
        }

    }

    @Override
    public DraftPageInfo getDraftPageInfo(AbstractPage sourcePage, Space destinationSpace) {
        String destinationSpaceKey = destinationSpace.getKey();

        String sourceSpaceKey = null;
        Space sourceSpace = null;
        // A null source page leaves the source key and source space null, and both are passed on
        // to the permission and configuration lookups below.
        if(sourcePage != null){
            sourceSpaceKey = sourcePage.getSpaceKey();
            sourceSpace = sourcePage.getSpace();
        }

        DraftPageInfo draftPageInfo = new DraftPageInfo();
        draftPageInfo.setPublishSpace(destinationSpace.getKey());
        draftPageInfo.setPublishSpaceName(destinationSpace.getName());
        // Publishing is offered only when the permission check passes and the license manager
        // reports a valid license.
        draftPageInfo.setCanPublish(canPublishPage(sourceSpaceKey, destinationSpaceKey) && licenseManager.isLicensed());
        draftPageInfo.setWatermark(publishingConfigurationManager.isDraftWatermark(sourceSpace));
        draftPageInfo.setDisplayLozenge(publishingConfigurationManager.isDisplayPublishingLozenge(sourceSpace));

        long destinationPageId = getPublishedPageId(sourcePage, destinationSpaceKey);

        AbstractPage destinationPage = null;
        // The recorded id is loaded only when its page is in the destination space.
        if (destinationPageId != 0) {
            String spaceKey = spaceManager.getSpaceFromPageId(destinationPageId);
            if (StringUtils.isNotBlank(spaceKey) && spaceKey.equalsIgnoreCase(destinationSpaceKey)) {
                destinationPage = abstractPageService.loadById(destinationPageId);
            }
        }
        // Falls back to the same lookup that single-page publishing uses when no recorded page was
        // loaded.
        if(sourcePage != null && destinationPage == null) {
            destinationPage = abstractPageService.loadByTypeAndSpace(sourcePage, destinationSpaceKey);
        }
        // A deleted destination page gets no published id, but it is still passed to the manifest
        // and sync checks, where it yields the "new" state.
        if (destinationPage != null && !destinationPage.isDeleted()) {
            draftPageInfo.setPublishedPageId(destinationPage.getId());

        }

        // The manifest is read from the destination page, which may be null at this point.
        PublishManifest manifest = manifestManager.getManifest(destinationPage);

        draftPageInfo.setSyncState(getSyncStatus(sourcePage, destinationPage, manifest));

        return draftPageInfo;
    }

    @Override
    public PublishedPageInfo getPublishedPageInfo(AbstractPage sourcePage, AbstractPage targetPage, Space sourceSpace) {
        PublishedPageInfo publishedPageInfo = new PublishedPageInfo();
        // The draft space key is always set, even when no live source page exists.
        publishedPageInfo.setDraftSpace(sourceSpace.getKey());

        PublishManifest manifest = manifestManager.getManifest(targetPage);

        publishedPageInfo.setSyncState(getSyncStatus(sourcePage, targetPage, manifest));

        // The draft id is exposed only for a source page that exists and is not deleted.
        if (sourcePage != null && !sourcePage.isDeleted()) {
            publishedPageInfo.setDraftPageId(sourcePage.getId());
        }
        return publishedPageInfo;
    }

    private String getSyncStatus(AbstractPage sourcePage, AbstractPage targetPage, PublishManifest manifest) {

        // Any missing or deleted side, or a missing manifest, means the pages were never published
        // as a pair, so the state is "new".
        if (sourcePage == null || sourcePage.isDeleted() || targetPage == null || targetPage.isDeleted() || manifest == null) {
            return NEW_PAGE;
        }

        // The manifest records the versions at the last publish. For example, a manifest with
        // destination version 4 and a target page now at version 5 gives "unsynchronised" without
        // comparing content.
        if (targetPage.getVersion() != manifest.getDestinationVersion() || sourcePage.getVersion() != manifest.getSourceVersion()) {
            return UNSYNCHRONISED;
        } else {
            // When both versions match the manifest, the page publisher compares the content using
            // the publishing options of the source page's latest version's space.
            Map<PublishingOption,Boolean> publishingOptions = publishingConfigurationManager.getSpacePublishingOptions(sourcePage.getLatestVersion().getSpace());
            if (!pagePublisher.isPageChanged(sourcePage,targetPage, publishingOptions)) {
                return SYNCHRONISED;
            } else {
                return UNSYNCHRONISED;
            }
        }
    }
}

/*
 * Compares a Confluence page or blog post in a source space with its counterpart in a destination
 * space, then applies the differences. createChangeSet reads the stored PublishManifest and the
 * optional workflow final state, and builds a PageChangeSet of typed changes in a fixed order.
 * publish applies one change at a time, and the set overload runs each change in its own
 * doInTransaction call. Body, title, restrictions, excerpt and page-tree placement are handled
 * here, while attachments, labels and properties go to their publishers; each applied change fires
 * a published event. After a change succeeds, the published page id and manifest are recorded, and
 * the next comparison reads them back. Options read with a plain get must be present in the map,
 * because their Boolean values are unboxed.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.DefaultDeleteContext;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.ChildPositionComparator;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.event.api.EventPublisher;
import com.brineren.confluence.publishing.diagrams.DiagramPublicationService;
import com.brineren.confluence.publishing.event.PageAddedPublishedEventImpl;
import com.brineren.confluence.publishing.event.PageAttachmentUpdatedPublishedEventImpl;
import com.brineren.confluence.publishing.event.PageContentUpdatedPublishedEventImpl;
import com.brineren.confluence.publishing.event.PageDeletedPublishedEventImpl;
import com.brineren.confluence.publishing.event.PageLabelUpdatedPublishedEventImpl;
import com.brineren.confluence.publishing.event.PagePropertiesUpdatedPublishedEventImpl;
import com.brineren.confluence.publishing.event.PageRestoredPublishedEventImpl;
import com.brineren.confluence.publishing.event.PageRestrictionsUpdatedPublishedEventImpl;
import com.brineren.confluence.publishing.event.PageUpdatedPublishedEventImpl;
import com.brineren.confluence.publishing.event.seibertmedia.linchpinenterprisenews.PagePublishPropertiesEvent;
import com.brineren.confluence.publishing.integration.ScaffoldingIntegration;
import com.brineren.confluence.publishing.model.AbstractPageChange;
import com.brineren.confluence.publishing.model.EntityChange;
import com.brineren.confluence.publishing.model.PageChangeSet;
import com.brineren.confluence.publishing.model.PublishManifest;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.utils.WorkflowsStateDelegate;
import com.brineren.workflow.model.State;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Publishes pages and their attachments, labels, restrictions and properties to a destination space.
 */
public class DefaultPagePublisher extends AbstractEntityPublisher implements PagePublisher, InitializingBean, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(DefaultPagePublisher.class);
    /**
     * Content property key whose text value copyExcerpt carries from the source to the
     * destination.
     */
    public static final String EXCERPT_KEY = "confluence.excerpt";

    /**
     * None of the four save contexts suppresses events. They differ only in whether notifications
     * are sent and whether the last modifier is updated. The OVERRIDE pair keeps the last modifier
     * and is used only when OVERRIDE_CONTENT saves the existing destination in place. The SAVE
     * pair updates it and is used for new pages and new versions. Within each pair, the
     * SUPPRESS_NOTIFICATIONS value passed to copyPage or updatePage picks the context.
     */
    private final DefaultSaveContext PUBLISH_OVERRIDE_CONTEXT =
            new DefaultSaveContext.Builder().suppressNotifications(true).updateLastModifier(false).suppressEvents(false).build();
    private final DefaultSaveContext PUBLISH_SAVE_CONTEXT =
            new DefaultSaveContext.Builder().suppressNotifications(true).updateLastModifier(true).suppressEvents(false).build();
    private final DefaultSaveContext PUBLISH_OVERRIDE_CONTEXT_WITH_NOTIFICATIONS =
            new DefaultSaveContext.Builder().suppressNotifications(false).updateLastModifier(false).suppressEvents(false).build();
    private final DefaultSaveContext PUBLISH_SAVE_CONTEXT_WITH_NOTIFICATIONS =
            new DefaultSaveContext.Builder().suppressNotifications(false).updateLastModifier(true).suppressEvents(false).build();

    private final PageManager pageManager;
    private final PropertiesPublisher propertiesPublisher;
    private final SpaceManager spaceManager;
    private final AttachmentPublisher attachmentPublisher;
    private final LabelPublisher labelPublisher;
    private final ManifestManager manifestManager;
    private final ContentPropertyManager contentPropertyManager;
    private final AbstractPageService abstractPageService;
    private final EventPublisher eventPublisher;
    private final ContentPermissionManager contentPermissionManager;
    private final XhtmlContent xhtmlContent;

    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    /**
     * Looked up by bean name in afterPropertiesSet rather than injected, so it is null until that
     * method has run; diagramPublicationService below behaves the same way.
     */
    private InternalPublishingManager publishingManager;
    private DiagramPublicationService diagramPublicationService;
    /**
     * Set through setApplicationContext before afterPropertiesSet reads beans from it;
     * createChangeSet also hands it to WorkflowsStateDelegate.
     */
    private ApplicationContext context;
    /**
     * Macro name whose contents getUpdatedBodyContent strips outside a space copy; both the quick
     * substring test and the XHTML pass match on this exact name.
     */
    public static final String IGNORE_PUBLISHING_MACRO_NAME = "ignore-publishing";

    /**
     * The change-set publish uses this to run each page change with REQUIRED propagation and
     * read-write permission.
     */
    private final TransactionalHostContextAccessor transactionalHostContextAccessor;

    public DefaultPagePublisher(PageManager pageManager,
                                PropertiesPublisher propertiesPublisher,
                                SpaceManager spaceManager,
                                AttachmentPublisher attachmentPublisher,
                                LabelPublisher labelPublisher,
                                ManifestManager manifestManager,
                                ContentPropertyManager contentPropertyManager,
                                AbstractPageService abstractPageService,
                                EventPublisher eventPublisher,
                                ContentPermissionManager contentPermissionManager,
                                XhtmlContent xhtmlContent,
                                InternalPublishingConfigurationManager publishingConfigurationManager,
                                TransactionalHostContextAccessor transactionalHostContextAccessor) {
        this.pageManager = pageManager;
        // Hands the page manager to a static setter of EntityChange, so change objects built
        // afterwards can reach it; the abstract page service is registered the same way a few
        // lines below.
        EntityChange.setPageManager(this.pageManager);
        this.propertiesPublisher = propertiesPublisher;
        this.spaceManager = spaceManager;
        this.attachmentPublisher = attachmentPublisher;
        this.labelPublisher = labelPublisher;
        this.manifestManager = manifestManager;
        this.contentPropertyManager = contentPropertyManager;
        this.abstractPageService = abstractPageService;
        EntityChange.setAbstractPageService(abstractPageService);
        this.eventPublisher = eventPublisher;
        this.contentPermissionManager = contentPermissionManager;
        this.xhtmlContent = xhtmlContent;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    /**
     * Looks up the components that are not injected through the constructor.
     */
    public void afterPropertiesSet() throws Exception {
        // Relies on setApplicationContext having run first, which Spring guarantees for
        // ApplicationContextAware beans before afterPropertiesSet. If a bean name does not match
        // the context, getBean throws and this bean fails to initialise.
        this.publishingManager = context.getBean("publishingManager", InternalPublishingManager.class);
        this.diagramPublicationService = context.getBean("diagramPublicationService", DiagramPublicationService.class);
    }

    public void setApplicationContext(ApplicationContext applicationContext)
        throws BeansException {
        this.context = applicationContext;
    }

    public PageChangeSet createChangeSet(AbstractPage source,
                                         AbstractPage destination,
                                         Map<PublishingOption, Boolean> spacePublishingOptions) {
        // The public entry always builds the full change set; within this class only isPageChanged
        // asks for the early-exit variant.
        return createChangeSet(source, destination, spacePublishingOptions, false);
    }

    /**
     * Builds changes in a fixed order: add or restore first, then content update, labels,
     * attachments, restrictions and properties. With firstChangeOnly it returns as soon as one
     * change is added, which is enough for a yes or no answer and skips the later checks.
     */
    private PageChangeSet createChangeSet(AbstractPage source,
                                          AbstractPage destination,
                                          Map<PublishingOption, Boolean> spacePublishingOptions,
                                          boolean firstChangeOnly) {
        log.debug("Creating Change set for source page: " + source + "     destination page: " + destination);
        PageChangeSet changeSet = new PageChangeSet(spacePublishingOptions);
        // A missing source yields an empty set, which callers read as nothing to publish.
        if (source == null) return changeSet;
        // With IGNORE_TOPLEVELPAGES, a Page without a parent is never published. Blog posts are
        // not Page instances, so they pass this check.
        if (spacePublishingOptions.get(PublishingOption.IGNORE_TOPLEVELPAGES) && source instanceof Page && ((Page)source).getParent() == null) return changeSet;

        PublishManifest manifest = null;
        // A space copy skips the manifest, so every comparison below that uses it treats the page
        // as never published.
        if (!spacePublishingOptions.get(PublishingOption.COPY_SPACE)) {
            manifest = manifestManager.getManifest(destination);
        }

        // A manifest written from another source space is dropped. With a destination present, the
        // later manifest == null test then forces an UPDATE instead of skipping the page.
        if (manifest != null && manifest.getSourceSpaceKey() != null && !manifest.getSourceSpaceKey().equals(source.getSpaceKey())) {
            log.warn(destination + " has already been published from space " + manifest.getSourceSpaceKey() + " and now will be published from space " + source.getSpaceKey());
            manifest = null;   // allow republish the same page to different space
        }

        int publishedVersion = 0;
        WorkflowsStateDelegate workflowsStateDelegate = new WorkflowsStateDelegate(context);
        // Applies only when final-state publishing is requested and the workflow delegate reports
        // its integration installed; in that case the version held in the final state decides what
        // is published. No final state, or an unchanged final version, returns an empty set.
        if(spacePublishingOptions.get(PublishingOption.PUBLISH_AWP_FINAL_STATE) && workflowsStateDelegate.isComalaWorkFlowsInstalled()) {
            State finalPublishedState = workflowsStateDelegate.obtainWorkflowsState(source);
            if (finalPublishedState == null) return changeSet;
            if (!finalPublishedVersionHasChanged(manifest, finalPublishedState.getContentVersion(), source, destination, spacePublishingOptions)) return changeSet;
            publishedVersion = finalPublishedState.getContentVersion();
            // Example: the final state is at version 3 while the source is at 5. With
            // COPYPROPERTIES on, the set holds only an AWP_FINAL_UNPUBLISHABLE change. With it
            // off, the normal checks run and every change is stamped with version 3 at the end. A
            // final version of 0 skips this branch.
            if (publishedVersion != 0 && publishedVersion != source.getVersion() ) {
                boolean copyPropertiesEnabled = spacePublishingOptions.get(PublishingOption.COPYPROPERTIES);
                if (copyPropertiesEnabled) {
                    changeSet.addChange(AbstractPageChange.create(source, 0L, EntityChange.AWP_FINAL_UNPUBLISHABLE,spacePublishingOptions,null));
                    return changeSet;
                }
            }
        }
        //New source page
        if (destination == null) {
            // No destination counterpart: an ADD change, with attachment change lists attached to
            // that same change unless only the first change was asked for.
            AbstractPageChange pageChange = AbstractPageChange.create(source,0L, EntityChange.ADD,spacePublishingOptions,null);
            changeSet.addChange(pageChange);
            if (firstChangeOnly) return changeSet;
            attachmentPublisher.createChangeLists(source,null,pageChange,manifest,spacePublishingOptions);
        }
        /* Check if page is trashed  */
        else if (destination.isDeleted()) {
            // A trashed destination gets only a RESTORE here. Content, labels and attachments are
            // compared on a later run, and this early return also skips the version stamping at
            // the end.
            AbstractPageChange pageRestorationChange = AbstractPageChange.create(source, destination.getId(), EntityChange.RESTORE, spacePublishingOptions, manifest);
            changeSet.addChange(pageRestorationChange);
            return changeSet;
        }
        /* Has Source page been updated?  */
        else {
            /* Have page contents changed?   */
            if (spacePublishingOptions.get(PublishingOption.IGNORE_MANIFEST) || manifest == null || !manifest.getSourceTitle().equals(source.getTitle()) || manifest.getSourceVersion() != source.getVersion() || manifest.getDestinationVersion() != destination.getVersion()
                    || !haveSameParentAndPosition(source, destination, spacePublishingOptions) || isPublishedPageRestored(source, destination, spacePublishingOptions)) {
                /* Contents have changed, so update it!   */
                AbstractPageChange pageUpdateChange = AbstractPageChange.create(source, destination.getId(), EntityChange.UPDATE, spacePublishingOptions, manifest);
                // Reached when any of these holds: IGNORE_MANIFEST is set; there is no manifest;
                // the title differs from the manifest's source title; either side's version
                // differs from the one recorded in the manifest; parent or position no longer
                // match; or isPublishedPageRestored holds. Example: manifest source version 4 and
                // source now at 5 gives an UPDATE.
                changeSet.addChange(pageUpdateChange);
                if (firstChangeOnly) return changeSet;
            }

            // Labels are compared only with COPYLABELS on, and EXACT_LABEL_SYNC is passed through
            // to the label publisher's comparison.
            if (spacePublishingOptions.get(PublishingOption.COPYLABELS) &&
                    labelPublisher.mustUpdateLabels(source, destination, spacePublishingOptions.get(PublishingOption.EXACT_LABEL_SYNC))) {
                /* Labels changed - must update */
                AbstractPageChange labelsChange = AbstractPageChange.create(source, destination.getId(), EntityChange.UPDATE_LABELS, spacePublishingOptions, manifest);
                changeSet.addChange(labelsChange);
                if (firstChangeOnly) return changeSet;
            }

            // Attachment differences ride on the UPDATE change. If content did not change, a fresh
            // UPDATE is built only to collect them, and it is kept only when it holds at least one
            // attachment change. In publish such a change still runs updatePage, as every UPDATE
            // does.
            AbstractPageChange change = changeSet.getChangeOfType(EntityChange.UPDATE);
            if (change == null) {
                change = AbstractPageChange.create(source, destination.getId(), EntityChange.UPDATE, spacePublishingOptions, manifest);
                attachmentPublisher.createChangeLists(source, destination, change, manifest, spacePublishingOptions);
                if (change.getAttachmentChanges().size() > 0) {
                    changeSet.addChange(change);
                    if (firstChangeOnly) return changeSet;
                }
            }
            else {
                attachmentPublisher.createChangeLists(source, destination, change, manifest, spacePublishingOptions);
            }

            // Restrictions are compared as ordered lists, edit permissions first and then view;
            // see getContentPermissions.
            if (spacePublishingOptions.get(PublishingOption.COPY_RESTRICTIONS) && isDifferentPermissionsSet(source, destination)) {
                /* Permissions changed - must update */
                AbstractPageChange restrictionsChange = AbstractPageChange.create(source, destination.getId(), EntityChange.UPDATE_RESTRICTIONS, spacePublishingOptions, manifest);
                changeSet.addChange(restrictionsChange);
                if (firstChangeOnly) return changeSet;
            }

            // Properties are compared only with COPYPROPERTIES on; the properties publisher
            // decides whether the destination already holds the source's properties.
            if (changeSet.getChangeOfType(EntityChange.ADD) == null && spacePublishingOptions.get(PublishingOption.COPYPROPERTIES) && !propertiesPublisher.arePropertiesCopied(source, destination)) {
                /* Properties changed - must update */
                AbstractPageChange propertiesChange = AbstractPageChange.create(source, destination.getId(), EntityChange.UPDATE_PROPERTIES, spacePublishingOptions, manifest);
                changeSet.addChange(propertiesChange);
                if (firstChangeOnly) return changeSet;
            }
        }

        // When a workflow final version was found, every collected change gets that version
        // through setVersion in place of the source's current one.
        if (publishedVersion != 0) {
            for(EntityChange change : changeSet.getChanges()) {
               change.setVersion(publishedVersion);
            }
        }
        log.debug(changeSet.toString());

        return changeSet;
    }

    /**
     * Detects a destination left at top level even though its source has a parent whose
     * counterpart exists in the destination space; the resulting UPDATE lets setParentAndPosition
     * re-attach it. With IGNORE_TOPLEVELPAGES, top-level source pages are never published, so only
     * the first test can fire, and only when the source parent itself has a parent. Blog posts
     * return false.
     */
    private boolean isPublishedPageRestored(AbstractPage source, AbstractPage destination, Map<PublishingOption, Boolean> spacePublishingOptions) {
        if (source instanceof BlogPost) return false;
        Page sourcePage = (Page)source;
        Page destPage = (Page)destination;
        if (sourcePage.getParent() != null) {
            Page publishedSourceParentPage = (Page)abstractPageService.loadByTypeAndSpace(sourcePage.getParent(), destination.getSpace().getKey());
            if (spacePublishingOptions.get(PublishingOption.IGNORE_TOPLEVELPAGES) && sourcePage.getParent().getParent() != null && publishedSourceParentPage != null && destPage.getParent() == null) {
                return true;
            }
            return !spacePublishingOptions.get(PublishingOption.IGNORE_TOPLEVELPAGES) && publishedSourceParentPage != null && destPage.getParent() == null;
        }
        return false;
    }

    /**
     * Based on {@link DefaultPagePublisher#createChangeSet(AbstractPage, AbstractPage, Map)}
     * @return true if source page changed
     */
    public boolean isPageChanged(AbstractPage source, AbstractPage destination, Map<PublishingOption, Boolean> spacePublishingOptions) {
        //parent and position are not compared
        spacePublishingOptions.put(PublishingOption.IGNORE_PARENT_AND_POSITION, true);
        // Puts IGNORE_PARENT_AND_POSITION into the caller's map before comparing, and the entry
        // stays there after the call. The early-exit variant stops at the first change, so a true
        // result does not say which kind of change was found.
        PageChangeSet changeSet = createChangeSet(source, destination, spacePublishingOptions, true);
        return !changeSet.getChanges().isEmpty();
    }

    /**
     * List.equals is order-sensitive, so the same permissions in a different order count as
     * different.
     */
    private boolean isDifferentPermissionsSet(AbstractPage source, AbstractPage destination) {
        List<ContentPermission> sourcePermissions = getContentPermissions(source);
        List<ContentPermission> destinationPermissions = getContentPermissions(destination);
        return !sourcePermissions.equals(destinationPermissions);
    }

    /**
     * Collects edit permissions first, then view; getAllExcept with an empty exclusion list
     * returns every permission in the set. A page without a set of a given type contributes
     * nothing for that type, so two unrestricted pages compare equal.
     */
    private List<ContentPermission> getContentPermissions(AbstractPage abstractPage) {
        List<ContentPermission> allContentPermissions = new ArrayList<ContentPermission>();
        ContentPermissionSet editPermissionSet = abstractPage.getContentPermissionSet("Edit");
        ContentPermissionSet viewPermissionSet = abstractPage.getContentPermissionSet("View");
        if (editPermissionSet != null) allContentPermissions.addAll(editPermissionSet.getAllExcept(new ArrayList<>()));
        if (viewPermissionSet != null) allContentPermissions.addAll(viewPermissionSet.getAllExcept(new ArrayList<>()));
        return allContentPermissions;
    }

    /**
     * Applies one change to the destination space. RESTORE and DELETE always return early, and
     * label, restriction and property updates also return early unless COPY_SPACE is on. Paths
     * that fall through copy labels when COPYLABELS is on, then record the published id and
     * manifest. Returns the destination page, or null when an ADD has no source.
     */
    public AbstractPage publish(AbstractPageChange pageChange,
                                String sourceSpaceKey,
                                String destinationSpaceKey,
                                Date publishingDate) throws Exception {
        log.debug("AHP - Starting publishing page change set ...");

        AbstractPage source = (AbstractPage)pageChange.getEntity(sourceSpaceKey);
        AbstractPage destination = (AbstractPage)pageChange.getDestEntity();

        // Refuses historical versions. A trashed destination passes the second check because
        // RESTORE must operate on it.
        if (source != null && !source.isCurrent())
            throw new Exception("source " + source + " is not current");

        if (destination != null && !destination.isCurrent() && !destination.isDeleted())
            throw new Exception("destination " + destination + " is not current");

        if(source != null)
            log.debug("AHP - Source page: " + source.getTitle() + " (" + source.getId() + ")");

        if(destination != null)
            log.debug("AHP - Destination page: " + destination.getTitle() + " (" + destination.getId() + ")");

        try {
            if (pageChange.isAdd()) {
                log.debug("AHP - Processing page change type ADD ... ");

                // copyPage returns null only for a missing source; for an existing destination it
                // updates that page instead of creating a second one.
                destination = copyPage(source, destination, destinationSpaceKey, pageChange, publishingDate,pageChange.isOption(PublishingOption.SUPPRESS_NOTIFICATIONS));
                if (destination == null)
                    return null;

                // Records the new page's id on the change before the change is handed to the
                // attachment publisher and read back through getDestEntity below.
                pageChange.setDestinationId(destination.getId());

                attachmentPublisher.publish(pageChange, sourceSpaceKey, destinationSpaceKey, publishingDate, diagramPublicationService);
                processPageAttributes(source, destination, pageChange);

                // An add fires two events: the typed added event and the payload of
                // PagePublishPropertiesEvent. UPDATE and UPDATE_PROPERTIES fire the same pair with
                // their own typed event.
                eventPublisher.publish(new PageAddedPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));
                eventPublisher.publish(new PagePublishPropertiesEvent(source, destination, sourceSpaceKey, destinationSpaceKey).getPayload());

                log.debug("AHP - Finished processing page change ADD, page added: {} ", ((AbstractPage)pageChange.getDestEntity()).getTitle());
            }
            else {
                if (pageChange.isRestore()) {
                    log.debug("AHP - Processing page change type RESTORE ... ");

                    // The restored page is re-attached under the published copy of its source
                    // parent; no manifest or published id is written for a restore.
                    restorePage(destination);
                    setParentAndPosition(source, destination);

                    eventPublisher.publish(new PageRestoredPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));

                    log.debug("AHP - Finished processing page change type RESTORE.");

                    return destination;
                }
                if (pageChange.isUpdate()) {
                    log.debug("AHP - Processing page change type UPDATE ... ");

                    // Attachments are published before updatePage, which runs for every UPDATE
                    // whether or not the content itself differed.
                    if (pageChange.isUpdateAttachments()) {
                        attachmentPublisher.publish(pageChange, sourceSpaceKey, destinationSpaceKey, publishingDate, diagramPublicationService);
                        eventPublisher.publish(new PageAttachmentUpdatedPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));
                        log.trace("AHP - Updated attachments, page: {} ", ((AbstractPage)pageChange.getDestEntity()).getTitle());
                    }

                    updatePage(source, destination, pageChange,publishingDate,pageChange.isOption(PublishingOption.SUPPRESS_NOTIFICATIONS));
                    processScaffoldData(source, destination, pageChange);
                    eventPublisher.publish(new PageContentUpdatedPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));
                    eventPublisher.publish(new PagePublishPropertiesEvent(source, destination, sourceSpaceKey, destinationSpaceKey).getPayload());

                    log.trace("AHP - Finished processing page change type UPDATE, page updated: {} ", ((AbstractPage)pageChange.getDestEntity()).getTitle());
                }
                else if (pageChange.isUpdateLabels()) {
                    log.debug("AHP - Processing page change type UPDATE_LABELS ... ");

                    labelPublisher.copyLabels(source, destination,pageChange.isOption(PublishingOption.EXACT_LABEL_SYNC));
                    processScaffoldData(source, destination, pageChange);
                    eventPublisher.publish(new PageLabelUpdatedPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));

                    log.trace("AHP - Finished processing page change type UPDATE_LABELS, page updated: {} ", ((AbstractPage)pageChange.getDestEntity()).getTitle());

                    // Outside a space copy, a label-only change ends here without touching the
                    // manifest. In a space copy it falls through to the label copy and manifest
                    // step below.
                    if (!pageChange.isOption(PublishingOption.COPY_SPACE))
                        return destination;
                }
                else if (pageChange.isUpdateRestrictions()) {
                    log.debug("AHP - Processing page change type UPDATE_RESTRICTIONS ... ");

                    copyRestrictions(source, destination, pageChange);
                    eventPublisher.publish(new PageRestrictionsUpdatedPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));

                    log.trace("AHP - Finished processing page change type UPDATE_RESTRICTIONS, page updated: {} ", ((AbstractPage)pageChange.getDestEntity()).getTitle());

                    if (!pageChange.isOption(PublishingOption.COPY_SPACE))
                        return destination;
                }
                else if (pageChange.isUpdateProperties() && pageChange.isOption(PublishingOption.COPYPROPERTIES)) {
                    // An UPDATE_PROPERTIES change without COPYPROPERTIES matches none of these
                    // branches and falls through to the label copy and manifest step.
                    log.debug("AHP - Processing page change type UPDATE_PROPERTIES ... ");

                    propertiesPublisher.copyProperties(source, destination);

                    eventPublisher.publish(new PagePropertiesUpdatedPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));
                    eventPublisher.publish(new PagePublishPropertiesEvent(source, destination, sourceSpaceKey, destinationSpaceKey).getPayload());

                    log.trace("AHP - Finished processing page change type UPDATE_PROPERTIES, page updated: {} ", ((AbstractPage)pageChange.getDestEntity()).getTitle());

                    if (!pageChange.isOption(PublishingOption.COPY_SPACE))
                        return destination;
                }
                else if (pageChange.isDelete()) {
                    log.debug("AHP - Processing page change type DELETE ... ");

                    // Moves the destination to the trash; createChangeSet then sees it as deleted
                    // and can produce a RESTORE on a later run.
                    trashPage(destination);
                    eventPublisher.publish(new PageDeletedPublishedEventImpl(destination, source, AuthenticatedUserThreadLocal.get()));

                    log.debug("AHP - Finished processing page change type DELETE, page deleted.");

                    return destination;
                }
            }

            // Reached by ADD, by UPDATE, and in a space copy by label, restriction and property
            // changes; an UPDATE_LABELS change therefore copies labels twice.
            if (pageChange.isOption(PublishingOption.COPYLABELS)) {
                labelPublisher.copyLabels(source, destination, pageChange.isOption(PublishingOption.EXACT_LABEL_SYNC));
            }
        }
        catch (Exception e) {
            // Logs with the source id and rethrows, so no manifest is written for a failed change.
            log.error("AHP - Error publishing the page: " + (source != null ? source.getId() : null) + " with change type: " + pageChange.getType() + ".", e);

            throw e;
        }

        try {
            // In a space copy the manifest is written only with COPY_FOR_PUBLISHING, and
            // setManifest receives destination and source in the reverse order from normal
            // publishing.
            if (pageChange.isOption(PublishingOption.COPY_SPACE)) {
                if (pageChange.isOption(PublishingOption.COPY_FOR_PUBLISHING)) {
                    publishingManager.setPublishedPageId(source, destination.getId());
                    manifestManager.setManifest(destination, source);
                }
            }
            else {
                publishingManager.setPublishedPageId(source, destination.getId());
                manifestManager.setManifest(source, destination);
            }

            log.trace("AHP - updated manifest {}", ((AbstractPage)pageChange.getDestEntity()).getTitle());
        }
        catch (Exception e) {
            // A manifest failure is only logged. The page change has already been applied, and its
            // destination is still returned.
            log.error("AHP - Error publishing the page: " + source.getId() + " with change type: " + pageChange.getType() + ". Failed to set Manifest.",e);
        }

        return destination;
    }

    /**
     * Runs each change through the single-change publish inside its own doInTransaction call. The
     * lambda catches any exception and returns it as its value, and the loop rethrows it after the
     * call, so no change after a failure is attempted. A null result matches neither check and is
     * skipped. The return value is the destination from the last change that produced a page, or
     * null.
     */
    public AbstractPage publish(PageChangeSet pageChangeSet, String sourceSpaceKey, String destinationSpaceKey, Date publishingDate) throws Exception {
        AbstractPage destinationPage = null;
        PageUpdatedPublishedEventImpl pageUpdatedEvt = null;

        for (AbstractPageChange change : pageChangeSet.getPageChanges()) {
            log.debug("AHP - publishing page change set of page id: " + (change.getEntity(sourceSpaceKey) != null ? change.getEntity(sourceSpaceKey).getId() : null) + " from source space key: " + sourceSpaceKey + " to target space key: " + destinationSpaceKey);
            Object transactionResponse = transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED, TransactionalHostContextAccessor.Permission.READ_WRITE, () -> {
                try {
                    return publish(change, sourceSpaceKey, destinationSpaceKey, publishingDate);
                } catch (Exception e) {
                    return e;
                }
            });
            if (transactionResponse instanceof AbstractPage ) {
                destinationPage = (AbstractPage) transactionResponse;
                // Only the first qualifying change builds a PageUpdatedPublishedEventImpl, and
                // that event is published once after the whole set. A set with content, label and
                // property changes therefore fires one such event.
                if (pageUpdatedEvt == null && isPageUpdatedEventReleasedWith(change)) {
                    AbstractPage pageSource = (AbstractPage) change.getEntity(sourceSpaceKey);
                    AbstractPage destination = (AbstractPage) change.getDestEntity();
                    pageUpdatedEvt = new PageUpdatedPublishedEventImpl(destination, pageSource, AuthenticatedUserThreadLocal.get());
                }
            } else if (transactionResponse instanceof Exception){
                throw(Exception)transactionResponse;
            }
        }
        if (pageUpdatedEvt != null ) {
            eventPublisher.publish(pageUpdatedEvt);
        }
        return destinationPage;
    }

    /**
     * Decides which applied changes count toward that single page-updated event. Example: an
     * UPDATE_LABELS change counts only when COPY_SPACE is on, and UPDATE_PROPERTIES counts only
     * with COPYPROPERTIES.
     */
    public boolean isPageUpdatedEventReleasedWith(AbstractPageChange pageChange) {
        return  pageChange.isUpdate()
                || ( pageChange.isOption(PublishingOption.COPY_SPACE) && (pageChange.isUpdateLabels() || pageChange.isUpdateRestrictions()) )
                || (pageChange.isUpdateProperties() && pageChange.isOption(PublishingOption.COPYPROPERTIES));
    }

    /**
     * Called only on the ADD path; existing pages get properties through their own
     * UPDATE_PROPERTIES change.
     */
    private void processPageAttributes(AbstractPage source, AbstractPage destination, AbstractPageChange pageChangeSet) {
        if ( pageChangeSet.isOption(PublishingOption.COPYPROPERTIES)) {
            propertiesPublisher.copyProperties(source, destination);
        }
        processScaffoldData(source, destination, pageChangeSet);
    }

    private void processScaffoldData(AbstractPage source, AbstractPage destination, AbstractPageChange pageChangeSet) {
        // Both the option and ScaffoldingIntegration.isEnabled must hold, otherwise nothing is
        // copied.
        if (pageChangeSet.isOption(PublishingOption.COPYSCAFFOLDDATA) && ScaffoldingIntegration.isEnabled()) {
            ScaffoldingIntegration.copyScaffoldData(source, destination);
        }
    }

    /**
     * An explicit version comment on the change takes precedence over the source's comment. Blog
     * posts get neither.
     */
    private void processPageContent(AbstractPage source, AbstractPage destination, AbstractPageChange pageChange) {
        if (pageChange.getVersionComment() != null && destination instanceof Page)
            destination.setVersionComment(pageChange.getVersionComment());
        else if (pageChange.isOption(PublishingOption.COPYVERSIONCOMMENTS) && destination instanceof Page) {
            copyVersionComments(source, destination);
        }
    }

    private void copyVersionComments(AbstractPage source, AbstractPage destination) {
        destination.setVersionComment(source.getVersionComment());
    }

    private void trashPage(AbstractPage page) {
        // The default delete context is used, and the page goes to the trash through trashPage,
        // which is what later lets createChangeSet produce a RESTORE.
        pageManager.trashPage(page, DefaultDeleteContext.DEFAULT);
    }

    private void restorePage(AbstractPage page) {
        pageManager.restorePage(page);
    }

    /**
     * Creates the destination as a new instance of the source's exact type and saves it, then
     * applies restrictions, creation and update metadata, excerpt and hierarchy. If a destination
     * already exists, it logs a warning and runs updatePage instead, so a stale ADD does not
     * create a duplicate.
     */
    private AbstractPage copyPage(AbstractPage source, AbstractPage destination, String destinationSpaceKey, AbstractPageChange pageChangeSet, Date publishingDate, boolean suppressNotifications) {

        if (source == null) {
            log.error("source " + pageChangeSet.getName() + " should not be null in copyPage");
            return null;
        }

        if (destination != null) {
            log.warn(destination + (destination.isCurrent() ? "" : "(not current)") + " was marked for copy but it exists in " + destination.getSpaceKey() + " source page is " + source + (source.isCurrent() ? "" : "(not current)"));
            updatePage(source,destination,pageChangeSet,publishingDate,suppressNotifications);
            return destination;
        }

        // create new page instance with exactly the same type of source page
        destination = abstractPageService.createNewInstanceOf(source);
        destination.setTitle(source.getTitle());
        // The space must be set before getUpdatedBodyContent, because the space-key rewrite there
        // reads the destination's space key.
        destination.setSpace(spaceManager.getSpace(destinationSpaceKey));
        Map<PublishingOption, Boolean> spacePublishingOptions = pageChangeSet.getSpacePublishingOptions();
        BodyContent updatedBodyContent = getUpdatedBodyContent(source, destination, spacePublishingOptions.get(PublishingOption.COPY_SPACE));
        destination.setBodyContent(updatedBodyContent);

        processPageContent(source,destination,pageChangeSet);

        // New pages always use the SAVE pair, which updates the last modifier.
        DefaultSaveContext context = suppressNotifications? PUBLISH_SAVE_CONTEXT:PUBLISH_SAVE_CONTEXT_WITH_NOTIFICATIONS;
        pageManager.saveContentEntity(destination, context);

        // Without USE_PUBLISHING_DATE, the metadata helpers receive null instead of the publishing
        // date.
        if(!pageChangeSet.getSpacePublishingOptions().get(PublishingOption.USE_PUBLISHING_DATE)) {
            publishingDate = null;
        }

        // These steps run after the first save, so they act on the stored page.
        copyRestrictions(source, destination, pageChangeSet);
        copyEntityCreatedMetaData(source, destination, publishingDate);
        copyEntityUpdatedMetadata(source, destination, publishingDate);
        copyExcerpt(source, destination);
        setParentAndPosition(source, destination);

        return destination;
    }

    /**
     * Replaces the destination's restrictions with copies of the source's, rebuilt per group or
     * per user; any permission whose type is not View goes into the edit set. Both
     * setContentPermissions calls run even when a set is empty. Nothing happens without
     * COPY_RESTRICTIONS or with a null destination.
     */
    private void copyRestrictions(AbstractPage source, AbstractPage destination, AbstractPageChange pageChange) {

       Map<PublishingOption, Boolean> spacePublishingOptions = pageChange.getSpacePublishingOptions();
       if (spacePublishingOptions.get(PublishingOption.COPY_RESTRICTIONS) && destination != null) {

           Set<ContentPermission> newContentViewPermissions = new HashSet<ContentPermission>();
           Set<ContentPermission> newContentEditPermissions = new HashSet<ContentPermission>();
           List<ContentPermission> sourcePermissions = getContentPermissions(source);
           for (ContentPermission permission : sourcePermissions) {
               ContentPermission newPermission = permission.isGroupPermission() ?
                       ContentPermission.createGroupPermission(permission.getType(), permission.getGroupName()) :
                       ContentPermission.createUserPermission(permission.getType(), permission.getUserSubject());
               if(newPermission.getType().equals("View")) {
                   newContentViewPermissions.add(newPermission);
               }
               else {
                   newContentEditPermissions.add(newPermission);
               }
           }

           contentPermissionManager.setContentPermissions(newContentViewPermissions, destination, "View");
           contentPermissionManager.setContentPermissions(newContentEditPermissions, destination, "Edit");
       }
    }

    /**
     * Returns a copy of the source body, rewritten when a destination is given. Diagram macros get
     * attachment versions for the destination, ignore-publishing macros are stripped unless this
     * is a space copy, and space-key references are switched. With a null destination the copy is
     * returned unchanged.
     */
    private BodyContent getUpdatedBodyContent(AbstractPage source, AbstractPage destination, boolean isSpaceCopy) {
        BodyContent bodyContent = new BodyContent(source.getBodyContent());
        if(destination != null) {
            String bodyStr = source.getBodyContent().getBody();

            // Only bodies containing a diagram macro of one of the two checked names go through
            // the attachment-version rewrite.
            if (diagramPublicationService.isDiagramMacro(bodyStr, body -> body.contains("ac:name=\"drawio\"")) || diagramPublicationService.isDiagramMacro(bodyStr, body -> body.contains("ac:name=\"gliffy\""))) {
                bodyStr = diagramPublicationService.updateAttachmentMacrosVersionOnDestination(source, destination, bodyStr);
            }

            // check if we want to removed ignore-publishing macro contents
            if (!isSpaceCopy && bodyStr.contains("ac:name=\"" + IGNORE_PUBLISHING_MACRO_NAME +"\"")) {
                bodyStr = removeIgnorePublishingMacroContent(bodyStr, new DefaultConversionContext(source.toPageContext()));
            }

            String sourceSpaceKey = source.getSpaceKey();
            String destSpaceKey = destination.getSpaceKey();

            // Plain string replacement. With source key DOC and destination key PUB,
            // ri:space-key="DOC" becomes ri:space-key="PUB", and an old-style spaceKey macro
            // parameter holding DOC is rewritten the same way. References to other spaces, and
            // keys written in any other form, stay as they are.
            bodyStr = bodyStr.replace(getSpaceKeyParam(sourceSpaceKey), getSpaceKeyParam(destSpaceKey));
            bodyStr = bodyStr.replace(getSpaceKeyMacroParamOldStyle(sourceSpaceKey), getSpaceKeyMacroParamOldStyle(destSpaceKey));

            bodyContent.setBody(bodyStr);
        }
       return bodyContent;
    }

    /**
     * Walks every macro definition in the storage body. Ignore-publishing macros become an empty
     * string, which drops their contents; all other macros are written back in storage form. If
     * the body cannot be processed, it is returned unchanged, so the macro and its contents are
     * published as they are.
     */
    private String removeIgnorePublishingMacroContent( String bodyContent, ConversionContext conversionContext  ) {
        try {
            return xhtmlContent.replaceMacroDefinitionsWithString(bodyContent, conversionContext, macroDefinition -> {
                if (IGNORE_PUBLISHING_MACRO_NAME.equals(macroDefinition.getName())) {
                    return "";
                }
                return xhtmlContent.convertMacroDefinitionToStorage(macroDefinition, conversionContext);
            });
        }
        catch (XhtmlException e) {
            log.debug("XhtmlException while trying to remove content inside the Ignore Publishing macro." + e.getMessage() );
        }
        return bodyContent;
    }

    private String getSpaceKeyParam(String spaceKey) {
        return "ri:space-key=\"" + spaceKey + "\"";
    }

    private String getSpaceKeyMacroParamOldStyle(String spaceKey) {
        return "<ac:parameter ac:name=\"spaceKey\">" + spaceKey + "</ac:parameter>";
    }

    /**
     * Writes the destination in one of two ways. With OVERRIDE_CONTENT, the current destination
     * object gets the new title and body and is saved with an OVERRIDE context, which keeps the
     * last modifier and applies no version comment. Otherwise saveNewVersion applies title, body
     * and version comment through the callback with a SAVE context. Restrictions, update metadata,
     * excerpt and hierarchy follow in both cases.
     */
    private void updatePage(AbstractPage source, AbstractPage destination, AbstractPageChange pageChangeSet, Date publishingDate,boolean suppressNotifications) {

        Map<PublishingOption, Boolean> spacePublishingOptions = pageChangeSet.getSpacePublishingOptions();
        if (spacePublishingOptions.get(PublishingOption.OVERRIDE_CONTENT)) {
            if(!destination.getTitle().equals(source.getTitle()))
                destination.setTitle(source.getTitle());
            destination.setBodyContent(getUpdatedBodyContent(source, destination, spacePublishingOptions.get(PublishingOption.COPY_SPACE)));
            DefaultSaveContext context = suppressNotifications? PUBLISH_OVERRIDE_CONTEXT: PUBLISH_OVERRIDE_CONTEXT_WITH_NOTIFICATIONS;
            pageManager.saveContentEntity(destination, context);
        } else {
            DefaultSaveContext context = suppressNotifications?PUBLISH_SAVE_CONTEXT:PUBLISH_SAVE_CONTEXT_WITH_NOTIFICATIONS;
            pageManager.saveNewVersion(
                    destination,
                    page -> {
                        page.setBodyContent(getUpdatedBodyContent(source, destination, spacePublishingOptions.get(PublishingOption.COPY_SPACE)));
                        page.setTitle(source.getTitle());
                        processPageContent(source,page,pageChangeSet);
                    },
                    context);
        }

        if(!pageChangeSet.getSpacePublishingOptions().get(PublishingOption.USE_PUBLISHING_DATE)) {
            publishingDate = null;
        }

        copyRestrictions(source, destination, pageChangeSet);
        copyEntityUpdatedMetadata(source, destination, publishingDate);
        copyExcerpt(source, destination);
        setParentAndPosition(source, destination);
    }

    /**
     * A blank or missing source excerpt leaves whatever excerpt the destination already has.
     */
    private void copyExcerpt(AbstractPage source, AbstractPage destination) {
        String excerpt = contentPropertyManager.getTextProperty(source, EXCERPT_KEY);
        if (StringUtils.isNotBlank(excerpt)) {
            contentPropertyManager.setTextProperty(destination, EXCERPT_KEY, excerpt);
        }
    }

    /**
     * Mirrors the source's place in the page tree. The destination parent is the page recorded as
     * published from the source parent, or else the one found by type and space; the destination
     * moves under it if it sits elsewhere, and that parent's children are reordered like the
     * source parent's. A source without a parent detaches the destination, and a top-level
     * destination takes the source's position. Destination pages matching the source's children by
     * title are then pulled under it and reordered. Blog posts are skipped.
     */
    protected void setParentAndPosition(AbstractPage source, AbstractPage destination) {
        if (!(source instanceof Page))
            return;

        log.debug("AHP - Setting parent and position for page: " + source.getTitle());

        Integer sourcePosition = ((Page)source).getPosition();
        // The parent comes from the source's latest version, while the position comes from the
        // object passed in.
        Page sourceParentPage = ((Page)source.getLatestVersion()).getParent();
        Page destinationPage = (Page)destination;
        Page originalDestinationParent = destinationPage.getParent();

        if (sourceParentPage != null) {
            log.debug("AHP - Source parent page is: " + sourceParentPage.getTitle());

            // The recorded id may not load a page; a null result falls back to a lookup by type
            // and space.
            long destinationParentId = publishingManager.getPublishedPageId(sourceParentPage, destination.getSpaceKey());
            AbstractPage destinationParent = abstractPageService.loadById(destinationParentId);
            if (destinationParent == null) {
                log.debug("AHP - Getting destination parent page for source parent, page: {}", sourceParentPage.getTitle());

                destinationParent = abstractPageService.loadByTypeAndSpace(sourceParentPage, destination.getSpaceKey());
            }

            // The page is removed from its old parent before being added to the new one, and only
            // when the parent actually changes.
            if (destinationParent != null && (destinationPage.getParent() == null || destinationPage.getParent().getId() != destinationParent.getId())) {
                log.debug(String.format("Parent %s:%s added child %s:%s", destinationParent.getTitle(), destinationParent.getId(), destination.getTitle(), destination.getId()));
                if (originalDestinationParent != null) {
                    originalDestinationParent.removeChild(destinationPage);
                }
                ((Page)destinationParent).addChild(destinationPage);
            }

            if (destinationParent != null) {
                sortChildren(sourceParentPage, (Page) destinationParent);
            }
        }
        else if (destinationPage.getParent() != null) {
            // A top-level source detaches a destination that still has a parent; the position is
            // not copied in this case.
            Page parentPage = destinationPage.getParent();
            parentPage.removeChild(destinationPage);
        }
        else if (sourcePosition != null) {
            ((Page) destination).setPosition(sourcePosition);
        }

        // Runs for every Page, so destination children published earlier under another parent are
        // pulled under this one, matched by title.
        linkChildPages(destinationPage, ((Page)source).getSortedChildren());
        sortChildren((Page) source, destinationPage);
    }

    /**
     * Copies ordering only when the source children carry explicit positions. If they do not but
     * the destination's children do, the destination reverts to the default order. Does nothing
     * for null pages or a source without children.
     */
    protected void sortChildren(Page sourcePage, Page destinationPage) {
        if (sourcePage == null || destinationPage == null) {
            return;
        }

        List<Page> sourceChildren = sourcePage.getSortedChildren();
        if (sourceChildren == null || sourceChildren.isEmpty()) {
            return;
        }

        if (isChildrenSorted(sourcePage)) {
            // Lists destination children in source order, matched by title. Source children with
            // no matching destination page are left out, and so are destination children with no
            // matching source child.
            List<Long> destChildIds = getOrderedDestChildrenIds(destinationPage, sourceChildren);
            log.debug(String.format("Parent %s:%s set children with order %s", destinationPage.getTitle(), destinationPage.getId(), destChildIds));
            pageManager.setChildPageOrder(destinationPage, destChildIds);
        } else if (isChildrenSorted(destinationPage)){
            pageManager.revertChildPageOrder(destinationPage);
        }
    }

    private void linkChildPages(Page destinationPage, List<Page> sourceChildren) {
        for (Page sourceChild : sourceChildren) {
            // Pairs children by title within the destination space; a title with no page there is
            // skipped.
            Page destChild = pageManager.getPage(destinationPage.getSpaceKey(), sourceChild.getTitle());
            if (destChild != null && (destChild.getParent() == null || destChild.getParent().getId() != destinationPage.getId())) {
                destChild.setParentPage(destinationPage);
            }
        }
    }

    private List<Long> getOrderedDestChildrenIds(Page destinationPage, List<Page> orderedSourceChildren) {
        List<Long> destChildIds = Lists.newArrayList();
        for (Page sourceChild : orderedSourceChildren) {
            Page destChild = pageManager.getPage(destinationPage.getSpaceKey(), sourceChild.getTitle());
            if (destChild != null) {
                destChildIds.add(destChild.getId());
            }
        }
        return destChildIds;
    }

    /**
     * Only the first child's position is checked; when it is set, the list counts as manually
     * sorted.
     */
    private boolean isChildrenSorted(Page page) {
        List<Page> children = page.getSortedChildren();
        return children != null && !children.isEmpty() && children.get(0).getPosition() != null;
    }


    /**
     * Decides whether a workflow final version calls for publishing. The version counts as newer
     * when there is no manifest or the manifest's source version differs from it. Example:
     * manifest at 3, final state at 3, source at 3: parent, position, labels and restrictions are
     * compared. With the source at 4, that comparison is skipped and the result is false, so
     * nothing is published.
     */
    private boolean finalPublishedVersionHasChanged(PublishManifest manifest, int finalPublishedStateVersion,
                                                    AbstractPage source, AbstractPage destination, Map<PublishingOption, Boolean> spacePublishingOptions) {
        boolean isFinalPublishedVersionNewer = manifest == null || manifest.getSourceVersion() != finalPublishedStateVersion;
        boolean isNonVersionedDataChanged = false;
        if (!isFinalPublishedVersionNewer && destination != null && source.getVersion() == finalPublishedStateVersion) {
            isNonVersionedDataChanged = !haveSameParentAndPosition(source, destination, spacePublishingOptions) ||
                    labelPublisher.mustUpdateLabels(source, destination, spacePublishingOptions.get(PublishingOption.EXACT_LABEL_SYNC))
                    || isDifferentPermissionsSet(source,destination);
        }
        return isFinalPublishedVersionNewer || isNonVersionedDataChanged;
    }

    /**
     * True when the destination sits where the source's place maps to. Checks run in order: the
     * ignore option, then blog posts, then both pages top level at the same position. Next comes a
     * nested source with a top-level destination at the same position, then a nested source whose
     * parent lacks the configured publishing label. Last, a destination parent whose manifest
     * names the source parent, with the same position.
     */
    private boolean haveSameParentAndPosition(AbstractPage source, AbstractPage dest, Map<PublishingOption, Boolean> spacePublishingOptions) {
        if (spacePublishingOptions.get(PublishingOption.IGNORE_PARENT_AND_POSITION)) return true;
        if ((source instanceof BlogPost)) return true;

        Page sourcePage = (Page)source;
        Page destPage = (Page)dest;

        PublishManifest destParentManifest = null;
        // The destination parent's manifest records which source page it came from; its source id
        // is compared with the source parent's id below.
        if (destPage.getParent() != null)
            destParentManifest = manifestManager.getManifest(destPage.getParent());

        boolean isTopLevelAndSamePosition = sourcePage.getParent() == null && destPage.getParent() == null &&
                haveSamePosition(sourcePage, destPage);

        if (isTopLevelAndSamePosition) {
          return true;
        }

        if (sourcePage.getParent() != null && destPage.getParent() == null && haveSamePosition(sourcePage, destPage)) {
            return true;
        }

        String labelName = publishingConfigurationManager.getPublishingLabel();
        // SYNC_LABEL_IGNORE is read only after containsKey, so unlike the other options it may be
        // absent from the map.
        if (spacePublishingOptions.containsKey(PublishingOption.SYNC_LABEL_IGNORE) && !spacePublishingOptions.get(PublishingOption.SYNC_LABEL_IGNORE) && StringUtils.isNotBlank(labelName) &&
                sourcePage.getParent() != null && destPage.getParent() == null && sourcePage.getParent().getLabels().stream().noneMatch(label -> labelName.equals(label.getName()))){
           return true;
        }
        return sourcePage.getParent() != null && destPage.getParent() != null && destParentManifest != null &&
                sourcePage.getParent().getId() == destParentManifest.getSourceId() &&
                haveSamePosition(sourcePage, destPage);
    }

    /**
     * Compares ranks among siblings rather than raw position numbers. Source sibling ids and the
     * mapped ids of the destination siblings are intersected both ways. The sizes must match, the
     * source id must be in both, and the first index holding it must agree. Example: siblings 10,
     * 11, 12 on both sides give identical intersections, and page 11 sits at index 1 in both, so
     * the result is true. Two null positions count as equal without this work.
     */
    private boolean haveSamePosition(Page sourcePage, Page destPage) {
        if (sourcePage.getPosition() == null && destPage.getPosition() == null){
            return true;
        }
        List<Long> sourceSiblingsIds = getSortedSiblingIds(sourcePage);
        List<Long> destSiblingsIds = getSortedDraftSiblingIds(destPage);
        log.debug("soucePage: " + sourcePage + " siblingIds: " + sourceSiblingsIds);
        log.debug("destPage: " + destPage + " draftSiblingIds: " + destSiblingsIds);

        List<Long> sourceDestInter = ListUtils.intersection(sourceSiblingsIds, destSiblingsIds);
        List<Long> destSourceInter = ListUtils.intersection(destSiblingsIds, sourceSiblingsIds);

        if (sourceDestInter.size() != destSourceInter.size() || !sourceDestInter.contains(sourcePage.getId()) || !destSourceInter.contains(sourcePage.getId())){
            return false;
        }
        for (int i = 0; i < sourceDestInter.size(); i++){
            if (sourceDestInter.get(i) == sourcePage.getId()){
               return destSourceInter.get(i) == sourcePage.getId();
            }
        }
        return false;
    }

    /**
     * Siblings are the parent's sorted children or, without a parent, the space's top-level pages
     * sorted by position; the page itself is included.
     */
    private List<Long> getSortedSiblingIds(Page page) {
        Page parent = page.getParent();
        List<Page> siblings = parent != null ? parent.getSortedChildren() : getSortedTopPages(page.getSpace());
        List<Long> siblingIds = new ArrayList<>(siblings.size());
        for (Page sibling : siblings) {
            siblingIds.add(sibling.getId());
        }
        return siblingIds;
    }

    /**
     * Sorts the list returned by the page manager in place with the platform's child-position
     * comparator.
     */
    private List<Page> getSortedTopPages(Space space) {
        List<Page> topPages = pageManager.getTopLevelPages(space);
        topPages.sort(new ChildPositionComparator());
        return topPages;
    }

    /**
     * Maps each destination sibling to the id getDraftPageId returns and drops ids of 0 or below.
     * The resulting list holds ids comparable with sourcePage.getId() in haveSamePosition.
     */
    private List<Long> getSortedDraftSiblingIds(Page publishedPage) {
        Page publishedPageParent = publishedPage.getParent();
        List<Page> siblings = publishedPageParent != null ? publishedPageParent.getSortedChildren() : getSortedTopPages(publishedPage.getSpace());

        List<Long> siblingIds = new ArrayList<>(siblings.size());
        for (Page sibling : siblings) {
            long draftSiblingId = publishingManager.getDraftPageId(sibling);
            if (draftSiblingId > 0) {
                siblingIds.add(draftSiblingId);
            }
        }
        return siblingIds;
    }

}

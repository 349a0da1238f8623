/*
 * Serves the space publishing pages of a Confluence space: it shows and saves the link from a
 * draft (source) space to a public (destination) space with its copy options, previews the pending
 * changes, and starts a background publication. Request parameters arrive through the
 * @ParameterSafe setters, and the managers through the plain setters. view() decides which page to
 * render from the stored link, save() writes the link, and publish() starts PublishSpaceTask. The
 * running task's id is kept as a string content property on the current space's description, which
 * is how later requests find a publication in progress and how the task clears it when it ends.
 */
package com.brineren.confluence.publishing.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.PairType;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.InternalPublishingManager;
import com.brineren.confluence.publishing.PublishingException;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration;
import com.brineren.confluence.publishing.awp.StateServiceAccessor;
import com.brineren.confluence.publishing.event.SpacePublishedActionEvent;
import com.brineren.confluence.publishing.license.AdhocPublishingLicenseManager;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.brineren.confluence.publishing.model.SpaceChangeSet;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields hold both bound request input and the state each action method prepares for the page, so
 * what a method returns and shows depends on which setters ran before it.
 */
public class PublishingAction extends AbstractSpaceAction implements SpaceAware
{
    private static final Logger log = LoggerFactory.getLogger(PublishingAction.class);

    public static final String WIZARD = "WIZARD";
    public static final String VIEWPUBLIC = "VIEWPUBLIC";

    protected static final String LICENSE_ERROR = "LICENSEERROR";

    /**
     * Content property name, on the current space's description, holding the string form of the
     * running publication's LongRunningTaskId; publish() writes it, getPublishSpaceTask() reads
     * it, and it is removed when the task finishes or is no longer known to the task manager.
     */
    private static final String PUBLISH_SPACE_TASK_KEY = "com.brineren.publishing.publishSpace.task";
    protected InternalPublishingManager publishingManager;
    protected InternalPublishingConfigurationManager publishingConfigurationManager;
    protected AdhocPublishingLicenseManager licenseManager;
    protected LongRunningTaskManager longRunningTaskManager;
    protected StateServiceAccessor stateServiceAccessor;
    private ContentPropertyManager contentPropertyManager;
    private TransactionalHostContextAccessor transactionalHostContextAccessor;

    /**
     * Key of the linked public space. It can be bound from the request, but retrievePublicSpace()
     * overwrites it with the configured value (possibly null), so after view() it reflects the
     * stored link; in save() it is the submitted choice and a blank value means unlink.
     */
    protected String publicSpaceKey;
    /**
     * Option flags: view() loads them from the configuration to fill the form, and save() copies
     * the submitted values into a PublishingSpaceConfiguration.
     */
    protected boolean copyProperties;
    protected boolean copyLabels;
    protected boolean copyPages;
    protected boolean copyBlogPosts;
    protected boolean deleteInDestination;
    protected boolean replaceLocalReferences;
    protected boolean copyVersionComments;
    protected boolean ignoreManifest;
    protected boolean ignoreTopLevelPages;
    protected boolean overrideContent;
    protected boolean copyScaffoldData;

    protected boolean ignoreSyncLabel;
    protected boolean syncLabelCascadeMode;
    protected boolean ignoreSyncLabelOnBlogPosts;
    protected boolean deleteSyncLabelOnSource;
    protected boolean exclusiveSyncLabel;
    protected boolean exactLabelSync;
    /**
     * Read from the configuration in view() for display.
     */
    protected int maxBatchSize;
    protected boolean singlePagePublishing;
    /**
     * Kept on the public space, not the source: viewPublic() reads it to open edit mode, save()
     * writes it to the public space, and a copy-for-publishing run sets it to false on the source.
     */
    protected boolean publicToDraftSyncRequired;
    protected boolean publishAWPFinalVersion;
    protected boolean draftWatermark;
    protected boolean displayLozenge;
    protected boolean usePublishDate;
    protected boolean copyRestrictions;

    /**
     * Set by createChangeSet() from the preview's page additions plus updates.
     */
    protected boolean largeSpaceCopyOrPublication;

    /**
     * Choices for the wizard as key/name pairs; see getPublicSpaceList() and getDraftSpaceList().
     */
    protected List<PairType> publicSpaces;
    protected List<PairType> draftSpaces;

    protected Space publicSpace;
    protected Space draftSpace;
    private Date lastSync;

    /**
     * True when a publication task is recorded for the space and still known to the task manager,
     * as seen by view() or publish().
     */
    private boolean isPublishing;
    /**
     * String form of the task id, set by publish() when it starts a task or by
     * getPublishSpaceTask() when it finds one.
     */
    private String publishSpaceTaskId;
    private int publishPercentage;
    private SpaceChangeSet spaceChangeSet;

    /**
     * editMode opens the form for changes; publicMode marks that the current space is the public
     * side of a link.
     */
    private boolean editMode = false;
    private boolean publicMode = false;
    /**
     * True only after retrievePublicSpace() found a public space the user administers that is not
     * being published to; viewPublic() forces it false.
     */
    protected boolean canPublish;

    protected String errorMessage;

    /**
     * Id returned by the task manager in publish(), or bound from the request.
     */
    protected LongRunningTaskId taskId;

    /**
     * Written by the background task on this action instance: totalNumberOfChanges is the change
     * set's entity count and totalBatches the number of batches it is split into.
     */
    protected int totalBatches;
    protected int totalNumberOfChanges;
    /**
     * Serializes the per-batch progress status map to JSON.
     */
    protected final ObjectMapper jsonObjectMapper = new ObjectMapper();

    protected EventPublisher eventPublisher;


    /**
     * Prepares the link wizard: fills both space lists and opens edit mode, without reading the
     * stored configuration.
     */
    public String viewWizard()
    {
        createPublicSpacesList();
        createDraftSpacesList();
        editMode = true;

        return WIZARD;
    }

    /**
     * Renders the current space as the public side of a link. Publishing is not offered here, as
     * canPublish is forced false; edit mode opens only when the public-to-draft sync option is set
     * on this space.
     */
    public String viewPublic()
    {
        publicToDraftSyncRequired = publishingConfigurationManager.isOption(getSpace(),
                PublishingOption.PUBLIC_TO_DRAFT_SYNC_REQUIRED);

        if (publicToDraftSyncRequired)
        {
            editMode = true;
        }

        publicMode = true;
        canPublish = false;

        return VIEWPUBLIC;
    }


    /**
     * Shows the space publishing UI if the add-on is licensed.
     */
    public String viewPublishSpaceUi()
    {
        if (!isLicensed()) { return LICENSE_ERROR; }

        return SUCCESS;
    }


    /**
     * Chooses the page for the current space. After the license and permission checks,
     * retrievePublicSpace() loads any stored link; a broken link (key of a missing space) sends
     * the user to the wizard with the error. The option fields are then filled from the
     * configuration and the task property is checked for a running publication. A non-blank
     * publicSpaceKey then means this space is a linked source, giving SUCCESS; otherwise, if
     * another space publishes into this one, that source's link is loaded and the public view
     * shown; with neither, the wizard.
     */
    public String view()
    {
        try
        {
            if (!isLicensed())
            {
                return LICENSE_ERROR;
            }

            // No destination is passed, since the public space is only loaded below.
            checkPermissions(null , false);

            try
            {
                retrievePublicSpace(getSpace());
            }
            catch (PublishingUserException e)
            {
                this.errorMessage = e.getMessage();
                return viewWizard();
            }

            this.copyProperties = publishingConfigurationManager.isOption(getSpace(), PublishingOption.COPYPROPERTIES);
            this.replaceLocalReferences = publishingConfigurationManager.isOption(getSpace(), PublishingOption.REPLACELOCALREFERENCES);
            this.copyVersionComments = publishingConfigurationManager.isOption(getSpace(), PublishingOption.COPYVERSIONCOMMENTS);
            this.copyScaffoldData = publishingConfigurationManager.isOption(getSpace(), PublishingOption.COPYSCAFFOLDDATA);
            this.copyLabels = publishingConfigurationManager.isOption(getSpace(), PublishingOption.COPYLABELS);
            this.copyPages = publishingConfigurationManager.isOption(getSpace(), PublishingOption.PUBLISHPAGES);
            this.copyBlogPosts = publishingConfigurationManager.isOption(getSpace(), PublishingOption.PUBLISHBLOGPOSTS);
            this.deleteInDestination = publishingConfigurationManager.isOption(getSpace(), PublishingOption.DELETEINDESTINATION);
            this.ignoreManifest = publishingConfigurationManager.isOption(getSpace(), PublishingOption.IGNORE_MANIFEST);
            this.ignoreTopLevelPages = publishingConfigurationManager.isOption(getSpace(), PublishingOption.IGNORE_TOPLEVELPAGES);
            this.overrideContent = publishingConfigurationManager.isOption(getSpace(), PublishingOption.OVERRIDE_CONTENT);

            this.ignoreSyncLabel = publishingConfigurationManager.isOption(getSpace(), PublishingOption.SYNC_LABEL_IGNORE);
            this.syncLabelCascadeMode = publishingConfigurationManager.isOption(getSpace(), PublishingOption.SYNC_LABEL_CASCADE_MODE_ENABLED);
            this.ignoreSyncLabelOnBlogPosts = publishingConfigurationManager.isOption(getSpace(), PublishingOption.SYNC_LABEL_IGNORE_ON_BLOGPOSTS);
            this.deleteSyncLabelOnSource = publishingConfigurationManager.isOption(getSpace(), PublishingOption.DELETE_SYNC_LABL_ON_SOURCE);
            this.exclusiveSyncLabel = publishingConfigurationManager.isOption(getSpace(), PublishingOption.EXCLUSIVE_SYNC_LABEL);
            this.exactLabelSync = publishingConfigurationManager.isOption(getSpace(), PublishingOption.EXACT_LABEL_SYNC);
            this.maxBatchSize = publishingConfigurationManager.getMaxBatchSize(getSpace());
            this.singlePagePublishing = publishingConfigurationManager.isSinglePagePublishing(getSpace());
            this.publishAWPFinalVersion = publishingConfigurationManager.isOption(getSpace(), PublishingOption.PUBLISH_AWP_FINAL_STATE);
            this.draftWatermark = publishingConfigurationManager.isDraftWatermark(getSpace());
            this.displayLozenge = publishingConfigurationManager.isDisplayPublishingLozenge(getSpace());
            this.usePublishDate = publishingConfigurationManager.isOption(getSpace(), PublishingOption.USE_PUBLISHING_DATE);
            this.copyRestrictions = publishingConfigurationManager.isOption(getSpace(), PublishingOption.COPY_RESTRICTIONS);

            // The task lookup is keyed on this space, so isPublishing reports a publication
            // started from it; getPublishSpaceTask() also drops a stale property on the way.
            Space space = getSpace();
            if (space != null)
            {
                LongRunningTask task = getPublishSpaceTask(space);
                if (task != null)
                {
                    isPublishing = true;
                    publishPercentage = task.getPercentageComplete();
                }
                else
                {
                    isPublishing = false;
                }
            }

            // Set by retrievePublicSpace() from the stored configuration, not from the request, so
            // a value here means the current space already has a public space.
            if (StringUtils.isNotBlank(publicSpaceKey))
            {
                return SUCCESS;
            }

            // The current space has no public space of its own; getSourceSpace() finds a space
            // that publishes into it, and that source's link is loaded for the public view.
            draftSpace = publishingConfigurationManager.getSourceSpace(getSpace());
            if (draftSpace != null)
            {
                retrievePublicSpace(draftSpace);
                return viewPublic();
            }
            return viewWizard();
        }
        catch (PublishingUserException e)
        {
            errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return SUCCESS;

    }

    /**
     * Loads the public space configured for the given space into publicSpaceKey, publicSpace,
     * lastSync and canPublish. A null key leaves publicSpace, lastSync and canPublish as they
     * were. A key for a missing space clears publicSpaceKey before throwing, so callers that catch
     * the error see no link.
     */
    private void retrievePublicSpace(Space space) throws PublishingUserException
    {
        this.publicSpaceKey = this.publishingConfigurationManager.getPublicSpaceKey(space);

        if (publicSpaceKey != null)
        {

            publicSpace = spaceManager.getSpace(publicSpaceKey);

            if (publicSpace == null)
            {
                final String key = this.publicSpaceKey;
                this.publicSpaceKey = null;
                throw new PublishingUserException("publishing.space.invalid", key);
            }

            this.lastSync = this.publishingManager.getLastSyncDate(publicSpace);

            // Publishing is offered only if the current user administers the public space and no
            // publication into it is already running.
            this.canPublish = permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, publicSpace) && !(publishingManager.isPublishing(publicSpace.getKey()));
        }
    }

    @ReadOnlyAccessBlocked
    public String edit()
    {
        editMode = true;
        this.createPublicSpacesList();
        Space pubSpace = this.publishingConfigurationManager.getPublicSpace(getSpace());
        this.publicSpaces.add(0, new PairType("", this.getText("publishing.space.unlink.public", new String[]{ pubSpace.getName() })));

        return view();
    }

    @ReadOnlyAccessBlocked
    public String save()
    {
        try
        {
            if (!isLicensed())
            {
                return LICENSE_ERROR;
            }

            checkPermissions(null, false);

            boolean savePublishingConfig = StringUtils.isNotBlank(publicSpaceKey);

            if (savePublishingConfig)
            {
                // Configuration field names do not all match the form names: for example
                // syncLabelCascadeMode goes to includeChildPagesOpt and exclusiveSyncLabel to
                // onlySyncPagesWithNoSyncLabelOpt.
                PublishingSpaceConfiguration config = new PublishingSpaceConfiguration();
                config.copyPropertiesOpt = copyProperties;
                config.copyLabelsOpt = copyLabels;
                config.copyPagesOpt = copyPages;
                config.copyBlogPostsOpt = copyBlogPosts;
                config.copyScaffoldDataOpt = copyScaffoldData;
                config.copyVersionUpdateCommentsOpt = copyVersionComments;
                config.deleteTargetPagesOpt = deleteInDestination;
                config.ignoreManifestOpt = ignoreManifest;
                config.ignoreTopLevelOpt = ignoreTopLevelPages;
                config.overrideContentOpt = overrideContent;
                config.ignoreSyncLabelOpt = ignoreSyncLabel;
                config.includeChildPagesOpt = syncLabelCascadeMode;
                config.copyBlogIgnoreSyncLabelOpt = ignoreSyncLabelOnBlogPosts;
                config.removeSourceSyncLabelOpt = deleteSyncLabelOnSource;
                config.onlySyncPagesWithNoSyncLabelOpt = exclusiveSyncLabel;
                config.replaceLabelsExactlyOpt = exactLabelSync;
                config.singlePagePublishingOpt = singlePagePublishing;
                config.copyWorkflowsFinalStateVersionOpt = publishAWPFinalVersion;
                config.draftWatermarkOpt = draftWatermark;
                config.displayStatusLozengeOpt = displayLozenge;
                config.replaceModDateWithPubDateOption = usePublishDate;
                config.copyPageRestrictionsOpt = copyRestrictions;

                publishingConfigurationManager.linkSpacesToPublish(getSpaceKey(), publicSpaceKey, config);

                // These two options are not part of the configuration object: local reference
                // replacement is stored on the source, and the public-to-draft sync flag on the
                // public space itself, looked up by the submitted key.
                publishingConfigurationManager.setOption(getSpace(), PublishingOption.REPLACELOCALREFERENCES, replaceLocalReferences);
                publishingConfigurationManager.setOption(spaceManager.getSpace(publicSpaceKey), PublishingOption.PUBLIC_TO_DRAFT_SYNC_REQUIRED, publicToDraftSyncRequired);
            }
            else
            {
                publishingConfigurationManager.setPublicSpace(getSpace(), null);
            }
        }
        catch (PublishingUserException e)
        {
            // User errors become action errors and SUCCESS is returned. Other failures are
            // logged and rethrown.
            addActionError(e.getMessage());
        }
        catch (Exception e)
        {
            log.error("", e);
            throw new RuntimeException(e);
        }

        return SUCCESS;
    }

    /**
     * Builds a preview of what a publication would change; this method itself only sets fields. It
     * reloads the link, checks rights against the public space and refuses when canPublish is
     * false. The change set gets a fresh ProgressMeter that nothing here reads and an empty
     * manifest set. User errors go to errorMessage; other failures are only logged, leaving
     * spaceChangeSet null; SUCCESS is returned either way.
     */
    public String createChangeSet()
    {
        try
        {
            //Get last instance of pub space
            retrievePublicSpace(getSpace());
            checkPermissions(publicSpace, false);

            if (!canPublish)
            {
                throw new PublishingUserException("publishing.space-publishing.not-allowed");
            }

            spaceChangeSet = publishingManager.createSpaceChangeSet(getSpace(),
                    publicSpace, new ProgressMeter(),
            publishingConfigurationManager.getSpacePublishingOptions(getSpace()), Collections.<Long>emptySet());

            // Only page additions and updates count towards the size check; for example 40
            // additions and 12 updates give 52, which isLargeAmountOfPageUpdates() then judges.
            int pageChanges =   spaceChangeSet.getPageAdditions().size()
                        + spaceChangeSet.getPageUpdates().size();
            largeSpaceCopyOrPublication =
                    publishingConfigurationManager.isLargeAmountOfPageUpdates(pageChanges);


        }
        catch (PublishingUserException e)
        {
            errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        return SUCCESS;
    }


    @ReadOnlyAccessBlocked
    public String publish()
    {
        try
        {
            if (!isLicensed())
            {
                return LICENSE_ERROR; //Avoid saving something without license
            }

            LongRunningTask publishSpaceTask = getPublishSpaceTask(getSpace());
            if (publishSpaceTask != null)
            {
                isPublishing = true;
                return ERROR;
            }

            isPublishing = false;
            retrievePublicSpace(getSpace());

            checkPermissions(publicSpace, false);
            if (!canPublish || getSpace().getKey().equals(publicSpace.getKey()))
            {
                throw new PublishingUserException("publishing.space-publishing.not-allowed");
            }

            // The task captures the source and destination spaces, the options as configured now
            // and the current user, since it may outlive this request.
            LongRunningTask task = new PublishSpaceTask(getSpace(), publicSpace, "publishing.space-publishing.publishing",
            this.publishingConfigurationManager.getSpacePublishingOptions(getSpace()), AuthenticatedUserThreadLocal.get());


            // The id is stored on the space description so later calls to view() and publish()
            // find the running task; without it a second publication could be started.
            taskId = longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);

            if (taskId != null)
            {
                contentPropertyManager.setStringProperty(
                        getSpace().getDescription(),
                        PUBLISH_SPACE_TASK_KEY,
                        taskId.toString());
                publishSpaceTaskId = taskId.toString();

                isPublishing = true;
            }
            // The event is published whenever starting the task did not throw, even if no task id
            // came back.
            eventPublisher.publish(new SpacePublishedActionEvent());
        }
        catch (PublishingUserException e)
        {
            errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            log.error("", e);
        }

        return SUCCESS;
    }

    /**
     * Returns only SETSPACEPERMISSIONS, the same permission getAllSpaces() filters candidate
     * spaces by.
     */
    protected List<String> getPermissionTypes()
    {
        return Collections.singletonList("SETSPACEPERMISSIONS");
    }

    /**
     * Delegates the rights check to the publishing manager with the current space as source;
     * callers pass null when the public space is not known yet, and every caller here passes false
     * for copySpace.
     */
    protected void checkPermissions(Space destinationSpace, boolean copySpace) throws PublishingException
    {
        publishingManager.checkSpacePublishingOrCopyPermissions(getSpace(), destinationSpace, copySpace);
    }

    /**
     * Lists every global space the current user holds SETSPACEPERMISSIONS on, reading the
     * builder's full available range in one call. Returns null only if the space manager returns
     * no builder, which both list builders below allow for.
     */
    protected List<Space> getAllSpaces()
    {
        SpacesQuery.Builder queryBuilder = SpacesQuery.newQuery().withSpaceType(SpaceType.GLOBAL);
        queryBuilder.forUser(AuthenticatedUserThreadLocal.get());
        queryBuilder.withPermission("SETSPACEPERMISSIONS");

        ListBuilder<Space> allSpacesBuilder = spaceManager.getSpaces(queryBuilder.build());

        if (allSpacesBuilder != null)
        {
            return allSpacesBuilder.getRange(0, allSpacesBuilder.getAvailableSize());
        }

        return null;
    }

    /**
     * Candidate public spaces for the current space: any listed space other than the current one
     * that either has no source yet or already takes this space as its source. For example with
     * current space A, B (no source), C (source A) and D (source X), the result is B and C. The
     * result is empty, not null, when there are no spaces.
     */
    protected List<PairType> getPublicSpaceList()
    {
        if (log.isDebugEnabled())
        {
            log.debug("creating public space list for user: " + AuthenticatedUserThreadLocal.getUsername());
        }

        List<PairType> publicSpaces = new ArrayList<PairType>();
        List<Space> allSpaces = getAllSpaces();

        if (allSpaces != null)
        {
            for (Space destinationCandidate : allSpaces)
            {
                if (destinationCandidate.getKey().equals(getSpace().getKey()))
                {
                    continue;
                }

                String sourceSpaceKey = publishingConfigurationManager.getSourceSpaceKey(destinationCandidate);

                if (sourceSpaceKey == null || sourceSpaceKey.equals(getSpaceKey()))
                {
                    publicSpaces.add(new PairType(destinationCandidate.getKey(), destinationCandidate.getName()));
                }
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("public space list: " + publicSpaces);
        }

        return publicSpaces;
    }

    /**
     * Candidate draft spaces: listed spaces other than the current one that the publishing manager
     * calls publishable and that have no public space configured yet. The result is empty, not
     * null, when there are no spaces.
     */
    protected List<PairType> getDraftSpaceList()
    {
        if (log.isDebugEnabled())
        {
            log.debug("creating draft space list for user: " + AuthenticatedUserThreadLocal.getUsername());
        }

        List<PairType> draftSpaces = new ArrayList<PairType>();
        List<Space> allSpaces = getAllSpaces();

        if (allSpaces != null)
        {
            for (Space sourceCandidate : allSpaces)
            {
                if (!publishingManager.isSpacePublishable(sourceCandidate))
                {
                    continue;
                }

                if (sourceCandidate.getKey().equals(getSpace().getKey()))
                {
                    continue;
                }

                String destinationSpaceKey = publishingConfigurationManager.getPublicSpaceKey(sourceCandidate);

                if (destinationSpaceKey == null)
                {
                    draftSpaces.add(new PairType(sourceCandidate.getKey(), sourceCandidate.getName()));
                }
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("draft space list: " + draftSpaces);
        }
        return draftSpaces;
    }

    /**
     * Both list fields are replaced on each call, so entries added earlier, such as edit()'s
     * unlink entry, are dropped.
     */
    private void createPublicSpacesList()
    {
        publicSpaces = this.getPublicSpaceList();
    }

    private void createDraftSpacesList()
    {
        draftSpaces = this.getDraftSpaceList();
    }

    /**
     * Preview built by createChangeSet(); null until then or after a failure there.
     */
    public SpaceChangeSet getSpaceChangeSet()
    {
        return spaceChangeSet;
    }

    /**
     * Background publication of one source space into one destination. As an inner class it uses
     * this action's managers, getText() and its totalBatches and totalNumberOfChanges fields.
     * spaceCopyManifest is one set per task, passed to the change set step and to every batch, so
     * all of them work on the same set.
     */
    public class PublishSpaceTask extends ConfluenceAbstractLongRunningTask
    {
        private final Space source;
        private final Space destination;
        private final String taskNameKey;
        private final Map<PublishingOption, Boolean> options;
        private final ConfluenceUser runningUser;
        private final Set<Long> spaceCopyManifest = Sets.newHashSet();

        public PublishSpaceTask(Space source, Space destination, String taskNameKey, Map<PublishingOption, Boolean> options, ConfluenceUser runningUser)
        {
            this.source = source;
            this.destination = destination;
            this.taskNameKey = taskNameKey;
            this.runningUser = runningUser;
            this.options = options;
        }

        @Override
        public String getName()
        {
            // Resolved when asked, through the action's text lookup, from the key given at
            // construction.
            return PublishingAction.this.getText(taskNameKey);
        }

        @Override
        protected void runInternal()
        {
            // The task may run on a thread other than the request's, so the starting user is set
            // on this thread for the managers that read AuthenticatedUserThreadLocal.
            AuthenticatedUserThreadLocal.set(this.runningUser);

            try
            {
                Thread.sleep(500);

                // The change set is built in its own read-only transaction. A failure inside marks
                // the progress as failed and returns null, which ends the run at the check below;
                // the finally block still clears the task property.
                SpaceChangeSet spaceChangeSet = transactionalHostContextAccessor.doInTransaction(
                        TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_ONLY, () ->
                        {
                            log.info("AHP - Creating changeset...");
                            try
                            {
                                return publishingManager.createSpaceChangeSet(this.source, this.destination, this.progress, this.options, this.spaceCopyManifest);
                            }
                            catch (Exception e)
                            {
                                progress.setStatus(String.format("{\"status\":\"%s\"}", PublishingAction.this.getText("publishing.space-publishing.progress.error")));
                                progress.setCompletedSuccessfully(false);
                                log.error("There has been an error publishing the space " + this.source.getKey(), e);
                                return null;
                            }
                        });

                if(spaceChangeSet == null) {
                    return;
                }

                // Nothing to publish and an empty list of AWP non-publishable changes: the spaces
                // are reported as synchronized, without updating the last sync date. If that part
                // or its change list is null, this branch is skipped and a zero count is handled
                // by the totalBatches check instead.
                if(spaceChangeSet.getNumberOfEntities() == 0 &&
                        spaceChangeSet.getAwpNonPublishable() != null &&
                        spaceChangeSet.getAwpNonPublishable().getChanges() != null &&
                        spaceChangeSet.getAwpNonPublishable().getChanges().isEmpty()) {
                    progress.setStatus("{\"statusKey\" : \"publishing.space-publishing.progress.synchronized\"}");
                    progress.setCompletedSuccessfully(true);
                    return;
                }

                // Ceiling division: 25 entities with at most 10 per batch give 25 / 10 = 2 plus 1
                // for the remainder 5, so 3 batches; 20 entities give exactly 2.
                totalNumberOfChanges = spaceChangeSet.getNumberOfEntities();
                totalBatches = spaceChangeSet.getNumberOfEntities() / spaceChangeSet.getMaxEntitiesInBatch();
                totalBatches = totalBatches +  ((spaceChangeSet.getNumberOfEntities() % spaceChangeSet.getMaxEntitiesInBatch() > 0) ? 1 : 0);

                // Zero batches means zero entities reached here, for instance when the
                // non-publishable part was null. The run ends as done without setting the last
                // sync date.
                if (totalBatches == 0)
                {
                    progress.setStatus("{\"statusKey\" : \"publishing.space-publishing.progress.done\"}");
                    progress.setCompletedSuccessfully(true);
                    progress.setPercentage(100);

                    contentPropertyManager.removeProperty(
                            PublishingAction.this.getSpace().getDescription(),
                            PUBLISH_SPACE_TASK_KEY);

                    return;
                }

                log.info("AHP - Space changeset created, starting to publish");

                // Each batch runs publishSpace() in its own read-write transaction, so batches
                // committed before a failure stay committed. A true result is logged as completion
                // and leaves the loop; false records the batch progress and goes on to the next
                // batch.
                for(int batch = 1 ; batch <= totalBatches; batch++)
                {
                    log.info(String.format("Publishing/Copying %s to %s. Running batch %s out of %s.",
                            spaceChangeSet.getSourceSpaceKey(),
                            spaceChangeSet.getDestinationSpaceKey(),
                            batch,
                            totalBatches));

                    boolean completed = transactionalHostContextAccessor.doInTransaction(
                        TransactionalHostContextAccessor.Propagation.REQUIRES_NEW, TransactionalHostContextAccessor.Permission.READ_WRITE, () ->
                        {
                            try
                            {
                                return publishingManager.publishSpace(this.destination, spaceChangeSet, this.progress, this.spaceCopyManifest);
                            }
                            catch (Exception e)
                            {
                                log.error("Error publishing the space batch " + this.source.getKey(), e);
                                // A failing batch is logged and rethrown, so the publication
                                // aborts and is reported as failed.
                                throw new RuntimeException(e);
                            }
                        });

                    // Progress follows the batch count rather than the number of entities.
                    progress.setPercentage(batch, totalBatches);

                    if (!completed)
                    {
                        // The status is a JSON object with the message key and both batch
                        // counters, for example currentBatch 2 of totalBatches 3.
                        Map<String, Object> map = ImmutableMap.of(
                                "statusKey", "publishing.space-publishing.progress.batch-complete",
                                "totalBatches", totalBatches,
                                "currentBatch",batch
                        );

                        progress.setStatus(jsonObjectMapper.writeValueAsString(map));
                        log.info("AHP space publish batch " + batch + "/" + totalBatches + " complete");
                        continue;
                    }

                    log.info("AHP space publish completed");

                    // For a run that copies a space in order to publish it, the configuration
                    // manager records the pair through setPublicSpace(destination, source), the
                    // destination gets the action's singlePagePublishing field, and the source's
                    // public-to-draft sync flag is cleared.
                    if(spaceChangeSet.isOption(PublishingOption.COPY_FOR_PUBLISHING)) {
                        log.info(String.format("AHP - copied space for publishing, setting publishing configuration for %s (source) and %s (destination)",
                                this.source.getKey() , this.destination.getKey()));
                        publishingConfigurationManager.setPublicSpace(destination, source);
                        publishingConfigurationManager.setSinglePagePublishing(destination, isSinglePagePublishing());
                        publishingConfigurationManager.setOption(source, PublishingOption.PUBLIC_TO_DRAFT_SYNC_REQUIRED, false);
                    }

                    break;
                }
                // Reached after a completing batch breaks the loop, and also when every batch
                // returned false; both report done and stamp the source's last sync date with the
                // current time.
                progress.setStatus("{\"statusKey\" : \"publishing.space-publishing.progress.done\"}");
                progress.setCompletedSuccessfully(true);
                publishingManager.setLastSyncDate(this.source, new Date());
            }
            catch (PublishingUserException e)
            {
                progress.setStatus(String.format("{\"status\":\"%s\"}", e.getMessage()));
                progress.setCompletedSuccessfully(false);
                log.error("There has been an error publishing the space " + this.source.getKey(), e);
            }
            catch (Exception e)
            {
                progress.setStatus(String.format("{\"status\":\"%s\"}", PublishingAction.this.getText("publishing.space-publishing.progress.error")));
                progress.setCompletedSuccessfully(false);
                log.error("There has been an error publishing the space " + this.source.getKey(), e);
            }
            finally
            {
                // Runs on every exit, including the early returns: progress ends at 100 and the
                // task property on the action's space is removed, so view() and publish() stop
                // treating a publication as running.
                progress.setPercentage(100);

                contentPropertyManager.removeProperty(
                        PublishingAction.this.getSpace().getDescription(),
                        PUBLISH_SPACE_TASK_KEY);
            }
        }
    }

    /**
     * Finds the publication recorded for a space. A missing property gives null. Otherwise the id
     * is kept in publishSpaceTaskId and looked up for the current user; if the task manager no
     * longer knows it, the stale property is removed and null returned, which lets a new
     * publication start.
     */
    private LongRunningTask getPublishSpaceTask(Space space)
    {
        String publishSpaceTask = contentPropertyManager.getStringProperty(space.getDescription(), PUBLISH_SPACE_TASK_KEY);
        if (publishSpaceTask == null)
        {
            return null;
        }

        publishSpaceTaskId = publishSpaceTask;

        LongRunningTask task = longRunningTaskManager.getLongRunningTask(AuthenticatedUserThreadLocal.get(), LongRunningTaskId.valueOf(publishSpaceTask));

        if (task == null)
        {
            this.contentPropertyManager.removeProperty(
                    space.getDescription(),
                    PUBLISH_SPACE_TASK_KEY);

            return null;
        }

        return task;
    }

    /**
     * Calls toString() on taskId, so a task id must have come from publish() or from the request
     * first.
     */
    public String getTaskId()
    {
        return taskId.toString();
    }

    /**
     * Request-bound, so a page can pass back the id of the task it is tracking.
     */
    @ParameterSafe
    public void setTaskId(LongRunningTaskId taskId)
    {
        this.taskId = taskId;
    }

    public int getMaxBatchSize()
    {
        return maxBatchSize;
    }

    @ParameterSafe
    public void setMaxBatchSize(int maxBatchSize)
    {
        this.maxBatchSize = maxBatchSize;
    }

    public boolean isEditMode() { return editMode; }

    public boolean isPublicMode() {
        return publicMode;
    }

    public boolean isCanPublish()
    {
        return canPublish;
    }

    public String getPublicSpaceKey()
    {
        return publicSpaceKey;
    }

    /**
     * Bound from the form for save(); view() and the other methods that call retrievePublicSpace()
     * replace it with the stored key.
     */
    @ParameterSafe
    public void setPublicSpaceKey(String publicSpaceKey)
    {
        this.publicSpaceKey = publicSpaceKey;
    }

    public boolean isDeleteInDestination()
    {
        return deleteInDestination;
    }

    @ParameterSafe
    public void setDeleteInDestination(boolean deleteInDestination)
    {
        this.deleteInDestination = deleteInDestination;
    }

    public boolean isCopyLabels()
    {
        return copyLabels;
    }

    @ParameterSafe
    public void setCopyLabels(boolean copyLabels)
    {
        this.copyLabels = copyLabels;
    }

    public boolean isCopyPages()
    {
        return copyPages;
    }

    @ParameterSafe
    public void setCopyPages(boolean copyPages)
    {
        this.copyPages = copyPages;
    }

    public boolean isCopyBlogPosts()
    {
        return copyBlogPosts;
    }

    @ParameterSafe
    public void setCopyBlogPosts(boolean copyBlogPosts)
    {
        this.copyBlogPosts = copyBlogPosts;
    }

    public boolean isCopyProperties()
    {
        return copyProperties;
    }

    @ParameterSafe
    public void setCopyProperties(boolean copyProperties)
    {
        this.copyProperties = copyProperties;
    }

    public boolean isIgnoreSyncLabel()
    {
        return ignoreSyncLabel;
    }

    @ParameterSafe
    public void setIgnoreSyncLabel(boolean ignoreSyncLabel)
    {
        this.ignoreSyncLabel = ignoreSyncLabel;
    }

    public boolean isIgnoreSyncLabelOnBlogPosts()
    {
        return ignoreSyncLabelOnBlogPosts;
    }

    public boolean isSyncLabelCascadeMode()
    {
        return syncLabelCascadeMode;
    }

    @ParameterSafe
    public void setSyncLabelCascadeMode(boolean syncLabelCascadeMode)
    {
        this.syncLabelCascadeMode = syncLabelCascadeMode;
    }

    @ParameterSafe
    public void setIgnoreSyncLabelOnBlogPosts(boolean ignoreSyncLabelOnBlogPosts)
    {
        this.ignoreSyncLabelOnBlogPosts = ignoreSyncLabelOnBlogPosts;
    }

    public boolean isDeleteSyncLabelOnSource()
    {
        return deleteSyncLabelOnSource;
    }

    @ParameterSafe
    public void setDeleteSyncLabelOnSource(boolean deleteSyncLabelOnSource)
    {
        this.deleteSyncLabelOnSource = deleteSyncLabelOnSource;
    }

    public boolean isExclusiveSyncLabel()
    {
        return exclusiveSyncLabel;
    }

    @ParameterSafe
    public void setExclusiveSyncLabel(boolean exclusiveSyncLabel)
    {
        this.exclusiveSyncLabel = exclusiveSyncLabel;
    }

    public boolean isExactLabelSync()
    {
        return exactLabelSync;
    }

    @ParameterSafe
    public void setExactLabelSync(boolean exactLabelSync)
    {
        this.exactLabelSync = exactLabelSync;
    }

    public List<PairType> getPublicSpaces()
    {
        return publicSpaces;
    }

    public List<PairType> getDraftSpaces()
    {
        return draftSpaces;
    }

    public Space getPublicSpace() { return publicSpace; }

    public Space getDraftSpace() { return draftSpace; }

    @ParameterSafe
    public void setPublicSpace(Space space)
    {
        publicSpace = space;
    }

    public Date getLastSync() { return lastSync; }

    @ParameterSafe
    public void setLastSync(Date date)
    {
        lastSync = date;
    }

    /**
     * Named getIsPublishing rather than isPublishing, so the bean property read by the page is
     * isPublishing while the setter below binds publishing.
     */
    public boolean getIsPublishing() {
        return isPublishing;
    }

    @ParameterSafe
    public void setPublishing(boolean publishing) {
        isPublishing = publishing;
    }

    public int getPublishPercentage() {
        return publishPercentage;
    }

    public String getPublishSpaceTaskId()
    {
        return publishSpaceTaskId;
    }

    @ParameterSafe
    public void setPublishPercentage(int publishPercentage) {
        this.publishPercentage = publishPercentage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    @ParameterSafe
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public boolean isIgnoreManifest()
    {
        return ignoreManifest;
    }

    @ParameterSafe
    public void setIgnoreManifest(boolean ignoreManifest)
    {
        this.ignoreManifest = ignoreManifest;
    }

    /**
     * Required, since almost every method reads getSpace().
     */
    @Override
    public boolean isSpaceRequired()
    {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired()
    {
        return true;
    }

    public boolean isIgnoreTopLevelPages()
    {
        return ignoreTopLevelPages;
    }

    @ParameterSafe
    public void setIgnoreTopLevelPages(boolean ignoreTopLevelPages)
    {
        this.ignoreTopLevelPages = ignoreTopLevelPages;
    }

    public void setPublishingConfigurationManager(InternalPublishingConfigurationManager publishingConfigurationManager)
    {
        this.publishingConfigurationManager = publishingConfigurationManager;
    }

    public void setPublishingManager(InternalPublishingManager publishingManager)
    {
        this.publishingManager = publishingManager;
    }

    /**
     * Not in the configuration object; save() stores it as a separate option on the source.
     */
    @ParameterSafe
    public void setReplaceLocalReferences(boolean replaceLocalReferences)
    {
        this.replaceLocalReferences = replaceLocalReferences;
    }

    public boolean isReplaceLocalReferences()
    {
        return replaceLocalReferences;
    }

    public boolean isCopyVersionComments()
    {
        return copyVersionComments;
    }

    @ParameterSafe
    public void setCopyVersionComments(boolean copyVersionComments)
    {
        this.copyVersionComments = copyVersionComments;
    }

    public boolean isCopyScaffoldData()
    {
        return copyScaffoldData;
    }

    @ParameterSafe
    public void setCopyScaffoldData(boolean copyScaffoldData)
    {
        this.copyScaffoldData = copyScaffoldData;
    }

    @ParameterSafe
    public void setOverrideContent(boolean overrideContent)
    {
        this.overrideContent = overrideContent;
    }

    public boolean isOverrideContent()
    {
        return overrideContent;
    }

    public void setLongRunningTaskManager(LongRunningTaskManager longRunningTaskManager)
    {
        this.longRunningTaskManager = longRunningTaskManager;
    }

    public AdhocPublishingLicenseManager getLicenseManager()
    {
        return licenseManager;
    }

    public void setLicenseManager(AdhocPublishingLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * Also read by PublishSpaceTask when a copy-for-publishing run configures the new destination.
     */
    public boolean isSinglePagePublishing()
    {
        return singlePagePublishing;
    }

    public boolean isLargeSpaceCopyOrPublication()
    {
        return largeSpaceCopyOrPublication;
    }

    @ParameterSafe
    public void setSinglePagePublishing(boolean singlePagePublishing)
    {
        this.singlePagePublishing = singlePagePublishing;
    }

    /**
     * save() writes this to the public space rather than the current one.
     */
    @ParameterSafe
    public void setPublicToDraftSyncRequired(boolean publicToDraftSyncRequired) {
        this.publicToDraftSyncRequired = publicToDraftSyncRequired;
    }

    public boolean isPublicToDraftSyncRequired() {
        return publicToDraftSyncRequired;
    }

    public boolean isPublishAWPFinalVersion()
    {
        return publishAWPFinalVersion;
    }

    @ParameterSafe
    public void setPublishAWPFinalVersion(boolean publishAWPFinalVersion)
    {
        this.publishAWPFinalVersion = publishAWPFinalVersion;
    }

    public void setStateServiceAccessor(StateServiceAccessor stateServiceAccessor)
    {
        this.stateServiceAccessor = stateServiceAccessor;
    }

    public boolean isDraftWatermark() {
        return draftWatermark;
    }
    
    @ParameterSafe
    public void setDraftWatermark(boolean draftWatermark) {
        this.draftWatermark = draftWatermark;
    }

    public boolean isDisplayLozenge() {
        return displayLozenge;
    }
    
    @ParameterSafe
    public void setDisplayLozenge(boolean displayLozenge) {
        this.displayLozenge = displayLozenge;
    }

    public boolean isUsePublishDate()
    {
        return usePublishDate;
    }

    @ParameterSafe
    public void setUsePublishDate(boolean usePublishDate)
    {
        this.usePublishDate = usePublishDate;
    }

    public boolean isCopyRestrictions() {
        return copyRestrictions;
    }

    @ParameterSafe
    public void setCopyRestrictions(boolean copyRestrictions) {
        this.copyRestrictions = copyRestrictions;
    }

    public void setEventPublisher(EventPublisher eventPublisher)
    {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Holds the task-id property; the background task also uses it to remove that property when it
     * ends.
     */
    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager)
    {
        this.contentPropertyManager = contentPropertyManager;
    }

    public void setTransactionalHostContextAccessor(TransactionalHostContextAccessor transactionalHostContextAccessor)
    {
        this.transactionalHostContextAccessor = transactionalHostContextAccessor;
    }

    /**
     * Licensed only if the manager says so, a license is present and that license is valid;
     * view(), save(), publish() and viewPublishSpaceUi() stop on a false result.
     */
    protected boolean isLicensed()
    {
        return licenseManager.isLicensed() && licenseManager.getLicense().isPresent() &&
                licenseManager.getLicense().get().isValid();
    }
}

/*
 * Drives a space-copy screen. view() checks the license and permissions, loads each copy option's
 * default checked state and builds the list of target spaces. copy() resolves the target from
 * publicSpaceKey, checks rights and starts a background PublishSpaceTask with the option map from
 * makeCopyOptions. Options live in inherited fields that the form binds and makeCopyOptions reads,
 * plus the local copyForPublishing flag. A PublishingUserException ends up as a message in
 * errorMessage; other failures are rethrown by view and logged by copy.
 */
package com.brineren.confluence.publishing.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.core.util.PairType;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.event.CopySpaceActionEvent;
import com.brineren.confluence.publishing.model.PublishingOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopySpaceAction extends PublishingAction {
    private static final Logger log = LoggerFactory.getLogger(CopySpaceAction.class);
    private boolean copyForPublishing;
    /**
     * Fixed at true, so isEditMode reports edit mode on every request to this action.
     */
    private final boolean editMode = true;

    /**
     * Sets each copy option field to the default checked state of its corresponding PublishingOption.
     */
    protected void initOptions() {
        copyProperties = PublishingOption.COPYPROPERTIES.isChecked();
        replaceLocalReferences = PublishingOption.REPLACELOCALREFERENCES.isChecked();
        copyVersionComments = PublishingOption.COPYVERSIONCOMMENTS.isChecked();
        copyScaffoldData = PublishingOption.COPYSCAFFOLDDATA.isChecked();
        copyLabels = PublishingOption.COPYLABELS.isChecked();
        copyPages = PublishingOption.PUBLISHPAGES.isChecked();
        copyBlogPosts = PublishingOption.PUBLISHBLOGPOSTS.isChecked();
        deleteInDestination = PublishingOption.DELETEINDESTINATION.isChecked();
        ignoreTopLevelPages = PublishingOption.IGNORE_TOPLEVELPAGES.isChecked();

        // makeCopyOptions does not read these three sync-label fields; it writes fixed values for
        // the same options instead.
        ignoreSyncLabel = PublishingOption.SYNC_LABEL_IGNORE.isChecked();
        ignoreSyncLabelOnBlogPosts = PublishingOption.SYNC_LABEL_IGNORE_ON_BLOGPOSTS.isChecked();
        deleteSyncLabelOnSource = PublishingOption.DELETE_SYNC_LABL_ON_SOURCE.isChecked();

        exactLabelSync = PublishingOption.EXACT_LABEL_SYNC.isChecked();
        copyForPublishing = PublishingOption.COPY_FOR_PUBLISHING.isChecked();
        publishAWPFinalVersion = PublishingOption.PUBLISH_AWP_FINAL_STATE.isChecked();
        usePublishDate = PublishingOption.USE_PUBLISHING_DATE.isChecked();
        copyRestrictions = PublishingOption.COPY_RESTRICTIONS.isChecked();
    }

    @Override
    public String view() {
        // A PublishingUserException leaves errorMessage set and still returns SUCCESS, so the page
        // renders with the message; any other exception is wrapped and rethrown.
        try {
            if (!isLicensed()) {
                return "LICENSEERROR";
            }

            checkPermissions(null, true);
            initOptions();
            publicSpaces = getPublicSpaceList();

            // Blog posts and pages are summed and cast to int before the large-update test, e.g.
            // 1200 posts plus 3000 pages gives 4200.
            int totalPageAndBlogsInSpace = (int) (spaceManager.getNumberOfBlogPosts(space) + spaceManager.findPageTotal(space));
            largeSpaceCopyOrPublication = publishingConfigurationManager.isLargeAmountOfPageUpdates(totalPageAndBlogsInSpace);
        } catch (PublishingUserException e) {
            errorMessage = e.getMessage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return SUCCESS;
    }

    @ReadOnlyAccessBlocked
    public String copy() {
        try {
            if (!isLicensed()) {
                return "LICENSEERROR";
            }


            // The target list is filled before any check, so it is already set when a later step
            // fails and ERROR is returned.
            publicSpaces = getPublicSpaceList();

            // Sets publicSpace and canPublish, or throws PublishingUserException when no key was
            // given or no space matches it.
            retrieveTargetSpace();

            if (log.isDebugEnabled()) {
                log.debug("checking permissions for copy space");
            }
            publishingManager.checkSpacePublishingOrCopyPermissions(getSpace(), publicSpace, true);

            // Copying is refused when canPublish is false (no ADMINISTER on the target, or the
            // target is being published) or when source and target have the same key.
            if ((!canPublish) || (getSpace().getKey().equals(publicSpace.getKey()))) {
                throw new PublishingUserException("publishing.space-publishing.not-allowed");
            }

            // The option map is built at this point as a new HashMap, so later changes to this
            // action's fields do not reach the running task.
            LongRunningTask task = new PublishingAction.PublishSpaceTask(
                    getSpace(),
                    publicSpace,
                    "publishing.space-copy.copying.name",
                    makeCopyOptions(),
                    AuthenticatedUserThreadLocal.get());

            // The task runs under the current user, and its id is kept in taskId.
            taskId = longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task);

            // The event is published only after the task has started; any earlier failure returns
            // ERROR with no event.
            this.eventPublisher.publish(new CopySpaceActionEvent());

            return SUCCESS;
        } catch (PublishingUserException e) {
            errorMessage = e.getMessage();
            return ERROR;
        } catch (Exception e) {
            log.error("", e);
            return ERROR;
        }
    }

    /**
     * Resolves publicSpaceKey into publicSpace. For an unknown key, the field is cleared before
     * throwing, and the exception carries the original key from the local copy.
     */
    private void retrieveTargetSpace() throws PublishingUserException {
        if (publicSpaceKey != null) {

            publicSpace = spaceManager.getSpace(publicSpaceKey);
            if (publicSpace == null) {
                String key = publicSpaceKey;
                publicSpaceKey = null;
                throw new PublishingUserException("publishing.space.invalid", key);
            }
            // canPublish needs ADMINISTER permission on the target space and no publication
            // currently running for its key.
            canPublish = permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, publicSpace)
                    && !publishingManager.isPublishing(publicSpace.getKey());

        } else {
            throw new PublishingUserException("publishing.space.invalid", key);
        }
    }

    /**
     * Builds the option map for the copy task. User-controlled options come from the bound fields;
     * COPY_SPACE, both sync-label-ignore options, IGNORE_MANIFEST, OVERRIDE_CONTENT and
     * DELETE_SYNC_LABL_ON_SOURCE are fixed whatever the form sent.
     */
    public Map<PublishingOption, Boolean> makeCopyOptions() {
        Map<PublishingOption, Boolean> spacePublishingOptions = new HashMap<PublishingOption, Boolean>();
        spacePublishingOptions.put(PublishingOption.COPY_FOR_PUBLISHING, copyForPublishing);
        spacePublishingOptions.put(PublishingOption.COPYPROPERTIES, copyProperties);
        spacePublishingOptions.put(PublishingOption.COPYLABELS, copyLabels);
        spacePublishingOptions.put(PublishingOption.PUBLISHPAGES, copyPages);
        spacePublishingOptions.put(PublishingOption.PUBLISHBLOGPOSTS, copyBlogPosts);
        spacePublishingOptions.put(PublishingOption.DELETEINDESTINATION, deleteInDestination);
        spacePublishingOptions.put(PublishingOption.REPLACELOCALREFERENCES, replaceLocalReferences);
        spacePublishingOptions.put(PublishingOption.COPYSCAFFOLDDATA, copyScaffoldData);
        spacePublishingOptions.put(PublishingOption.COPYVERSIONCOMMENTS, copyVersionComments);
        spacePublishingOptions.put(PublishingOption.IGNORE_TOPLEVELPAGES, ignoreTopLevelPages);
        spacePublishingOptions.put(PublishingOption.EXACT_LABEL_SYNC, exactLabelSync);
        spacePublishingOptions.put(PublishingOption.PUBLISH_AWP_FINAL_STATE, publishAWPFinalVersion);
        spacePublishingOptions.put(PublishingOption.USE_PUBLISHING_DATE, usePublishDate);
        spacePublishingOptions.put(PublishingOption.COPY_RESTRICTIONS, copyRestrictions);

        // these options have fixed values when doing a copy
        spacePublishingOptions.put(PublishingOption.COPY_SPACE, true);
        spacePublishingOptions.put(PublishingOption.SYNC_LABEL_IGNORE, true);
        spacePublishingOptions.put(PublishingOption.SYNC_LABEL_IGNORE_ON_BLOGPOSTS, true);
        spacePublishingOptions.put(PublishingOption.IGNORE_MANIFEST, true);
        spacePublishingOptions.put(PublishingOption.OVERRIDE_CONTENT, false);

        // disable delete sync label on copy
        spacePublishingOptions.put(PublishingOption.DELETE_SYNC_LABL_ON_SOURCE, false);

        return spacePublishingOptions;
    }

    /**
     * Returns every space from getAllSpaces except the current one, as key/name pairs. For
     * example, spaces A, B and C seen from B give pairs for A and C. A null space list gives an
     * empty list.
     */
    @Override
    protected List<PairType> getPublicSpaceList() {
        if (log.isDebugEnabled()) {
            log.debug("creating copy space list for user: " + AuthenticatedUserThreadLocal.getUsername());
        }
        List<PairType> copySpaces = new ArrayList<PairType>();

        List<Space> allSpaces = getAllSpaces();

        // every space except the current one is a copy target
        if (allSpaces != null) {
            for (Space copyCandidate : allSpaces) {
                if (!copyCandidate.getKey().equals(getSpace().getKey())) {
                    copySpaces.add(new PairType(copyCandidate.getKey(), copyCandidate.getName()));
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("copy space list: " + copySpaces);
        }
        return copySpaces;
    }

    public boolean isCopyForPublishing() {
        return copyForPublishing;
    }

    /**
     * Form-bound setter; its value reaches the task through the COPY_FOR_PUBLISHING entry in
     * makeCopyOptions.
     */
    @ParameterSafe
    public void setCopyForPublishing(boolean copyForPublishing) {
        this.copyForPublishing = copyForPublishing;
    }


    @Override
    public boolean isEditMode() {
        return editMode;
    }
}

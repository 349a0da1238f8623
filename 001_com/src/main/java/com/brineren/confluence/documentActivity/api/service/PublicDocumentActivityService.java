/*
 * Serves document activity to callers outside the plugin by wrapping an internal activity service.
 * Each public call first checks that the current thread's user may view every requested page or
 * space. It then builds an internal query scoped to those page ids or space keys, runs it, and
 * maps the internal activities, actions, details and actors into public entity types. Validation
 * throws WorkflowException before any query runs, so one missing page or space, or one denied
 * permission, fails the whole request. PageManager and SpaceManager are consulted twice: once to
 * validate the request, and again to resolve each returned activity's target.
 */
package com.brineren.confluence.documentActivity.api.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.api.entities.PublicAction;
import com.brineren.confluence.documentActivity.api.entities.PublicActionDetail;
import com.brineren.confluence.documentActivity.api.entities.PublicActionType;
import com.brineren.confluence.documentActivity.api.entities.PublicActivity;
import com.brineren.confluence.documentActivity.api.entities.PublicTarget;
import com.brineren.confluence.documentActivity.api.entities.PublicTargetAttachment;
import com.brineren.confluence.documentActivity.api.service.model.PublicDocumentActivityResult;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQuery;
import com.brineren.confluence.documentActivity.service.model.InternalDocumentActivityQueryFilter;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflow.user.WorkflowAuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.workflow.DocumentActivityService;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.model.document.activity.DocumentActivityQuery;
import com.brineren.workflow.model.document.activity.DocumentActivityQueryFilter;
import com.brineren.workflow.model.document.activity.DocumentActivityResult;
import com.brineren.workflow.model.document.activity.TargetAttachment;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Besides being a Spring component, the bean is exported as a service through the Atlassian spring
 * scanner, so other plugins can look it up by the DocumentActivityService interface it implements.
 */
@Component
@ExportAsService
public class PublicDocumentActivityService implements DocumentActivityService {
    /**
     * Fully qualified because the internal service shares its simple name with the public
     * interface this class implements.
     */
    private final com.brineren.confluence.documentActivity.service.DocumentActivityService internalActivityService;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final ActorUtils actorUtils;

    public PublicDocumentActivityService(
            com.brineren.confluence.documentActivity.service.DocumentActivityService internalActivityService,
            WorkflowPermissionManager workflowPermissionManager,
            @ComponentImport PageManager pageManager,
            @ComponentImport SpaceManager spaceManager,
            @ComponentImport UserAccessor userAccessor,
            WorkflowUserAccessor workflowUserAccessor
    )
    {
        this.internalActivityService = internalActivityService;
        this.workflowPermissionManager = workflowPermissionManager;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        // The two user accessors are not kept as fields; they live only inside this ActorUtils,
        // which converts every actor and participant in the results.
        this.actorUtils = new ActorUtils(userAccessor, workflowUserAccessor);
    }

    /**
     * Rejects a null or empty list. Null entries are skipped, so a list holding only nulls passes
     * with nothing checked. Each remaining id must resolve to a page, and the user must pass
     * canViewDrafts on it. The first failure throws.
     */
    private void validatePermissionsForPages(List<Long> pageIds) throws WorkflowException {
        // May be null for an anonymous request; it is passed on unchanged to the permission check,
        // and error messages print "anonymous" in its place.
        ConfluenceUser user = WorkflowAuthenticatedUserThreadLocal.get();
        if (null == pageIds || pageIds.isEmpty()) {
            throw new WorkflowException("No pageIds were defined for this query. Add some page/s for your search");
        }
        for (Long pageId : pageIds.stream().filter(Objects::nonNull).collect(Collectors.toList())) {
            AbstractPage page = pageManager.getAbstractPage(pageId);
            if (page == null) {
                throw new WorkflowException("Page not found " + pageId);
            }
            if (!workflowPermissionManager.canViewDrafts(page, user)) {
                throw new WorkflowException(
                        "User " + (user == null ? "anonymous" : user.getKey().getStringValue()) + " doesn't have permission to see workflows on the page " + pageId);
            }
        }
    }
    /**
     * Mirrors the page check for space keys: rejects a null or empty list and skips null keys.
     * Each remaining key must resolve to a space on which the user passes canViewWorkflows.
     */
    private void validatePermissionsForSpaces(List<String> spaces) throws WorkflowException {
        ConfluenceUser user = WorkflowAuthenticatedUserThreadLocal.get();
        if (null == spaces || spaces.isEmpty()) {
            throw new WorkflowException("No spaces were defined for this query. Add some space/s to query");
        }
        for (String spaceKey : spaces.stream().filter(Objects::nonNull).collect(Collectors.toList())) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space == null) {
                throw new WorkflowException("Invalid space " + spaceKey);
            }
            if (!workflowPermissionManager.canViewWorkflows(space, user)) {
                throw new WorkflowException(
                        "User " + (user == null ? "anonymous" : user.getKey().getStringValue()) + " is not an admin of space " + space.getName());
            }
        }
    }
    private InternalDocumentActivityQuery toInternalPagesQuery(List<Long> pageIds, DocumentActivityQuery query){
        return toInternalQuery(query, DocumentActivityQueryScope.createScopePages(pageIds));
    }

    private InternalDocumentActivityQuery toInternalSpacesQuery(List<String> spaceKeys, DocumentActivityQuery query) {
        return toInternalQuery(query, DocumentActivityQueryScope.createScopeSpaces(spaceKeys));
    }

    /**
     * Order, offset and limit are copied without change. The scope always comes from the argument,
     * so the query is bounded by the ids or keys that were just validated.
     */
    private InternalDocumentActivityQuery toInternalQuery(DocumentActivityQuery query, DocumentActivityQueryScope scope) {
        InternalDocumentActivityQuery internalQuery = new InternalDocumentActivityQuery();
        internalQuery.setOrder(query.getOrder());
        internalQuery.setOffset(query.getOffset());
        internalQuery.setLimit(query.getLimit());

        DocumentActivityQueryFilter filters = query.getFilters();
        InternalDocumentActivityQueryFilter internalFilters;
        if (Objects.nonNull(filters)) {
            // Copies the caller's date range, actors, participants, types and state names one by
            // one next to the scope.
            internalFilters = InternalDocumentActivityQueryFilter.builder().fromDate(filters.getFromDate())
                    .toDate(filters.getToDate())
                    .actors(filters.getActors())
                    .participants(filters.getParticipants())
                    .types(filters.getTypes())
                    .stateNames(filters.getStateNames())
                    .scope(scope)
                    .build();
        } else {
            // Without caller filters, only the scope is set and every other filter is left at the
            // builder's default.
            internalFilters = InternalDocumentActivityQueryFilter.builder().scope(scope).build();
        }
        internalQuery.setFilters(internalFilters);
        return internalQuery;
    }

    private DocumentActivityResult toPublicResult(
            com.brineren.confluence.documentActivity.service.model.DocumentActivityResult result) {
        // The more-results flag is read from the internal result's metadata, and each internal
        // activity is converted in list order.
        return PublicDocumentActivityResult.builder()
                .activities(toPublicActivities(result.getActivities()))
                .hasMoreResults(result.getMetadata().isHasMoreResults())
                .build();
    }
    private List<com.brineren.workflow.model.document.activity.Activity> toPublicActivities(List<Activity> activities) {
        return activities.stream().map(this::toPublicActivity).collect(Collectors.toList());
    }

    /**
     * Builds a public activity from its target, moment and action. The target's id depends on
     * whether the stored id is a historical version. For example, if internal id 205 is an old
     * version of page 200, then targetId is 200 and targetVersionId is 205. For a current page
     * 200, both are 200.
     */
    private PublicActivity toPublicActivity(Activity activity) {
        PublicActivity act = new PublicActivity();
        PublicTarget target = new PublicTarget();
        Long internalTargetId = activity.getTarget().getTargetId();
        // For historical versions expose the id of the current page, keeping the version's id separately
        AbstractPage abstractPage = pageManager.getAbstractPage(internalTargetId);
        // Also covers an id that no longer resolves to a page: the internal id is then exposed as
        // is.
        if (Objects.nonNull(abstractPage) && Objects.nonNull(abstractPage.getOriginalVersionId())) {
            target.setTargetId(abstractPage.getOriginalVersionId());
        } else {
            target.setTargetId(internalTargetId);
        }
        target.setTargetVersionId(internalTargetId);

        target.setTargetVersion(activity.getTarget().getTargetVersion());
        // If no space is found for the stored space id, the target is returned without a space key
        // rather than failing.
        Space space = spaceManager.getSpace(activity.getTarget().getSpaceId().longValue());
        if (space != null) {
            target.setSpaceKey(space.getKey());
        }
        // When the internal target has no attachment list, the public target's list is left unset
        // instead of being set to an empty list.
        if (Objects.nonNull(activity.getTarget().getAttachmentList())) {
            List<TargetAttachment> attachments = activity.getTarget()
                    .getAttachmentList()
                    .stream()
                    .map(att -> new PublicTargetAttachment(att.getTargetAttachmentId(),
                            att.getTargetAttachmentVersion()))
                    .collect(Collectors.toList());
            target.setAttachmentList(attachments);
        }

        act.setTarget(target);
        act.setMoment(activity.getMoment());
        act.setAction(toPublicAction(activity.getAction()));
        return act;
    }

    /**
     * Type and subtype are flattened to their getValue() results. Details and actors are converted
     * element by element, keeping their order.
     */
    private PublicAction toPublicAction(Action action) {
        PublicAction act = new PublicAction();
        act.setActionType(
                new PublicActionType(action.getActionType().getType().getValue(), action.getActionType().getSubtype().getValue()));
        act.setActionDetails(
                action.getActionDetails().stream().map(this::toPublicActionDetail).collect(Collectors.toList()));
        act.setActors(action.getActors().stream().map(actorUtils::actorToPublic).collect(Collectors.toList()));

        return act;
    }

    private PublicActionDetail toPublicActionDetail(ActionDetail actionDetail) {
        PublicActionDetail detail = new PublicActionDetail();
        detail.setKey(actionDetail.getKey());
        detail.setType(actionDetail.getType().getValue());
        detail.setValue(actionDetail.getValue());
        // Participants are mapped only when present; otherwise the public detail keeps them unset.
        if (Objects.nonNull(actionDetail.getParticipants())) {
            detail.setParticipants(
                    actionDetail.getParticipants().stream().map(actorUtils::actorToPublic).collect(Collectors.toList()));
        }
        return detail;
    }

    @Override
    public DocumentActivityResult getPagesActivity(List<Long> pageIds, DocumentActivityQuery documentActivityQuery)
            throws WorkflowException {
        // Validation runs before the query, so a request that fails the check never reaches the
        // internal service.
        this.validatePermissionsForPages(pageIds);
        return this.toPublicResult(internalActivityService.getPublicActivity(toInternalPagesQuery(pageIds, documentActivityQuery)));
    }

    @Override
    public DocumentActivityResult getSpacesActivity(List<String> spaceKeys, DocumentActivityQuery documentActivityQuery)
            throws WorkflowException {
        // Same order as for pages: every space key is checked before the scoped query is built and
        // run.
        this.validatePermissionsForSpaces(spaceKeys);
        return this.toPublicResult(internalActivityService.getPublicActivity(toInternalSpacesQuery(spaceKeys, documentActivityQuery)));
    }

}

/*
 * Turns one page's pending-tasks content property into PendingTasks entries for one user and
 * stores them on an ActionsSearchResult. map looks up the page and checks that the metadata entry
 * is the tasks property. It then parses the property's JSON with Jackson into a
 * PageTasksContentPropertyModel and keeps only the tasks assigned to that user. Each kept task is
 * copied field by field, then given assigner details resolved through UserAccessor and content
 * details read from the page. A parse failure is logged and gives an empty task list.
 */
package com.brineren.confluence.documentActions.mappers;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.documentActions.rest.model.ActionReport;
import com.brineren.confluence.documentActions.services.model.ActionsSearchResult;
import com.brineren.confluence.documentActions.services.model.PendingTasks;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.tasks.extractor.model.PageTasksContentPropertyModel;
import com.brineren.confluence.tasks.extractor.model.PendingTasksContentProperty;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.confluence.workflow.user.WorkflowUserAccessorImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TasksMapper implements DocumentActionsMapper {

    private static final Logger log = LoggerFactory.getLogger(TasksMapper.class);
    /**
     * Metadata key that marks the tasks property; map ignores entries under any other key.
     */
    public static final String COMALA_WORKFLOWS_PENDING_TASKS_KEY = "comalaworkflowstasks";

    /**
     * Jackson mapper that reads the property's JSON text into PageTasksContentPropertyModel.
     */
    private final ObjectMapper jsonMapper;

    private final PageManager pageManager;

    private final UserAccessor userAccessor;

    private final BootstrapManager bootstrapManager;

    private final WorkflowsFeatureManager workflowsFeatureManager;

    private final ComalaI18nBean comalaI18nBean;

    public TasksMapper(ObjectMapper jsonMapper, PageManager pageManager, UserAccessor userAccessor, BootstrapManager bootstrapManager, WorkflowsFeatureManager workflowsFeatureManager, ComalaI18nBean comalaI18nBean) {
        this.jsonMapper = jsonMapper;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.bootstrapManager = bootstrapManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public ActionsSearchResult map(ActionsSearchResult actionsSearchResult, ConfluenceUser assignedUser, Content contentEntity, Map.Entry<String, JsonContentProperty> contentMetadata) {
        // A null result is replaced by a fresh one, so the caller gets a non-null result back even
        // when nothing matches.
        if (actionsSearchResult == null) {
            actionsSearchResult = new ActionsSearchResult();
        }

        // The page lookup runs before the key check, so contentEntity and its id must be non-null
        // on every call; if the page is not found, map skips the tasks.
        AbstractPage page = pageManager.getAbstractPage(contentEntity.getId().asLong());

        // All three conditions must hold; otherwise the result is returned as it came in, with its
        // tasks untouched.
        if (contentMetadata != null && COMALA_WORKFLOWS_PENDING_TASKS_KEY.equals(contentMetadata.getKey()) && page != null) {
            Optional<PageTasksContentPropertyModel> pendingTasksContentProperties = toContentPropertiesPendingTasks(contentMetadata.getValue().getValue());
            // Tasks for other users come back as empty Optionals and are dropped; an unparsable
            // property maps to an empty list.
            List<PendingTasks> pendingTasks = pendingTasksContentProperties.map(pageTasksContentPropertyModel -> pageTasksContentPropertyModel.getPendingTasksContentProperties().stream()
                    .map(contentProperty -> toPendingTasks(page, assignedUser, contentProperty))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList()))
                    .orElse(Collections.emptyList());

            // This replaces any pending tasks the result already held, even when the new list is
            // empty.
            actionsSearchResult.setPendingTasks(pendingTasks);
            return actionsSearchResult;
        }
        return actionsSearchResult;
    }

    private Optional<PageTasksContentPropertyModel> toContentPropertiesPendingTasks(JsonString pendingTasksJsonContent)  {
        PageTasksContentPropertyModel pendingTasks = null;
        try {
            pendingTasks = jsonMapper.readValue(pendingTasksJsonContent.getValue(), PageTasksContentPropertyModel.class);
        } catch (Exception ex) {
            log.warn("Cannot extract tasks data list {} : {}", pendingTasksJsonContent, this, ex);
        }
        return Optional.ofNullable(pendingTasks);
    }

    private Optional<PendingTasks> toPendingTasks(AbstractPage page, ConfluenceUser assignedUser, PendingTasksContentProperty contentPropertyPendingTask) {

        // The stored assignee must equal the user's name exactly and case-sensitively;
        // StringUtils.equals also counts two nulls as equal.
        if (!StringUtils.equals(contentPropertyPendingTask.getAssignedTo(), assignedUser.getName())) {
            return Optional.empty();
        }
        PendingTasks task = new PendingTasks();

        // The numeric id becomes its decimal string, for example 42 becomes "42".
        task.setId(String.valueOf(contentPropertyPendingTask.getId()));
        task.setAssignedBy(contentPropertyPendingTask.getAssignedBy());
        task.setAssignedTo(contentPropertyPendingTask.getAssignedTo());
        task.setDetails(contentPropertyPendingTask.getNote());
        task.setType(ActionTypes.TASK);

        // A due date of zero or below counts as absent and is left unset on the task.
        if (contentPropertyPendingTask.getDueDate() > 0L) {
            task.setDueDate(contentPropertyPendingTask.getDueDate());
        }

        task.setAssignmentDate(contentPropertyPendingTask.getAssignmentDate());
        task.setName(contentPropertyPendingTask.getName());

        // Every task from one property gets content details from the same page object.
        setAssignerDetailsFrom(task, contentPropertyPendingTask);
        setContentDetailsFromPage(page, task);

        return Optional.of(task);
    }

    private void setContentDetailsFromPage(AbstractPage page, PendingTasks resultPendingTask) {

        ActionReport.ContentDetails contentDetails = new ActionReport.ContentDetails();

        contentDetails.setId(page.getId());
        contentDetails.setUrl(page.getUrlPath());
        contentDetails.setTitle(page.getDisplayTitle());
        contentDetails.setType(page.getType());
        // getSpace() is dereferenced directly, so the page must belong to a space.
        contentDetails.setSpaceName(page.getSpace().getName());
        // Only Page instances carry a home-page flag; every other AbstractPage subtype is reported
        // as not home.
        if (page instanceof Page) {
            contentDetails.setHome(((Page) page).isHomePage());
        } else {
            contentDetails.setHome(false);
        }

        resultPendingTask.setContentDetails(contentDetails);
    }

    private void setAssignerDetailsFrom(PendingTasks resultPendingTask, PendingTasksContentProperty contentPropertyPendingTask) {
        ActionReport.AssignerDetails assignerDetails = new ActionReport.AssignerDetails();
        // Default avatar path, kept unless the assigner resolves to a real user or to the workflow
        // identifier.
        String pictureUrl = "/images/icons/profilepics/default.gif";
        String name = contentPropertyPendingTask.getAssignedBy();
        // There are four cases. A known user gives the full name and profile picture. The
        // hard-coded workflow identifier gives the workflows user's name and avatar. Any other
        // unknown name gives the localized unknown text. A null name gives the localized anonymous
        // text.
        if (name != null) {
            ConfluenceUser assignedBy = userAccessor.getUserByName(name);
            if (assignedBy != null) {
                name = assignedBy.getFullName();
                pictureUrl = userAccessor.getUserProfilePicture(assignedBy).getUriReference();
            } else if ("com.brineren.workflow".equals(name)) {
                // A new accessor is built on each call from the injected managers.
                WorkflowUserAccessor user = new WorkflowUserAccessorImpl(userAccessor, bootstrapManager, workflowsFeatureManager);
                name = user.getWorkflowsUser().getFullName();
                pictureUrl = user.getWorkflowUserAvatarPath();
            } else {
                name = comalaI18nBean.getText("com.brineren.dashboard.report.unknown");
            }
        } else {
            name = comalaI18nBean.getText("anonymous.name");
        }

        assignerDetails.setDisplayName(name);
        assignerDetails.setAvatarUrl(pictureUrl);
        // The username keeps the raw assignedBy value, so it may be null or differ from the
        // display name.
        assignerDetails.setUsername(contentPropertyPendingTask.getAssignedBy());

        resultPendingTask.setAssignerDetails(assignerDetails);
    }

}

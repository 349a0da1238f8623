/*
 * Keeps workflow-derived JSON content properties on pages and blog posts up to date, and launches
 * background tasks that repopulate them. Each public update passes a list of group keys to
 * updateContentProperties, which rejects anything that is not an AbstractPage and clears every
 * property when the page has neither production nor ad hoc workflows. Otherwise it runs
 * createOrUpdateContentProperties as the page's impersonated user; that method dispatches each
 * group to a private writer and then stamps the global model version. Two extractors are looked up
 * from the Spring context in afterPropertiesSet, so they stay null until initialisation completes.
 * Started population tasks are tracked so isPopulatorTaskRunning can report unfinished ones.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.querylang.exceptions.InvalidDynamicFieldQueryException;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.dataextractor.extractor.WorkflowsPropertyExtractor;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel;
import com.brineren.confluence.dataextractor.task.DataExtractorPopulationTask;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.readack.dataextractor.ReadAckPropertyExtractor;
import com.brineren.confluence.tasks.extractor.TaskPropertyExtractor;
import com.brineren.confluence.util.ImpersonationUtil;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.parameter.extractor.WorkflowParameterPropertyExtractor;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultDataExtractorManager implements DataExtractorManager, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultDataExtractorManager.class);

    /**
     * Page size of each CQL request; getPageIds advances its offset by this amount, so requests
     * start at 0, 200, 400 and so on.
     */
    private static final int CQL_PENDING_PAGES_BATCH = 200;
    /**
     * Matches content that has a workflow and whose comalaworkflowsglobalmodelversion property has
     * a version other than 5; updateGlobalModelVersion writes that same property key.
     */
    private static final String CQL_PENDING_PAGES_QUERY = "awphasworkflow=true AND content.property[comalaworkflowsglobalmodelversion].version!=5";
    private static final String CQL_PENDING_PAGES_EXPAND = "metadata.properties.comalaworkflows";
    /**
     * Extra attempts after a failed search; with the lapse below, one batch can make six attempts
     * and wait about 50 seconds in total.
     */
    private static final int CQL_PENDING_PAGES_POPULATOR_RETRIES = 5;
    /**
     * Milliseconds slept before each retry, since Thread.sleep takes milliseconds.
     */
    private static final int CQL_PENDING_PAGES_POPULATOR_LAPSE = 10_000;

    /**
     * Set by Spring through setApplicationContext and read only in afterPropertiesSet.
     */
    private ApplicationContext applicationContext;

    protected final AdhocWorkflowManager adhocWorkflowManager;
    protected final WorkflowContainerManager workflowContainerManager;
    protected final ContentService contentService;
    protected final WorkflowsPropertyExtractor workflowsPropertyExtractor;
    protected final LongRunningTaskManager longRunningTaskManager;
    protected final CQLSearchService cqlSearchService;
    protected final PageManager pageManager;
    protected final TransactionTemplate transactionTemplate;
    protected final AccessModeService accessModeService;
    protected final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    /**
     * Not final because it is assigned in afterPropertiesSet, after construction, rather than
     * through the constructor.
     */
    protected ReadAckPropertyExtractor readAckPropertyExtractor;
    protected TaskPropertyExtractor taskPropertyExtractor;
    protected final WorkflowParameterPropertyExtractor workflowParameterPropertyExtractor;
    protected final JsonContentPropertyService jsonContentPropertyService;
    protected final ImpersonationUtil impersonationUtil;
    protected final ComalaI18nBean comalaI18nBean;

    public DefaultDataExtractorManager(AdhocWorkflowManager adhocWorkflowManager,
                                       WorkflowContainerManager workflowContainerManager,
                                       @ComponentImport ContentService contentService,
                                       WorkflowsPropertyExtractor workflowsPropertyExtractor,
                                       final @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                       final @ComponentImport CQLSearchService cqlSearchService,
                                       final @ComponentImport PageManager pageManager,
                                       final @ComponentImport TransactionTemplate transactionTemplate,
                                       final @ComponentImport AccessModeService accessModeService,
                                       final WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager,
                                       final JsonContentPropertyService jsonContentPropertyService,
                                       final WorkflowParameterPropertyExtractor workflowParameterPropertyExtractor,
                                       final ImpersonationUtil impersonationUtil,
                                       final ComalaI18nBean comalaI18nBean) {

        this.adhocWorkflowManager = adhocWorkflowManager;
        this.workflowContainerManager = workflowContainerManager;
        this.contentService = contentService;
        this.workflowsPropertyExtractor = workflowsPropertyExtractor;
        this.longRunningTaskManager = longRunningTaskManager;
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.transactionTemplate = transactionTemplate;
        this.accessModeService = accessModeService;
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
        this.jsonContentPropertyService = jsonContentPropertyService;
        this.workflowParameterPropertyExtractor = workflowParameterPropertyExtractor;
        this.impersonationUtil = impersonationUtil;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public void afterPropertiesSet() {
        // Both extractors are fetched by type from the context once the bean is built; until this
        // runs, the readacks and tasks groups would meet null extractors.
        readAckPropertyExtractor = applicationContext.getBean(ReadAckPropertyExtractor.class);
        taskPropertyExtractor = applicationContext.getBean(TaskPropertyExtractor.class);
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public boolean updateAllContentProperties(EntityObject entityObject) {
        // Every group from getGroupsOfJsonCPs must match a case in doUpdateMethodForKey, or
        // processing stops at the unknown group and returns false.
        return updateContentProperties(entityObject, JsonContentPropertiesKeys.getGroupsOfJsonCPs());
    }

    @Override
    public boolean updateWorkflowsContentProperties(EntityObject entityObject) {
        // The group names passed here must match the switch cases in doUpdateMethodForKey exactly.
        return updateContentProperties(entityObject, Collections.singletonList("workflows"));
    }

    @Override
    public boolean updateWorkflowParametersContentProperties(final EntityObject entityObject) {
        return updateContentProperties(entityObject, Collections.singletonList("parameters"));
    }

    @Override
    public boolean updateReadAckContentProperties(EntityObject entityObject) {
        return updateContentProperties(entityObject, Collections.singletonList("readacks"));
    }

    @Override
    public boolean updateTasksContentProperties(EntityObject entityObject) {
        return updateContentProperties(entityObject, Collections.singletonList("tasks"));
    }

    @Override
    public boolean clearAllContentProperties(EntityObject entityObject) {
        // Anything that is not an AbstractPage is left untouched and reported as a failure.
        if (!isPage(entityObject)) {
            return false;
        }

        final AbstractPage abstractPage = (AbstractPage) entityObject;
        final Content content = contentService.find().withId(abstractPage.getContentId()).fetchOrNull();
        // No content found for the page id means there is nothing to delete from, so the method
        // reports failure.
        if (content == null) {
            log.warn("There is no content belonging to " + abstractPage + ". Is not possible to attach any workflows content property data.");
            return false;
        }

        // Deletion runs inside impersonatedOperation for the page, and its boolean result is
        // passed back to the caller.
        return impersonationUtil.impersonatedOperation(abstractPage, () -> clearAllContentPropertiesInternal(content));
    }

    protected boolean updateContentProperties(EntityObject entityObject, List<String> keys) {
        if (!isPage(entityObject)) {
            return false;
        }

        final AbstractPage abstractPage = (AbstractPage) entityObject;
        // A page with neither production nor ad hoc workflows has all its properties removed
        // instead of updated, and the result of that removal is returned.
        if (!hasWorkflows(abstractPage)) {
            return clearAllContentProperties(abstractPage);
        }

        // Only pages that have workflows reach the update, and it runs under the page's
        // impersonation.
        return impersonationUtil.impersonatedOperation(abstractPage, () -> createOrUpdateContentProperties(entityObject, keys));
    }

    private boolean clearAllContentPropertiesInternal(final Content content) {
        boolean success = true;
        // Every key from getAllJsonCPs is visited.
        for (final String cp : JsonContentPropertiesKeys.getAllJsonCPs()) {
            // The delete call comes before && so it still runs after an earlier failure. For
            // example, if the first key fails, success becomes false, but the second key is still
            // deleted.
            success = jsonContentPropertyService.delete(content, cp) && success;
        }
        return success;
    }

    private boolean isPage(final EntityObject entityObject) {
        return entityObject instanceof AbstractPage;
    }

    private boolean hasWorkflows(final AbstractPage page) {
        return workflowContainerManager.hasProductionWorkflows(page) || adhocWorkflowManager.hasWorkflow(page);
    }

    protected boolean createOrUpdateContentProperties(EntityObject entityObject, List<String> keys) {
        AbstractPage page = (AbstractPage) entityObject;
        int index = 0;
        boolean success = true;
        // Starts empty so that a failure before the first group is processed logs an empty key.
        String key = "";
        try {
            // The lookup sits inside the try so that an exception here is logged and turned into a
            // false result.
            Content content = contentService.find().withId(page.getContentId()).fetchOrNull();
            if (content == null) {
                log.warn("There is no content belonging to " + page + ". Is not possible to attach any workflows content property data.");
                return false;
            }

            // Stops at the first group that fails, so later groups are skipped. For example, with
            // [workflows, tasks], a false from workflows leaves tasks unwritten and logs key
            // workflows.
            while (success && index < keys.size()) {
                key = keys.get(index++);
                success = doUpdateMethodForKey(page, content, key);
            }

            // Update global model version:
            if (success)
                success = updateGlobalModelVersion(content);

            if (!success)
                log.warn("properties creating / update failed when processing the key:"+key+", of page:"+page);
        } catch (Exception e) {
            log.error("Problems saving " + key + " associated to " + page, e);
            success = false;
        }
        return success;
    }

    private boolean doUpdateMethodForKey(AbstractPage page, final Content content, final String key) {
        // Group names map to private writers; an unrecognised name returns false, which ends the
        // loop in createOrUpdateContentProperties.
        switch (key) {
            case "workflows":
                return updateWorkflowsContentProperties(page, content);
            case "readacks":
                return updateReadAckContentProperties(page, content);
            case "tasks":
                return updateTasksContentProperties(page, content);
            case "parameters":
                return updateWorkflowParametersContentProperties(page, content);
            default:
                return false;
        }
    }

    private boolean updateGlobalModelVersion(final Content content) {
        // The JSON comes from the workflows extractor and is stored under the key that
        // CQL_PENDING_PAGES_QUERY filters on.
        String globalModelVersionJson = workflowsPropertyExtractor.getCurrentGlobalModelVersionJson();
        return jsonContentPropertyService.updateOrCreate(content, "comalaworkflowsglobalmodelversion", globalModelVersionJson);
    }

    private boolean updateReadAckContentProperties(AbstractPage page, final Content content) {
        final String jsonString = readAckPropertyExtractor.getJsonOf(page);
        // The readacks group writes a single property, under the key readack.
        return jsonContentPropertyService.updateOrCreate(content, "readack", jsonString);
    }

    private boolean updateTasksContentProperties(AbstractPage page, final Content content) {
        // The tasks group also rewrites the comalaworkflows property from the same model that the
        // workflows group uses.
        final FullWorklfowsContentPropertyModel fwcpModel = workflowsPropertyExtractor.getFullWorkflowsContentPropertyModel(page, false);

        // When the model is null, && skips serialisation and this part counts as failed, but the
        // two task properties below are still written.
        boolean successfulWorkflowsUpdate = fwcpModel != null && jsonContentPropertyService.updateOrCreate(content,
                "comalaworkflows", workflowsPropertyExtractor.serialize(fwcpModel.workflowsContentPropertyModel));
        final String taskContentPropertyAsJson = taskPropertyExtractor.getJsonOf(page);

        final boolean successfulPropertyUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowstasks", taskContentPropertyAsJson);
        final boolean successfulModelUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowstaskscurrentmodelversion", taskPropertyExtractor.getCurrentTaskModelVersionJson());
        // All three writes have already run by this point; the result is true only when each of
        // them succeeded.
        return successfulWorkflowsUpdate & successfulModelUpdate && successfulPropertyUpdate;
    }

    private boolean updateWorkflowParametersContentProperties(final AbstractPage page, final Content content) {
        final String wpContentPropertyAsJson = workflowParameterPropertyExtractor.getJsonOf(page);
        // Both writes run regardless of each other's outcome, and the method returns true only
        // when both succeed.
        final boolean successfulPropertyUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowparameters", wpContentPropertyAsJson);
        final boolean successfulModelUpdate = jsonContentPropertyService.updateOrCreate(
                content,
                "comalaworkflowsworkflowparameterscurrentmodelversion",
                workflowParameterPropertyExtractor.getCurrentWorkflowParameterModelVersionJson());

        return successfulModelUpdate && successfulPropertyUpdate;
    }

    private boolean updateWorkflowsContentProperties(AbstractPage page, final Content content) {

        final FullWorklfowsContentPropertyModel fwcpModel = workflowsPropertyExtractor.getFullWorkflowsContentPropertyModel(page, false);
        // Without a model nothing is written for this group and it fails, which also stops
        // createOrUpdateContentProperties before the global version is stamped.
        if (fwcpModel == null) {
            log.warn("Could not update workflows content properties because page " + page.getIdAsString() + " doesn't contain workflow with states");
            return false;
        }
        boolean successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflows", workflowsPropertyExtractor.serialize(fwcpModel.workflowsContentPropertyModel));
        // Each write call comes before && successfulUpdate, so all nine properties are attempted
        // even after one fails; the result is true only if all nine succeeded.
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowsapprovals", workflowsPropertyExtractor.serialize(fwcpModel.approvals))
                && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowsapprovedapprovals", workflowsPropertyExtractor.serialize(fwcpModel.approvedApprovals))
                && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowspendingapprovals", workflowsPropertyExtractor.serialize(fwcpModel.pendingApprovals))
                && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowsrejectedapprovals", workflowsPropertyExtractor.serialize(fwcpModel.rejectedApprovals))
                && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowspendingapprovers", workflowsPropertyExtractor.serialize(fwcpModel.pendingApprovers))
                && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowsfinishedapprovers", workflowsPropertyExtractor.serialize(fwcpModel.finishedApprovers))
                && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworkflowslastfinalversionapprovers", workflowsPropertyExtractor.serialize(fwcpModel.lastFinalVersionApprovers))
                && successfulUpdate;
        successfulUpdate = jsonContentPropertyService.updateOrCreate(content, "comalaworflowscurrentmodelversion", workflowsPropertyExtractor.getCurrentWorkflowsModelVersionJson())
                && successfulUpdate;

        return successfulUpdate;
    }

    @Override
    public LongRunningTaskId launchPopulatorTaskForSpace(final Space space) {
        if (log.isDebugEnabled()) {
            log.debug("Pages and blog posts retrieval start");
        }
        // A set holds the ids, so any id returned twice is kept only once.
        final Set<Long> pagesAndBlogsIds = new HashSet<>();
        // A null space leaves the set empty, and a task is still started with no ids.
        if (space != null) {
            pageManager.getPages(space, true).forEach(page -> pagesAndBlogsIds.add(page.getId()));
            pageManager.getBlogPosts(space, true).forEach(blogPost -> pagesAndBlogsIds.add(blogPost.getId()));
        }
        if (log.isDebugEnabled()) {
            log.debug("Total number of pages and blog posts found in space " + (space != null ? space.getKey() : null) + ": " + pagesAndBlogsIds.size());
        }
        // The ids are fixed when the task is built, so pages added to the space afterwards are not
        // included.
        final LongRunningTask task = DataExtractorPopulationTask.fromDeps(
                        transactionTemplate,
                        this,
                        pageManager,
                        accessModeService,
                        workflowAdvancedConfigurationManager,
                        comalaI18nBean
                ).setPageIds(pagesAndBlogsIds);
        // Starts the task as the current authenticated user and records it in populatorTasks
        // before returning its id.
        return track(task, longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task));
    }

    /**
     * Retries by recursion with one fewer retry each time. Starting from 5, calls run with retries
     * 5, 4, 3, 2, 1 and 0, with a 10-second sleep before each retry.
     */
    private PageResponse<Content> cqlSearchContentWithRetries(final int offset, final int retries) {
        try {
            return cqlSearchService.searchContent(
                    CQL_PENDING_PAGES_QUERY,
                    new SimplePageRequest(offset, CQL_PENDING_PAGES_BATCH),
                    CQLExpansionParser.parse(CQL_PENDING_PAGES_EXPAND)
            );
        } catch (Exception ex) {
            if (retries > 0) {
                try {
                    Thread.sleep(CQL_PENDING_PAGES_POPULATOR_LAPSE);
                    return cqlSearchContentWithRetries(offset, retries - 1);
                } catch (InterruptedException iex) {
                    // Restores the interrupt flag that Thread.sleep cleared, then gives up on this
                    // batch by returning null.
                    Thread.currentThread().interrupt();
                    log.error(iex.getMessage());
                    return null;
                }
            } else {
                // After the last attempt, an invalid query or bad request is logged only at debug
                // level and other failures at error level; both fall through to return null.
                if (ex instanceof InvalidDynamicFieldQueryException || ex instanceof BadRequestException) {
                    log.debug("After all retries, invalid query happened", ex);
                } else {
                    log.error(ex.getMessage());
                }
            }
        }
        // A null result means every attempt failed, and getPageIds stops paging when it sees it.
        return null;
    }

    private Set<Long> getPageIds() {
        if (log.isDebugEnabled())
            log.debug("Starting getting pageIds");
        int offset = 0;
        PageResponse<Content> results;
        Set<Long> pageIds = new HashSet<>();
        // Collects ids page by page. For example, with 450 matches, requests go to offsets 0, 200
        // and 400, and the third response reports no more results.
        do {
            results = cqlSearchContentWithRetries(offset, CQL_PENDING_PAGES_POPULATOR_RETRIES);
            if (results != null) {
                for (final Content content : results.getResults()) {
                    pageIds.add(content.getId().asLong());
                }
            }
            // The offset advances even when the batch failed, but a null result ends the loop on
            // the next check anyway.
            offset += CQL_PENDING_PAGES_BATCH;
        } while (results != null && results.hasMore());
        if (log.isDebugEnabled())
            log.debug("Finished getting pageIds, " + pageIds.size() + " ids have been gathered");
        return pageIds;
    }

    @Override
    public LongRunningTaskId launchPopulatorTaskForNotPopulatedPages() {
        if (log.isDebugEnabled())
            log.debug("Launching population task");

        // The task receives getPageIds as a supplier instead of a ready set, so the CQL paging
        // happens only when the task calls it.
        final LongRunningTask task = DataExtractorPopulationTask.fromDeps(
                transactionTemplate,
                this,
                pageManager,
                accessModeService,
                workflowAdvancedConfigurationManager,
                comalaI18nBean
        ).setPageIdSupplier(this::getPageIds);
        return track(task, longRunningTaskManager.startLongRunningTask(AuthenticatedUserThreadLocal.get(), task));
    }

    /** The populator tasks started here; completed ones are dropped on the next check. */
    private final java.util.List<LongRunningTask> populatorTasks = new java.util.concurrent.CopyOnWriteArrayList<>();

    private LongRunningTaskId track(LongRunningTask task, LongRunningTaskId id) {
        // startLongRunningTask is evaluated before this method runs, so a short task may already
        // be complete when it is added here; the next check removes it.
        populatorTasks.add(task);
        return id;
    }

    @Override
    public boolean isPopulatorTaskRunning() {
        // Completed tasks are pruned on each call, so the answer is true only while at least one
        // tracked task reports it is not complete.
        populatorTasks.removeIf(LongRunningTask::isComplete);
        return !populatorTasks.isEmpty();
    }
}

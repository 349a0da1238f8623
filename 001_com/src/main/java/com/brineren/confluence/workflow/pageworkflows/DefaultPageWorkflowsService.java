/*
 * Builds the page-level workflow listings for a space and decides whether each one is active, then
 * groups the eligible active ones by identical markup for consolidation. getPageWorkflowsBySpace
 * reads stored records for the property keys supplied by the feature manager, skips records with
 * empty markup, missing or trashed pages, or markup that fails to parse, and derives activity from
 * the space's active workflows and their label scoping. getPageWorkflowsToConsolidate resolves the
 * space by key and reuses that list. It keeps active instances on current, non-draft pages whose
 * workflows are neither read-confirmation nor page-task ones, then groups them by markup and sorts
 * the groups by name, ignoring case.
 */
package com.brineren.confluence.workflow.pageworkflows;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.core.AbstractLabelableEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.WorkflowService;
import com.brineren.confluence.workflow.accesor.PageWorkflowsAccessor;
import com.brineren.confluence.workflow.accesor.entity.PageWorkflowsRecord;
import com.brineren.confluence.workflow.model.AppliedPageWorkflow;
import com.brineren.confluence.workflow.model.PageWorkflowInstance;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.usage.mapper.SpacePageWorkflowMapper;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultPageWorkflowsService implements PageWorkflowsService {
    private static final Logger log = LoggerFactory.getLogger(DefaultPageWorkflowsService.class);
    private final WorkflowService workflowService;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PageWorkflowsAccessor pageWorkflowsAccessor;
    private final WorkflowParser workflowParser;
    private final SpacePageWorkflowMapper spacePageWorkflowMapper;
    private final PageManager pageManager;
    private final SpaceService spaceService;
    private final AdhocWorkflowManager adhocWorkflowManager;

    /**
     * Marker text looked for inside workflow markup; hasValidWorkflow drops any instance whose
     * markup contains it anywhere.
     */
    public final static String IS_PAGE_READ_CONFIRMATION_WORKFLOW = "isPageReadConfirmation";

    public DefaultPageWorkflowsService(
            WorkflowService workflowService,
            WorkflowsFeatureManager workflowsFeatureManager,
            PageWorkflowsAccessor pageWorkflowsAccessor,
            WorkflowParser workflowParser,
            PageManager pageManager,
            SpaceService spaceService,
            AdhocWorkflowManager adhocWorkflowManager) {
        this.workflowService = workflowService;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.pageWorkflowsAccessor = pageWorkflowsAccessor;
        this.workflowParser = workflowParser;
        this.pageManager = pageManager;
        this.spaceService = spaceService;
        this.adhocWorkflowManager = adhocWorkflowManager;
        // The mapper is built here rather than injected, so it is not among the constructor
        // parameters.
        this.spacePageWorkflowMapper = new SpacePageWorkflowMapper();
    }

    @Override
    public List<PageWorkflowInstance> getPageWorkflowsBySpace(final Space space) throws WorkflowException {
        final List<PageWorkflowInstance> result = new ArrayList<>();
        // Only records stored under these property keys are read for the space.
        final List<String> keys = workflowsFeatureManager.getPageWorkflowPropertyKeys();

        final List<PageWorkflowsRecord> pageWorkflows = pageWorkflowsAccessor.getPageWorkflowsInSpace(space.getId(), keys);

        // Space workflows are only fetched when the space has at least one record, so an empty
        // space costs one accessor call.
        if (!pageWorkflows.isEmpty()) {
            // Get active workflows to handle page and label scoping
            List<Workflow> spaceWorkflows = workflowService.getWorkflows(space.getKey());
            // Inactive space workflows play no part in activity; active ones are split into
            // unscoped (no labels) and label-scoped lists.
            final List<Workflow> activeSpaceWorkflows = spaceWorkflows.stream().filter(Workflow::isActive)
                    .filter(workflow1 -> workflow1.getLabelNames().isEmpty()).collect(Collectors.toList());
            final List<Workflow> activeSpaceWorkflowsWithLabels = spaceWorkflows.stream().filter(Workflow::isActive)
                    .filter(wf -> !wf.getLabelNames().isEmpty()).collect(Collectors.toList());

            for (PageWorkflowsRecord record : pageWorkflows) {
                final String markup = record.getWorkflow();
                // Records with null or empty markup are dropped without a log entry and never
                // reach the result.
                if (markup != null && !markup.isEmpty()) {
                    final AbstractPage content = pageManager.getAbstractPage(record.getContentId());
                    // Missing or trashed pages are logged and skipped before any parsing happens.
                    if (content == null || content.isDeleted()) {
                        log.warn("Page {} does not exist or is in trash", record.getContentId());
                        continue;
                    }

                    com.brineren.confluence.workflow.Workflow workflow;
                    try {
                        workflow = workflowParser.parseWorkflow(markup);
                    } catch (Exception ex) {
                        // Workflow markup could not be parsed; skip this page
                        log.warn("Failed to parse workflow {} for page id {}", markup, content.getIdAsString(), ex);
                        continue;
                    }

                    // The parsed workflow only supplies the name and page-task flag; everything
                    // else on the instance comes from the stored record through the mapper.
                    final PageWorkflowInstance pageWorkflow = spacePageWorkflowMapper.map(space, record);
                    pageWorkflow.setWorkflowName(workflow.getName());
                    pageWorkflow.setPageTaskWorkflow(workflow.isPageTask());

                    // determine Active
                    if (!activeSpaceWorkflows.isEmpty()) {
                        // An active space workflow without label scope makes the page workflow inactive
                        pageWorkflow.setActive(false);
                    } else if (!activeSpaceWorkflowsWithLabels.isEmpty()) {
                        // A null label list from the page becomes an empty list through the
                        // Optional, so every label-scoped workflow then sees no matching label.
                        List<String> contentLabels = Optional.of(content)
                                .map(AbstractLabelableEntityObject::getLabels)
                                .orElse(Collections.emptyList())
                                .stream()
                                .map(Label::toString)
                                .collect(Collectors.toList());
                        boolean isActive = true;
                        // The first scoped workflow that covers the page makes it inactive. For
                        // example, scope (A, B) not inverted and page labels (B, C) give a match,
                        // so the page workflow is inactive; the same scope inverted and page
                        // labels (C) give no match, which also makes it inactive.
                        for (Workflow activeSpaceWorkflowWithLabel : activeSpaceWorkflowsWithLabels) {
                            List<String> spaceWorkflowLabels = activeSpaceWorkflowWithLabel.getLabelNames();
                            final boolean hasMatchingLabel = contentLabels.stream()
                                    .anyMatch(spaceWorkflowLabels::contains);
                            // example: labels in scope (A, B) but workflow does not apply for content with (A,B)
                            // example: labels in scope (A, B) but workflow only applies for content with (A,B)
                            if ((hasMatchingLabel && !activeSpaceWorkflowWithLabel.isInvertLabels())
                                    || (!hasMatchingLabel && activeSpaceWorkflowWithLabel.isInvertLabels())) {
                                isActive = false;
                                break;
                            }
                        }
                        // Stays true only when no active label-scoped workflow covers this page.
                        pageWorkflow.setActive(isActive);
                    } else {
                        // With no active space workflows at all, every remaining page workflow
                        // counts as active.
                        pageWorkflow.setActive(true);
                    }

                    result.add(pageWorkflow);
                }
            }
        }

        return result;
    }

    @Override
    public List<AppliedPageWorkflow> getPageWorkflowsToConsolidate(String spaceKey) throws WorkflowException {
        // No expansions are requested; an unknown key yields an empty Optional, which becomes null
        // here.
        final Space space = spaceService.find(new Expansion[0])
                .withKeys(spaceKey)
                .fetch()
                .orElse(null);

        if (space == null) {
            log.debug("Empty page workflows list as no space found for key: {}", spaceKey);
            return Collections.emptyList();
        }

        // Activity was already decided here, so consolidation never re-evaluates label scoping.
        final List<PageWorkflowInstance> records = getPageWorkflowsBySpace(space);
        final List<AppliedPageWorkflow> pageWorkflows = new ArrayList<>();

        if (records.isEmpty()) {
            log.debug("Empty page workflows list as no page workflows found for key: {}", spaceKey);
            return pageWorkflows;
        }

        // Cheap in-memory activity filter runs first so the page lookup in isCurrentContent only
        // happens for active instances; grouping is by exact markup string equality.
        records.stream()
                .filter(PageWorkflowInstance::isActive)
                .filter(this::isCurrentContent)
                .filter(this::hasValidWorkflow)
                .collect(Collectors.groupingBy(PageWorkflowInstance::getMarkup))
                .forEach((markup, contents) -> {
                    // groupingBy never yields an empty group, so index 0 exists; the group's name
                    // is taken from its first instance.
                    String workflowName = contents.get(0).getWorkflowName();
                    // Consolidation status is looked up once per distinct markup, not once per
                    // page.
                    AppliedPageWorkflow.ConsolidationStatus status = adhocWorkflowManager.getConsolidationStatus(spaceKey, markup);
                    pageWorkflows.add(create(workflowName, markup, contents, status));
                });

        // Group order from groupingBy is unspecified, so sorting by workflow name, ignoring case,
        // gives callers a predictable order.
        return pageWorkflows.stream()
                .sorted(Comparator.comparing(AppliedPageWorkflow::getWorkflowName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    /**
     * A second page lookup: missing pages, older versions, trashed pages and drafts are all
     * excluded.
     */
    private boolean isCurrentContent(PageWorkflowInstance pageWorkflowInstance) {
        AbstractPage content = pageManager.getAbstractPage(pageWorkflowInstance.getPageId());
        if (content == null) {
            return false;
        }

        return content.isLatestVersion() && !content.isDeleted() && !content.isDraft();
    }

    /**
     * Plain substring test on the markup plus the page-task flag set from parsing in
     * getPageWorkflowsBySpace.
     */
    private boolean hasValidWorkflow(PageWorkflowInstance pageWorkflowInstance) {
        return !pageWorkflowInstance.getMarkup().contains(IS_PAGE_READ_CONFIRMATION_WORKFLOW)
                && !pageWorkflowInstance.isPageTaskWorkflow();
    }

    /**
     * Wraps one markup group into a result, turning each instance into just its page id and title.
     */
    private AppliedPageWorkflow create(
            String workflowName,
            String markup,
            List<PageWorkflowInstance> pageWorkflowInstances,
            AppliedPageWorkflow.ConsolidationStatus status
    ) {
        return new AppliedPageWorkflow(workflowName, markup, convertFrom(pageWorkflowInstances), status);
    }

    private AppliedPageWorkflow.Content convertFrom(PageWorkflowInstance pageWorkflowInstance) {
        return new AppliedPageWorkflow.Content(pageWorkflowInstance.getPageId(), pageWorkflowInstance.getPageTitle());
    }

    /**
     * Keeps the group's order when converting instances to page id and title pairs.
     */
    private List<AppliedPageWorkflow.Content> convertFrom(List<PageWorkflowInstance> pageWorkflowInstances) {
        return pageWorkflowInstances.stream().map(this::convertFrom).collect(Collectors.toList());
    }
}

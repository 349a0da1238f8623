/*
 * Builds workflow usage reports for a Confluence instance and stores the state of the background
 * tasks that produce them. Space reports pair each space workflow with CQL counts of the space's
 * pages and blog posts, the newest modification time, and a check of whether the workflow's cloud
 * JSON translation reaches 30 KB. Page, restrictions and metadata reports come from the workflow
 * services and record accessors. Each report kind has a get/save pair that converts between the
 * task model and its stored record through one shared mapper. getCsvFile zips the files already
 * written under a type's base path.
 */
package com.brineren.confluence.workflow.usage.service;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.api.model.content.VersionConf9Compatibility;
import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.util.cql.CQLExpansionParser;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.accesor.ContentRestrictionWorkflowRecordAccessor;
import com.brineren.confluence.workflow.accesor.entity.ContentRestrictionWorkflowRecord;
import com.brineren.confluence.workflow.model.PageWorkflowInstance;
import com.brineren.confluence.workflow.model.SpaceWorkflowInstance;
import com.brineren.confluence.workflow.pageworkflows.PageWorkflowsService;
import com.brineren.confluence.workflow.restv2.accessor.WorkflowMarkupManager;
import com.brineren.confluence.workflow.spaceworkflows.SpaceWorkflowsService;
import com.brineren.confluence.workflow.supportconsole.infrastructure.CompressionUtils;
import com.brineren.confluence.workflow.usage.accessor.WorkflowsUsageReportAccessor;
import com.brineren.confluence.workflow.usage.accessor.model.MetadataWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.PageWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.RestrictionsWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.accessor.model.SpaceWorkflowReportTaskRecord;
import com.brineren.confluence.workflow.usage.model.MetadataWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.model.PageWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.model.RestrictionsContentWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.model.SpaceWorkflowReportEntry;
import com.brineren.confluence.workflow.usage.service.mapper.WorkflowsUsageTaskMapper;
import com.brineren.confluence.workflow.usage.task.model.WorkflowsUsageTask;
import com.brineren.confluence.workflow.usage.util.WorkflowsUsagePackageFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultWorkflowsUsageReportService implements WorkflowsUsageReportService
{
    static private final Logger log = LoggerFactory.getLogger(DefaultWorkflowsUsageReportService.class);

    /**
     * Timestamp pattern appended to zip names, so exports of the same type get distinct names down
     * to the second.
     */
    private final static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    private final WorkflowsUsageReportAccessor workflowsUsageReportAccessor;
    private final WorkflowsUsageTaskMapper workflowsUsageTaskMapper;
    private final PageWorkflowsService pageWorkflowsService;
    private final SpaceWorkflowsService spaceWorkflowsService;
    private final CQLSearchService cqlSearchService;
    private final WorkflowMarkupManager workflowMarkupManager;
    private final ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor;

    /**
     * Both queries take the space key through %s and cover pages and blog posts only; the first is
     * sorted newest-first, so a one-result page yields the latest modification.
     */
    private static final String
            CQL_LAST_PAGE_UPDATE = "space='%s' and (type=page OR type=blogpost) order by lastModified desc",
            CQL_TOTAL_PAGES = "space='%s' and (type=page OR type=blogpost)";

    public DefaultWorkflowsUsageReportService(WorkflowsUsageReportAccessor workflowsUsageReportAccessor,
                                              @ComponentImport LongRunningTaskManager longRunningTaskManager,
                                              PageWorkflowsService pageWorkflowsService,
                                              SpaceWorkflowsService spaceWorkflowsService,
                                              CQLSearchService cqlSearchService,
                                              WorkflowMarkupManager workflowMarkupManager,
                                              ContentRestrictionWorkflowRecordAccessor contentRestrictionWorkflowRecordAccessor)
    {
        this.workflowsUsageReportAccessor = workflowsUsageReportAccessor;
        // The task manager is not kept as a field; it is only handed to the mapper built here,
        // which every get/save task method shares.
        this.workflowsUsageTaskMapper = new WorkflowsUsageTaskMapper(longRunningTaskManager);
        this.pageWorkflowsService = pageWorkflowsService;
        this.spaceWorkflowsService = spaceWorkflowsService;
        this.cqlSearchService = cqlSearchService;
        this.workflowMarkupManager = workflowMarkupManager;
        this.contentRestrictionWorkflowRecordAccessor = contentRestrictionWorkflowRecordAccessor;
    }

    @Override
    public List<SpaceWorkflowReportEntry> getSpaceWorkflowsReport(Space space)
    {
        List<SpaceWorkflowReportEntry> reportEntries = new ArrayList<>();
        List<SpaceWorkflowInstance> spaceWorkflowInstances = this.spaceWorkflowsService.getSpaceWorkflowsBySpace(space);

        // A space with no workflow instances returns an empty list without running any CQL query.
        if (spaceWorkflowInstances.isEmpty()) {
            return reportEntries;
        }

        for (SpaceWorkflowInstance spaceWorkflowInstance : spaceWorkflowInstances) {
            SpaceWorkflowReportEntry reportEntry = SpaceWorkflowReportEntry
                    .builder()
                    .spaceWorkflowInstance(spaceWorkflowInstance)
                    .build();

            // The total count and last update depend only on the space, but they are queried once
            // per instance, so a space with three workflows runs these queries three times.
            long totalPagesInSpace = getTotalPages(space.getKey());
            reportEntry.setSpacePageCount(totalPagesInSpace);

            final Date lastPageUpdate = getLastPageUpdate(space.getKey());
            // Null means the space has no pages or blog posts; the field is then left as the
            // builder produced it.
            if (lastPageUpdate != null)
                reportEntry.setLastPageUpdateInSpace(lastPageUpdate);

            // An inactive workflow counts 0 pages. A workflow without labels covers every page, so
            // the space total is reused. Otherwise a label query does the counting: in a 40-page
            // space with labels [draft], invertLabels false counts pages labelled draft, and true
            // counts pages without that label.
            if (!spaceWorkflowInstance.isActive()) {
                reportEntry.setWorkflowPageCount(0L);
            } else {
                if (spaceWorkflowInstance.getLabels() == null || spaceWorkflowInstance.getLabels().isEmpty())
                    reportEntry.setWorkflowPageCount(totalPagesInSpace);
                else
                    reportEntry.setWorkflowPageCount(getTotalPagesWithLabel(space.getKey(), spaceWorkflowInstance.getLabels(), spaceWorkflowInstance.isInvertLabels()));
            }
            // The markup is parsed and translated for each instance; a parse or translation error
            // counts as not oversized.
            reportEntry.setCloudJSONOversized(isCloudJSONOversized(spaceWorkflowInstance));
            reportEntries.add(reportEntry);
        }

        return reportEntries;
    }

    @Override
    public List<PageWorkflowReportEntry> getActivePageWorkflowReportsBySpace(Space space) throws WorkflowException {
        // A WorkflowException from the service propagates to the caller; only active instances
        // become entries, each built by the entry's constructor.
        List<PageWorkflowInstance> pageWorkflowInstances = this.pageWorkflowsService.getPageWorkflowsBySpace(space);

        return pageWorkflowInstances
                .stream()
                .filter(PageWorkflowInstance::isActive)
                .map(PageWorkflowReportEntry::new)
                .collect(Collectors.toList());
    }

    @Override
    public WorkflowsUsageTask getPageWorkflowsUsageReportTask() {
        // Reads the stored page-report task record and maps it to the shared task model; the
        // space, restrictions and metadata getters follow the same path with their own record
        // types.
        final PageWorkflowReportTaskRecord pageWorkflowReportTaskRecord = this.workflowsUsageReportAccessor.getPageWorkflowsReportTaskRecord();

        return this.workflowsUsageTaskMapper.fromPageWorkflowsRecordToModel(pageWorkflowReportTaskRecord);
    }

    @Override
    public void savePageWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask) {
        // The mapper turns the model into the page record before the accessor stores it; the other
        // save methods mirror this with their own record types.
        final PageWorkflowReportTaskRecord pageWorkflowReportTaskRecord = this.workflowsUsageTaskMapper.fromModelToPageWorkflowsRecord(workflowsUsageTask);

        this.workflowsUsageReportAccessor.savePageWorkflowsReportTaskRecord(pageWorkflowReportTaskRecord);
    }

    @Override
    public WorkflowsUsageTask getSpaceWorkflowsUsageReportTask() {
        final SpaceWorkflowReportTaskRecord spaceWorkflowReportTaskRecord = this.workflowsUsageReportAccessor.getSpaceWorkflowsReportTaskRecord();

        return this.workflowsUsageTaskMapper.fromSpaceWorkflowsRecordToModel(spaceWorkflowReportTaskRecord);
    }

    @Override
    public void saveSpaceWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask) {
        final SpaceWorkflowReportTaskRecord spaceWorkflowReportTaskRecord = this.workflowsUsageTaskMapper.fromModelToSpaceWorkflowsRecord(workflowsUsageTask);

        this.workflowsUsageReportAccessor.saveSpaceWorkflowsReportTaskRecord(spaceWorkflowReportTaskRecord);
    }

    @Override
    public Path getCsvFile(String type) throws IOException {
        // type must be non-null because it is upper-cased. For example, "space" names the file
        // SPACE_WORKFLOWS_USAGE_REPORT_ followed by the timestamp and .zip, created under the
        // shared zip directory.
        final Path zipPath = WorkflowsUsagePackageFile.generateFile(WorkflowsUsagePackageFile.getWorkflowsUsageZipPath(), String.format("%s_WORKFLOWS_USAGE_REPORT", type.toUpperCase()) + "_" + FORMATTER.format(LocalDateTime.now()) + ".zip");

        // Compresses whatever is already under the type's base path; this method writes no report
        // data itself.
        CompressionUtils.compressToZip(WorkflowsUsagePackageFile.getWorkflowsUsageBasePath(type), zipPath);

        return zipPath;
    }

    @Override
    public WorkflowsUsageTask getRestrictionsWorkflowUsageReportTask() {
        final RestrictionsWorkflowReportTaskRecord restrictionsWorkflowsReportTaskRecord = this.workflowsUsageReportAccessor.getRestrictionsWorkflowsReportTaskRecord();

        return this.workflowsUsageTaskMapper.fromRestrictionsWorkflowsRecordToModel(restrictionsWorkflowsReportTaskRecord);
    }

    @Override
    public void saveRestrictionsWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask) {
        final RestrictionsWorkflowReportTaskRecord pageWorkflowReportTaskRecord = this.workflowsUsageTaskMapper.fromModelToRestrictionsWorkflowsRecord(workflowsUsageTask);

        this.workflowsUsageReportAccessor.saveRestrictionsWorkflowsReportTaskRecord(pageWorkflowReportTaskRecord);
    }

    @Override
    public void saveMetadataWorkflowsUsageReportTask(WorkflowsUsageTask workflowsUsageTask) {
        final MetadataWorkflowReportTaskRecord metadataWorkflowReportTaskRecord = this.workflowsUsageTaskMapper.fromModelToMetadataRecord(workflowsUsageTask);

        this.workflowsUsageReportAccessor.saveMetadataReportTaskRecord(metadataWorkflowReportTaskRecord);
    }

    @Override
    public WorkflowsUsageTask getMetadataUsageReportTask() {
        final MetadataWorkflowReportTaskRecord metadataWorkflowReportTaskRecord = this.workflowsUsageReportAccessor.getMetadataWorkflowReportTaskRecord();

        return this.workflowsUsageTaskMapper.fromMetadataWorkflowsRecordToModel(metadataWorkflowReportTaskRecord);
    }

    @Override
    public List<MetadataWorkflowReportEntry> getMetadataWorkflowsReport() {
        // The metadata report is returned as the accessor builds it, with no mapping or filtering.
        return this.workflowsUsageReportAccessor.getMetadataWorkflowsReport();
    }

    @Override
    public List<RestrictionsContentWorkflowReportEntry> getRestrictionsContentWorkflowsReport(List<String> spaceKeys) {
        // Direct restriction records come first, and inherited ones are appended to the same list.
        // No de-duplication is done, so a record returned by both queries maps to two entries.
        List<ContentRestrictionWorkflowRecord> restrictionsContentWorkflowReportEntries = this.contentRestrictionWorkflowRecordAccessor.findAllContentRestrictionSpaceWorkflows(spaceKeys);

        restrictionsContentWorkflowReportEntries.addAll(this.contentRestrictionWorkflowRecordAccessor.findAllContentInheritedRestrictionSpaceWorkflows(spaceKeys));

        return restrictionsContentWorkflowReportEntries
                .stream()
                .map(RestrictionsContentWorkflowReportEntry::map)
                .collect(Collectors.toList());
    }

    /**
     * Returns the last-modified time of the newest page or blog post in the space, or null when
     * the space has none.
     */
    private Date getLastPageUpdate(String spaceKey)
    {
        final String cql = String.format(CQL_LAST_PAGE_UPDATE, spaceKey);
        // Page request (0, 1) fetches only the top result, and the "version" expansion is
        // requested so getVersion is populated for the date lookup.
        final PageResponse<Content> results = this.cqlSearchService.searchContent(cql, new SimplePageRequest(0, 1), CQLExpansionParser.parse(StringUtils.join(Collections.singletonList("version"), ",")));

        if (!results.getResults().isEmpty()) {
            final Content content = results.getResults().get(0);
            return VersionConf9Compatibility.getWhen(content.getVersion());
        }

        return null;
    }

    /**
     * Uses countContent rather than a search, so the result is the number of matching pages and
     * blog posts without loading any content.
     */
    private Long getTotalPagesWithLabel(String spaceKey, List<Label> labels, boolean invertLabels) {
        String cql = buildCqlWithLabels(spaceKey, labels, invertLabels);

        return (long) this.cqlSearchService.countContent(cql);
    }

    /**
     * Builds an inclusion or exclusion query over the label names. Backslashes are doubled before
     * quotes are escaped, so the backslash added in front of a quote is not doubled again: the
     * names team's and a\b join as 'team\'s','a\\b'.
     */
    private String buildCqlWithLabels(String spaceKey, List<Label> labels, boolean invertLabels) {
        // label names are quoted CQL literals, so backslashes and quotes are escaped
        String joinedLabels = labels
                .stream()
                .map(label -> String.format("'%s'", label.getName().replace("\\", "\\\\").replace("'", "\\'")))
                .collect(Collectors.joining(","));

        // invertLabels false matches pages carrying any listed label; true matches pages carrying
        // none of them.
        if (!invertLabels) {
            return String.format("space='%s' and (type=page OR type=blogpost) and label in (%s)", spaceKey, joinedLabels);
        }

        return String.format("space='%s' and (type=page OR type=blogpost) and label not in (%s)", spaceKey, joinedLabels);
    }

    private Long getTotalPages(String spaceKey)
    {
        final String cql = String.format(CQL_TOTAL_PAGES, spaceKey);

        return (long) this.cqlSearchService.countContent(cql);
    }

    /**
     * Returns true only when the translated workflow passes schema validation and its serialized
     * JSON is at least 30 KB; schema errors or a WorkflowException yield false.
     */
    private boolean isCloudJSONOversized(SpaceWorkflowInstance spaceWorkflowInstance)
    {
        try {
            Workflow workflow = workflowMarkupManager.parseFromWikiMarkup(spaceWorkflowInstance.getMarkup());
            final CloudTranslation cloudTranslation = workflowMarkupManager.getCloudTranslation(workflow);
            final String jsonWorkflow = new JSONObject(cloudTranslation.getWorkflow()).toString();
            // Validation runs against the bundled cloud schema resource; any error message present
            // means the workflow is reported as not oversized.
            final Optional<String> hasErrorsCloudJson = workflowMarkupManager.validateJsonMarkup(new JSONObject(cloudTranslation.getWorkflow()).toString(), "/workflows/cloud-schema-workflow.json");

            if(!hasErrorsCloudJson.isEmpty())
                return false;

            //checking cloud JSON limit: 30 KB
            int sizeInBytes = jsonWorkflow.getBytes(StandardCharsets.UTF_8).length;

            // Size is measured in UTF-8 bytes, not characters: 30 * 1024 = 30720, so 30719 bytes
            // returns false and 30720 returns true.
            if(sizeInBytes < 30 * 1024)
                return false;
        }
        catch (WorkflowException e) {
            log.error("Error checking cloud json markup size limit", e);
            return false;
        }

        return true;
    }
}

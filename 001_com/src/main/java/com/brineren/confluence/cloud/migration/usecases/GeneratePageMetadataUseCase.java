/*
 * Reads every stored metadata record of a space inside a read-only transaction and turns each into
 * a Metadata item with the key prefix stripped. The items are grouped by the page or blog post
 * they belong to. When both flags are set, each item whose name matches a page-editable workflow
 * parameter is given a group or user parameter type. The Metadata objects are changed in place, so
 * the map that is returned already carries those types.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.cloud.migration.entity.domain.metadata.Metadata;
import com.brineren.confluence.cloud.migration.usecases.contracts.GeneratePageMetadataMigrationData;
import com.brineren.confluence.cloud.migration.usecases.repository.MetadataRepository;
import com.brineren.confluence.cloud.migration.usecases.repository.entity.MetadataRecord;
import com.brineren.confluence.util.ReadWriteTransactionService;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.PageWorkflowParameter;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.confluence.workflow.model.WorkflowParameter;
import com.brineren.workflow.model.WorkflowParameterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GeneratePageMetadataUseCase implements GeneratePageMetadataMigrationData {

    private static final Logger log = LoggerFactory.getLogger(GeneratePageMetadataUseCase.class);
    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final MetadataRepository metadataRepository;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final WorkflowAccessor workflowAccessor;
    private final InternalWorkflowParameterManager internalWorkflowParameterManager;
    /**
     * Stripped from each stored key by length, so a key of metadata.owner becomes owner. Every key
     * must be at least this long, or substring throws.
     */
    private static final String METADATA_PREFIX = "metadata.";

    public GeneratePageMetadataUseCase(@ComponentImport SpaceManager spaceManager,
                                       MetadataRepository metadataRepository,
                                       ReadWriteTransactionService readWriteTransactionService,
                                       PageManager pageManager,
                                       WorkflowAccessor workflowAccessor,
                                       InternalWorkflowParameterManager internalWorkflowParameterManager) {
        this.spaceManager = spaceManager;
        this.metadataRepository = metadataRepository;
        this.readWriteTransactionService = readWriteTransactionService;
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
        this.internalWorkflowParameterManager = internalWorkflowParameterManager;

    }

    @Override
    public Map<AbstractPage, List<Metadata>> generatePageMetadata(String spaceKey, boolean setWorkflowParameters, boolean hasWorkflows) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            log.warn("No space found to retrieve the content metadata for the space key {}", spaceKey);
            return null;
        }

        // The fourth constructor argument is the type. It starts as null and is set later only by
        // processWorkflowParameters.
        List<Metadata> metadata = readWriteTransactionService.executeInReadOnlyTransaction(() -> {
            List<MetadataRecord> records = metadataRepository.findAllMetadataBySpace(space);

            List<Metadata> mappedMetadata = new ArrayList<>();
            records.forEach(record -> mappedMetadata.add(new Metadata(
                    record.getContentId(),
                    record.getKey().substring(METADATA_PREFIX.length()),
                    record.getValue(),
                    null
            )));

            return mappedMetadata;
        });

        // A null from the transaction service is treated as an empty list, so grouping still
        // returns an empty map.
        if (metadata == null) {
            metadata = Collections.emptyList();
        }

        Map<AbstractPage, List<Metadata>> metadataByContent = groupMetadataByContent(metadata);

        // Parameter types are applied only when both flags are true; otherwise every item keeps a
        // null type.
        if (hasWorkflows && setWorkflowParameters) {
            processWorkflowParameters(metadataByContent);
        }

        return metadataByContent;
    }

    /**
     * Metadata whose content no longer resolves is dropped, and each remaining item resolves its
     * content twice, once to filter and once to group. LinkedHashMap keeps the contents in the
     * order they are first met.
     */
    private Map<AbstractPage, List<Metadata>> groupMetadataByContent(List<Metadata> metadata) {

        return metadata.stream()
                .filter(m -> pageManager.getAbstractPage(m.getContentId()) != null)
                .collect(Collectors.groupingBy(
                        m -> pageManager.getAbstractPage(m.getContentId()),
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
    }

    private void processWorkflowParameters(Map<AbstractPage, List<Metadata>> metadataByContent) {
        metadataByContent.forEach((page, metadataList) -> {
            if (page == null) {
                return;
            }

            PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
            if (pageWorkflows == null) {
                return;
            }

            // Only page-editable parameters are considered. If two of them share a name, the first
            // one is kept.
            PageWorkflowParameters parameters = internalWorkflowParameterManager.getPageWorkflowParameters(pageWorkflows);
            if (parameters != null && !parameters.isEmpty()) {
                Map<String, PageWorkflowParameter> editableParametersByName = parameters.stream()
                        .filter(WorkflowParameter::isPageEditable)
                        .collect(Collectors.toMap(
                                WorkflowParameter::getName,
                                param -> param,
                                (existing, replacement) -> existing
                        ));

                // Metadata is matched to parameters by name alone. For example, an item named
                // approvers that matches an editable USER parameter becomes
                // WORKFLOW_PARAMETER_USER, and a match of any type other than GROUP or USER leaves
                // the type null.
                metadataList.forEach(metadataItem -> {
                    if (editableParametersByName.containsKey(metadataItem.getName())) {
                        PageWorkflowParameter editableParameter = editableParametersByName.get(metadataItem.getName());
                        if (editableParameter != null) {
                            if (WorkflowParameterType.GROUP.equals(editableParameter.getType())) {
                                metadataItem.setType(Metadata.ContentType.WORKFLOW_PARAMETER_GROUP);
                            } else if (WorkflowParameterType.USER.equals(editableParameter.getType())) {
                                metadataItem.setType(Metadata.ContentType.WORKFLOW_PARAMETER_USER);
                            }

                        }
                    }
                });
            }
        });
    }
}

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

/**
 * Collects the stored key/value metadata of a space, grouped by page. For pages with workflows it
 * can also tag entries that are editable workflow parameters.
 */
@Component
public class GeneratePageMetadataUseCase implements GeneratePageMetadataMigrationData {
    private static final Logger log = LoggerFactory.getLogger(GeneratePageMetadataUseCase.class);

    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final MetadataRepository metadataRepository;
    private final ReadWriteTransactionService readWriteTransactionService;
    private final WorkflowAccessor workflowAccessor;
    private final InternalWorkflowParameterManager internalWorkflowParameterManager;

    private static final String METADATA_PREFIX = "metadata.";

    public GeneratePageMetadataUseCase(@ComponentImport SpaceManager spaceManager,
                                       MetadataRepository metadataRepository,
                                       ReadWriteTransactionService readWriteTransactionService,
                                       PageManager pageManager, WorkflowAccessor workflowAccessor, InternalWorkflowParameterManager internalWorkflowParameterManager) {
        this.spaceManager = spaceManager;
        this.metadataRepository = metadataRepository;
        this.readWriteTransactionService = readWriteTransactionService;
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
        this.internalWorkflowParameterManager = internalWorkflowParameterManager;
    }

    /**
     * Generates and retrieves metadata associated with content in the specified space.
     * The method fetches metadata records from the repository, groups them by their
     * associated content, and optionally processes workflow parameters if required.
     *
     * @param spaceKey the key representing the space from which metadata is to be retrieved
     * @return a map where each key is an {@code AbstractPage} representing a content page,
     *         and the corresponding value is a list of {@code Metadata} objects associated
     *         with that page. Returns {@code null} if the space is not found.
     */
    @Override
    public Map<AbstractPage,List<Metadata>> generatePageMetadata(String spaceKey, boolean setWorkflowParameters, boolean hasWorkflows) {
        Space space = this.spaceManager.getSpace(spaceKey);
        // An unknown space gives null rather than an empty map, so callers must check for it.
        if (space == null) {
            log.warn("No space found to retrieve the content metadata for the space key {}", spaceKey);
            return null;
        }

        List<Metadata> metadata = this.readWriteTransactionService.executeInReadOnlyTransaction(() -> {
            List<MetadataRecord> records = this.metadataRepository.findAllMetadataBySpace(space);

            List<Metadata> _metadata = new ArrayList<>();

            // Every key must start with the prefix, because its 9 characters are cut off
            // unchecked: "metadata.owner" becomes "owner". The type is left null here and only set
            // later by processWorkflowParameters.
            records.forEach(m -> _metadata.add(new Metadata(m.getContentId(), m.getKey().substring(METADATA_PREFIX.length()), m.getValue(), null)));

            return _metadata;
        });

        // A null result from the transaction is treated as no metadata, so the result is then an
        // empty map.
        if (metadata == null) {
            metadata = Collections.emptyList();
        }

        Map<AbstractPage, List<Metadata>> metadataByContent = groupMetadataByContent(metadata);

        // Both flags must be true. Otherwise every Metadata keeps a null type.
        if (hasWorkflows && setWorkflowParameters) {
            processWorkflowParameters(metadataByContent);
        }

        return metadataByContent;
    }

    /**
     * Groups a list of {@code Metadata} objects by their associated content, represented as {@code AbstractPage}.
     * The resulting grouping is a map where each key is an {@code AbstractPage} and the value is a list of
     * {@code Metadata} objects associated with the corresponding content.
     *
     * @param metadata a list of {@code Metadata} objects to be grouped by their associated {@code AbstractPage}
     * @return a map containing the grouped {@code Metadata} list for each corresponding {@code AbstractPage}
     */
    private Map<AbstractPage, List<Metadata>> groupMetadataByContent(List<Metadata> metadata) {
        // Content that no longer exists is grouped under a null key
        Map<AbstractPage, List<Metadata>> grouped = new LinkedHashMap<>();
        // The page is looked up once per record, not once per content id. LinkedHashMap keeps
        // pages in the order they are first seen and accepts the null key.
        metadata.forEach(m -> grouped
                .computeIfAbsent(this.pageManager.getAbstractPage(m.getContentId()), page -> new ArrayList<>())
                .add(m));
        return grouped;
    }

    /**
     * Processes workflow parameters associated with metadata for each content page and updates
     * the metadata entries' types if they match the workflow parameter configurations. Specifically,
     * it checks each workflow parameter and binds metadata entries accordingly for USER or GROUP
     * parameter types. The method modifies the provided map in-place.
     *
     * @param metadataByContent a map where each key is an {@code AbstractPage} representing a content page,
     *                          and each value is a list of {@code Metadata} objects associated with the page.
     *                          The {@code Metadata} objects will have their types adjusted based on the workflow
     *                          parameter configurations.
     */
    private void processWorkflowParameters(Map<AbstractPage, List<Metadata>> metadataByContent) {
        metadataByContent.forEach((key, value) -> {
            // Entries of content that no longer exists are left untyped.
            if (key == null) return;

            PageWorkflows result = this.workflowAccessor.getPageWorkflows(key);
            if (result == null) return;

            PageWorkflowParameters parameters = this.internalWorkflowParameterManager.getPageWorkflowParameters(result);
            // With no parameters, the page's metadata keeps its null type.
            if ( parameters == null || parameters.isEmpty()) return;

            // Filter the parameters to only include those that are editable on the page
            // and store them in a map for quick lookup
            // This allows us to efficiently check if a metadata entry corresponds to an editable workflow parameter
            Map<String, PageWorkflowParameter> editableParametersByName = parameters.stream()
                    .filter(WorkflowParameter::isPageEditable)
                    .collect(Collectors.toMap(
                            PageWorkflowParameter::getName,
                            p -> p,
                            (first, second) -> first
                    ));

            //Get all metadata from one content
            value.forEach(m -> {
                // Names match exactly against the metadata key without its prefix. When editable
                // parameters share a name, the first one wins, which also keeps toMap from
                // throwing on duplicates.
                if (editableParametersByName.containsKey(m.getName())) {
                    PageWorkflowParameter p = editableParametersByName.get(m.getName());

                    if (p != null) {
                        // Only GROUP and USER parameters change the type, and any other parameter
                        // type leaves it untouched.
                        if (WorkflowParameterType.GROUP.equals(p.getType())) {
                            m.setType(Metadata.ContentType.WORKFLOW_PARAMETER_GROUP);
                        } else if (WorkflowParameterType.USER.equals(p.getType())) {
                            m.setType(Metadata.ContentType.WORKFLOW_PARAMETER_USER);
                        }
                    }
                }
            });
        });
    }
}

package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.service.DefaultCloudMigrationContentService;
import com.brineren.confluence.cloud.migration.usecases.contracts.ValidatePreFlightCheck;
import com.brineren.confluence.workflow.accesor.entity.ContentActivityCSVWorkflowRecord;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Each check is delegated unchanged to DefaultCloudMigrationContentService.
 */
@Component
public class ValidatePreFlightCheckUseCase implements ValidatePreFlightCheck {

    private final DefaultCloudMigrationContentService defaultCloudMigrationContentService;

    public ValidatePreFlightCheckUseCase(DefaultCloudMigrationContentService defaultCloudMigrationContentService) {
        this.defaultCloudMigrationContentService = defaultCloudMigrationContentService;
    }

    @Override
    public boolean existsContentWithRestrictions(List<String> spaceKeys){
        return defaultCloudMigrationContentService.existsContentWithRestrictions(spaceKeys);
    }

    /**
     * Retrieve a list of content without an attached metadata CSV in the given spaces
     * @param spaceKeys: List of space keys
     * @return List of contents without an attached metadata CSV
     */
    @Override
    public List<ContentActivityCSVWorkflowRecord> getContentWithNoCSVAttachment(List<String> spaceKeys){
        // Delegates to getSpacesWithNoExportMetadata, which returns content records rather than
        // spaces.
        return defaultCloudMigrationContentService.getSpacesWithNoExportMetadata(spaceKeys);
    }

    /**
     * Check if a space has at least one page with a page workflow
     * @param spaceKey: Key of the space
     * @return true if the space has pages with page workflow, false otherwise
     */
    @Override
    public boolean hasContentWithPageWorkflows(String spaceKey){
        // True only if the service finds at least one page in the space with a page workflow.
        return defaultCloudMigrationContentService.hasPagesWithPageWorkflow(spaceKey);
    }
}

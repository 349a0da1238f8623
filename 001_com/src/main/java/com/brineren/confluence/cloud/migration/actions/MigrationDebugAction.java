/*
 * Confluence action that builds a debug snapshot of the cloud migration for one page or one space.
 * The container injects the processors, managers and workflow service through the setters, and
 * request binding sets pageId or spaceKey before execute runs. execute checks the license and asks
 * each migration processor for a debug Migration. It then serializes each Migration to JSON with
 * one ObjectMapper and stores the strings in fields the view reads through the getters. pageId
 * takes precedence over spaceKey, and when licensed with neither set, every output becomes the
 * JSON text null.
 */
package com.brineren.confluence.cloud.migration.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Migration;
import com.brineren.confluence.cloud.migration.entity.domain.migration.State;
import com.brineren.confluence.cloud.migration.usecases.MetadataMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.ContentMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.GlobalMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.contracts.SpaceMigrationProcessor;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jacksonMixins.MigrationStateMixin;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowService;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class MigrationDebugAction extends ConfluenceActionSupport {
    private static final Logger log = LoggerFactory.getLogger(MigrationDebugAction.class);
    private ContentMigrationProcessor pageActivityMigrationProcessor;
    private ContentMigrationProcessor csvActivityMigrationProcessor;
    private SpaceMigrationProcessor spaceWorkflowMigrationProcessor;
    private GlobalMigrationProcessor globalWorkflowMigrationProcessor;
    private MetadataMigrationProcessor metadataMigrationProcessor;
    private AdhocWorkflowsLicenseManager licenseManager;
    private PageManager pageManager;
    private WorkflowService workflowService;
    /**
     * These fields hold the JSON results for the view. All but csvResult also have setters, so
     * they can hold request values until execute overwrites them.
     */
    private String migrationStr;
    private String csvResult;
    private String spaceWorkflow;
    private String globalWorkflow;
    private String metadata;
    /**
     * pageId selects page mode and wins if both are set; spaceKey is used only when pageId is
     * null.
     */
    private String spaceKey;
    private Long pageId;

    @Override
    public String execute()
    {
        // Without a license only migrationStr and spaceWorkflow get the message, the other outputs
        // keep what they held, and the action still returns success.
        if (!licenseManager.isLicensed())
        {
            migrationStr="Invalid license";
            spaceWorkflow="Invalid license";
            return "success";
        }
        try
        {
            // Each Migration starts null, so any processor not called in the chosen mode
            // serializes as the JSON text null.
            Migration pageActivityMigration = null, spaceWorkflowMigration = null, csvActivityMigration = null, globalWorkflowMigration = null, metadataMigration = null;
            ObjectMapper mapper=new ObjectMapper();
            //Migration page
            if(pageId != null) {
                AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
                // An unknown page id stops early with a message in migrationStr and no other
                // output set.
                if(abstractPage == null){
                    migrationStr = "Page id does not exist";
                    return "success";
                }
                pageActivityMigration= pageActivityMigrationProcessor.debug(abstractPage);
                spaceWorkflowMigration = spaceWorkflowMigrationProcessor.debug(abstractPage);
                csvActivityMigration = csvActivityMigrationProcessor.debug(abstractPage);
                // The global processor takes no page or space, so both modes call it the same way.
                globalWorkflowMigration = globalWorkflowMigrationProcessor.debug();
                metadataMigration = metadataMigrationProcessor.debug(abstractPage);
            }else if(spaceKey!= null){
                //Debug the space only if it has a workflow
                List<String> spacesWithWorkflow = workflowService.getSpacesWithWorkflows(Set.of(spaceKey));
                // The processors receive only what getSpacesWithWorkflows returned for the single
                // key. The CSV processor is not called in this mode, so csvResult ends as null.
                pageActivityMigration = pageActivityMigrationProcessor.debug(spacesWithWorkflow);
                spaceWorkflowMigration = spaceWorkflowMigrationProcessor.debug(spacesWithWorkflow);
                globalWorkflowMigration = globalWorkflowMigrationProcessor.debug();
                metadataMigration = metadataMigrationProcessor.debug(spacesWithWorkflow);
            }

            // Both settings must come before the writes: NON_NULL drops null fields inside each
            // Migration, and the mixin applies MigrationStateMixin's annotations to State.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.addMixIn(State.class, MigrationStateMixin.class);
            migrationStr=mapper.writeValueAsString(pageActivityMigration);
            spaceWorkflow = mapper.writeValueAsString(spaceWorkflowMigration);
            globalWorkflow = mapper.writeValueAsString(globalWorkflowMigration);
            csvResult=mapper.writeValueAsString(csvActivityMigration);
            metadata = mapper.writeValueAsString(metadataMigration);
        } catch (Exception e)
        {
            // Any processor or serialization failure is rethrown unchecked, with the original as
            // cause, instead of returning success.
            throw new RuntimeException(e);
        }
        return "success";
    }

    /**
     * True only for users with ADMINISTER on the whole application, checked through the
     * permissionManager inherited from ConfluenceActionSupport.
     */
    public boolean isPermitted()
    {
        return permissionManager.hasPermission( getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION );
    }

    @ParameterSafe
    public void setMigrationStr(String migrationStr)
    {
        this.migrationStr=migrationStr;
    }

    @ParameterSafe
    public void setSpaceWorkflow(String spaceWorkflow)
    {
        this.spaceWorkflow=spaceWorkflow;
    }

    @ParameterSafe
    public void setGlobalWorkflow(String globalWorkflow) {
        this.globalWorkflow = globalWorkflow;
    }

    @ParameterSafe
    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    @ParameterSafe
    public void setSpaceKey(String spaceKey)
    {
        this.spaceKey=spaceKey;
    }

    @ParameterSafe
    public void setPageId(Long pageId) { this.pageId=pageId; }

    public void setPageActivityMigrationProcessor(@Qualifier("pageActivityMigrationProcessor") ContentMigrationProcessor pageActivityMigrationProcessor)
    {
        this.pageActivityMigrationProcessor = pageActivityMigrationProcessor;
    }

    public void setCsvActivityMigrationProcessor(@Qualifier("csvActivityMigrationProcessor") ContentMigrationProcessor csvActivityMigrationProcessor)
    {
        this.csvActivityMigrationProcessor = csvActivityMigrationProcessor;
    }
    public void setSpaceWorkflowMigrationProcessor(@Qualifier("spaceWorkflowMigrationProcessor") SpaceMigrationProcessor spaceWorkflowMigrationProcessor)
    {
        this.spaceWorkflowMigrationProcessor = spaceWorkflowMigrationProcessor;
    }

    public void setGlobalWorkflowMigrationProcessor(@Qualifier("globalWorkflowMigrationProcessor") GlobalMigrationProcessor globalWorkflowMigrationProcessor) {
        this.globalWorkflowMigrationProcessor = globalWorkflowMigrationProcessor;
    }

    public void setMetadataMigrationProcessor(@Qualifier("metadataMigrationProcessor") MetadataMigrationProcessor metadataMigrationProcessor) {
        this.metadataMigrationProcessor = metadataMigrationProcessor;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    /**
     * Each getter returns null until execute or a setter fills its field.
     */
    public String getMigrationStr()
    {
        return migrationStr;
    }

    public String getCsvResult()
    {
        return csvResult;
    }

    public String getSpaceWorkflow()
    {
        return spaceWorkflow;
    }

    public String getGlobalWorkflow() {
        return globalWorkflow;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getSpaceKey()
    {
        return spaceKey;
    }

    public Long getPageId() {
        return pageId;
    }

}

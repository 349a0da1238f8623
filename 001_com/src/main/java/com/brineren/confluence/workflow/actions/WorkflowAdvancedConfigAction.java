/*
 * Backs an admin screen that shows and edits nine numeric tuning values held by the advanced
 * configuration manager. The framework binds request parameters into the int fields through the
 * annotated setters, then runs one of three entry points. View copies the stored values into the
 * fields for read-only display. Edit does the same but keeps the form editable. Save writes the
 * bound fields to the manager only when a confirm parameter was sent, compares string snapshots of
 * the stored values taken before and after writing, and publishes an update event carrying both
 * snapshots when they differ.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.GroupManager;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowAdvancedConfigurationManager;
import com.brineren.confluence.workflow.events.admin.WorkflowAdvancedConfigurationUpdatedEventImpl;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowAdvancedConfigAction extends ConfluenceActionSupport
{
    private static final Logger log = LoggerFactory.getLogger(WorkflowAdvancedConfigAction.class);

    private WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager;
    private AdhocWorkflowsLicenseManager licenseManager;

    @ComponentImport
    private EventPublisher eventPublisher;
    @ComponentImport
    private GroupManager groupManager;

    /**
     * Only its presence matters: save treats any non-null value, even an empty string, as the
     * go-ahead to write.
     */
    private String confirm;

    /**
     * Starts true so a fresh action renders as a form; view turns it off, while edit and save turn
     * it back on.
     */
    private boolean editMode = true;

    /**
     * Null after a successful save; set to a fixed text for the page when writing to the manager
     * throws.
     */
    private String errorMessage;

    /**
     * Form copies of the stored values: filled from the manager by view and from the request
     * through the setters, and written back to the manager only by save.
     */
    private int cacheProductionWorkflows;
    private int cacheGlobalWorkflows;
    private int cacheGlobalWorkflowNames;
    private int userSearchMinCharacters;
    private int dataExtractorBatch;
    private int expirationJobBatch;
    private int maxHandledUsers;
    private int maxAllowedApproversToShow;
    private int searchLimit;

    private static final String DOC_URL = "https://docs.example/doc/advancedconfiguration";

    /**
     * Loads every stored value into the fields and switches to read-only display. Save also ends
     * here, so after writing the page shows what the manager holds rather than what was posted.
     */
    public String view()
    {
        this.editMode = false;
        this.cacheGlobalWorkflowNames = this.workflowAdvancedConfigurationManager.getCacheGlobalWorkflowNames();
        this.cacheGlobalWorkflows = this.workflowAdvancedConfigurationManager.getCacheGlobalWorkflows();
        this.cacheProductionWorkflows = this.workflowAdvancedConfigurationManager.getCacheProductionWorkflows();
        this.userSearchMinCharacters = this.workflowAdvancedConfigurationManager.getUserSearchMinCharacters();
        this.dataExtractorBatch = this.workflowAdvancedConfigurationManager.getDataExtractorBatchSize();
        this.expirationJobBatch = this.workflowAdvancedConfigurationManager.getExpirationJobBatchSize();
        this.maxHandledUsers = this.workflowAdvancedConfigurationManager.getMaxHandledUsers();
        this.maxAllowedApproversToShow = this.workflowAdvancedConfigurationManager.getMaxAllowedApproversToShow();
        this.searchLimit = this.workflowAdvancedConfigurationManager.getSearchLimit();
        return SUCCESS;
    }

    public String edit()
    {
        // Reuses view to load the current values, then reverses its read-only switch; this must
        // come after view because view sets editMode to false.
        view();
        this.editMode = true;
        return SUCCESS;
    }

    public String save()
    {
        this.editMode = true;
        // Without confirm nothing is written, and the form shows the values bound from the
        // request, or 0 for any parameter not sent, since the fields are never loaded from the
        // manager on this path.
        if (this.confirm == null) {
            return SUCCESS;
        }

        // Taken from the manager before any setter runs, so it holds the previously stored values.
        Map<String, String> existingConfig = createConfigMap();

        try
        {
            // Each call writes one value in turn; if one throws, the values written before it stay
            // applied and the catch runs without publishing an event.
            this.workflowAdvancedConfigurationManager.setCacheProductionWorkflows(this.cacheProductionWorkflows);
            this.workflowAdvancedConfigurationManager.setCacheGlobalWorkflows(this.cacheGlobalWorkflows);
            this.workflowAdvancedConfigurationManager.setCacheGlobalWorkflowNames(this.cacheGlobalWorkflowNames);
            this.workflowAdvancedConfigurationManager.setUserSearchMinCharacters(this.userSearchMinCharacters);
            this.workflowAdvancedConfigurationManager.setDataExtractorBatchSize(this.dataExtractorBatch);
            this.workflowAdvancedConfigurationManager.setExpirationJobBatchSize(this.expirationJobBatch);
            this.workflowAdvancedConfigurationManager.setMaxHandledUsers(this.maxHandledUsers);
            this.workflowAdvancedConfigurationManager.setMaxAllowedApproversToShow(this.maxAllowedApproversToShow);
            this.workflowAdvancedConfigurationManager.setSearchLimit(this.searchLimit);
            this.errorMessage = null;

            // Read back from the manager rather than from the fields, so the snapshot reflects
            // what was actually stored. If only searchLimit moves from 50 to 100, the two maps
            // differ in that one key and a single event carries "50" and "100"; resubmitting
            // unchanged values publishes nothing.
            Map<String, String> newConfig = createConfigMap();
            if (!existingConfig.equals(newConfig)) {
                this.eventPublisher.publish(new WorkflowAdvancedConfigurationUpdatedEventImpl(existingConfig, newConfig));
            }
        }
        catch (Exception e)
        {
            // Logs the stack trace, gives the page a generic message, and calls edit so the form
            // reloads the stored values in place of those posted; the method then returns ERROR
            // instead of SUCCESS.
            log.error("", e);
            this.editMode = true;
            this.errorMessage = "Internal error, check server logs";
            edit();
            return ERROR;
        }
        return view();
    }

    /**
     * Snapshot of all nine stored values used for the before/after comparison and the event.
     * Values pass through String.valueOf, so equality compares decimal text; HashMap keeps no key
     * order.
     */
    private Map<String, String> createConfigMap()
    {
        Map<String, String> configMap = new HashMap<>();
        configMap.put("cacheProductionWorkflows", String.valueOf(this.workflowAdvancedConfigurationManager.getCacheProductionWorkflows()));
        configMap.put("cacheGlobalWorkflows", String.valueOf(this.workflowAdvancedConfigurationManager.getCacheGlobalWorkflows()));
        configMap.put("cacheWorkflowNames", String.valueOf(this.workflowAdvancedConfigurationManager.getCacheGlobalWorkflowNames()));
        configMap.put("userSearchMinCharacters", String.valueOf(this.workflowAdvancedConfigurationManager.getUserSearchMinCharacters()));
        configMap.put("dataExtractorBatch", String.valueOf(this.workflowAdvancedConfigurationManager.getDataExtractorBatchSize()));
        configMap.put("expirationJobBatch", String.valueOf(this.workflowAdvancedConfigurationManager.getExpirationJobBatchSize()));
        configMap.put("maxHandledUsers", String.valueOf(this.workflowAdvancedConfigurationManager.getMaxHandledUsers()));
        configMap.put("maxAllowedApproversToShow", String.valueOf(this.workflowAdvancedConfigurationManager.getMaxAllowedApproversToShow()));
        configMap.put("searchLimit", String.valueOf(this.workflowAdvancedConfigurationManager.getSearchLimit()));
        return configMap;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    /**
     * Delegates to the license manager, so setLicenseManager must have been called before the page
     * reads this.
     */
    public String getWorkflowLicenseMessageHtml() {
        return this.licenseManager.getLicenseStatus().getMessageHtml();
    }

    /**
     * Fixed documentation address handed to the page.
     */
    public String getDocoUrl()
    {
        return DOC_URL;
    }

    @ParameterSafe
    public void setCacheProductionWorkflows(int cacheProductionWorkflows) {
        this.cacheProductionWorkflows = cacheProductionWorkflows;
    }

    @ParameterSafe
    public void setCacheGlobalWorkflows(int cacheGlobalWorkflows) {
        this.cacheGlobalWorkflows = cacheGlobalWorkflows;
    }

    @ParameterSafe
    public void setCacheGlobalWorkflowNames(int cacheGlobalWorkflowNames) {
        this.cacheGlobalWorkflowNames = cacheGlobalWorkflowNames;
    }

    @ParameterSafe
    public void setUserSearchMinCharacters(int userSearchMinCharacters) {
        this.userSearchMinCharacters = userSearchMinCharacters;
    }

    @ParameterSafe
    public void setDataExtractorBatch(int dataExtractorBatch) {
        this.dataExtractorBatch = dataExtractorBatch;
    }

    @ParameterSafe
    public void setExpirationJobBatch(int expirationJobBatch) {
        this.expirationJobBatch = expirationJobBatch;
    }

    @ParameterSafe
    public void setMaxHandledUsers(int maxHandledUsers) {
        this.maxHandledUsers = maxHandledUsers;
    }

    @ParameterSafe
    public void setMaxAllowedApproversToShow(int maxAllowedApproversToShow) {
        this.maxAllowedApproversToShow = maxAllowedApproversToShow;
    }

    @ParameterSafe
    public void setSearchLimit(int searchLimit) {
        this.searchLimit = searchLimit;
    }

    @ParameterSafe
    public void setConfirm(String confirm)
    {
        this.confirm = confirm;
    }

    public WorkflowAdvancedConfigurationManager getWorkflowAdvancedConfigurationManager()
    {
        return workflowAdvancedConfigurationManager;
    }

    public AdhocWorkflowsLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public EventPublisher getEventPublisher() {
        return eventPublisher;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public String getConfirm() {
        return confirm;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getCacheProductionWorkflows() {
        return cacheProductionWorkflows;
    }

    public int getCacheGlobalWorkflows() {
        return cacheGlobalWorkflows;
    }

    public int getCacheGlobalWorkflowNames() {
        return cacheGlobalWorkflowNames;
    }

    public int getUserSearchMinCharacters() {
        return userSearchMinCharacters;
    }

    public int getMaxHandledUsers() {
        return maxHandledUsers;
    }

    public int getMaxAllowedApproversToShow() {
        return maxAllowedApproversToShow;
    }

    public int getSearchLimit() {
        return searchLimit;
    }

    /**
     * The manager must be injected before view, edit or save runs, because each of them reads from
     * or writes to it.
     */
    public void setWorkflowAdvancedConfigurationManager(WorkflowAdvancedConfigurationManager workflowAdvancedConfigurationManager) {
        this.workflowAdvancedConfigurationManager = workflowAdvancedConfigurationManager;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void setGroupManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getDataExtractorBatch() {
        return dataExtractorBatch;
    }

    public int getExpirationJobBatch() {
        return expirationJobBatch;
    }
}

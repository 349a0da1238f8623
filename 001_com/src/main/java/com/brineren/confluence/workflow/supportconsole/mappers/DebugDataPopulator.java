/*
 * Builds the support console debug snapshot for a page: its states, latest state and approval
 * checks are turned into XML by the SAX converters, and two plain-text sections are added. The
 * first text section describes the page's active workflows and the second gives plugin and license
 * details. Every value is read fresh from the injected accessors on each call. The only state kept
 * beyond them is the line separator read at construction.
 */
package com.brineren.confluence.workflow.supportconsole.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.PluginLicenseStatus;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.dao.sax.PageStateConverter;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.dao.sax.ApprovalChecksConverter;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.DebugData;
import com.opensymphony.util.TextUtils;

import java.util.List;

/**
 * Debug Data Populator
 */
public class DebugDataPopulator implements SupportConsoleReportDataPopulator<DebugData, AbstractPage> {

    private final WorkflowAccessor workflowAccessor;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PluginAccessor pluginAccessor;
    private final AdhocWorkflowsLicenseManager licenseManager;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    /**
     * Platform line separator, such as "\r\n" on Windows, used between most lines of the text
     * sections.
     */
    private final String newLine;

    public DebugDataPopulator(WorkflowAccessor workflowAccessor,
                              WorkflowsFeatureManager workflowsFeatureManager,
                              PluginAccessor pluginAccessor,
                              AdhocWorkflowsLicenseManager adhocWorkflowsLicenseManager,
                              StateAccessor stateAccessor,
                              ApprovalAccessor approvalAccessor) {
        this.workflowAccessor = workflowAccessor;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.pluginAccessor = pluginAccessor;
        this.licenseManager = adhocWorkflowsLicenseManager;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        // Read once here, so every report built by this instance uses the same separator.
        this.newLine = System.getProperty("line.separator");
    }

    @Override
    public DebugData populateForTarget(AbstractPage target) {
        return DebugData.builder()
                .latestState(PageStateConverter.convertToXml(this.stateAccessor.getLatestState(target)))
                .statesXml(PageStateConverter.convertToXml(this.stateAccessor.getPageStates(target)))
                .approvalChecksXml(ApprovalChecksConverter.convertToXml(this.approvalAccessor.getApprovalChecks(target)))
                .finalApprovalCheck(this.approvalAccessor.getFinalApprovalCheckId(target)+"")
                .latestApprovalCheck(ApprovalChecksConverter.convertToXml(this.approvalAccessor.getLatestApprovalCheck(target)))
                .activeWorkflowInformation(getActiveWorkflowsInformation(target))
                .pluginInfo(getPluginInfo()).build();
    }

    private String getActiveWorkflowsInformation(AbstractPage page) {
        StringBuilder debugsString = new StringBuilder();
        PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows(page);
        // Picks the wording from the app flavour, so headings read "Active Workflows" or "Active
        // Approvals" and the empty case reads "No Active Workflows" or "No Active Approvals".
        String appName = this.workflowsFeatureManager.isWorkflowsApp() ? "Workflow" : "Approval";

        // A null result is treated as "no active workflows" and produces only the short message in
        // the else branch.
        if (pageWorkflows != null) {
            List<Workflow> workflows = pageWorkflows.getWorkflows();

            // The list is walked twice: this first pass gives one summary line per workflow with
            // its label names and invert flag.
            debugsString.append("\n\nActive ").append(appName).append("s\n");

            for (Workflow workflow : workflows) {
                debugsString.append(workflow.getName()).append(" |  Labels: ").append(workflow.getLabelNames()).append(" invertLabels: ").append(workflow.isInvertLabels()).append(newLine);
            }

            // The second pass prints each workflow's name followed by its full markup, with a
            // blank line between workflows.
            debugsString.append(newLine).append(newLine).append(appName).append(" Markup\n");

            for (Workflow workflow : workflows) {
                debugsString.append(workflow.getName()).append(newLine);
                debugsString.append(workflow.getWorkflowMarkup()).append(newLine).append(newLine);
            }
        } else {
            debugsString.append(newLine).append(newLine).append("No Active ").append(appName).append("s").append(newLine);
        }

        return debugsString.toString();
    }

    private String getPluginInfo() {
        StringBuilder debugsString = new StringBuilder();

        debugsString.append("Plugin and License info\n");

        // The plugin is looked up by the key the feature manager reports, so the name and version
        // shown match the installed app flavour.
        Plugin plugin = this.pluginAccessor.getEnabledPlugin(this.workflowsFeatureManager.getPluginKey());

        debugsString.append(plugin.getName()).append(" ").append(plugin.getPluginInformation().getVersion()).append(newLine);

        PluginLicenseStatus status = this.licenseManager.getLicenseStatus();

        // The license message HTML is added only when TextUtils.stringSet finds it non-empty, so a
        // status without a message adds no blank line.
        if (TextUtils.stringSet(status.getMessageHtml())) {
            debugsString.append(status.getMessageHtml()).append(newLine);
        }
        // Adds the status enum's constant name on its own line after the message.
        if (TextUtils.stringSet(status.getStatus().name())) {
            debugsString.append(status.getStatus().name()).append(newLine);
        }
        return debugsString.toString();
    }
}

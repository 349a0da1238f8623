/*
 * Immutable snapshot of workflow state, approval-check, plugin and upgrade diagnostics, built with
 * the generated builder and identified to SupportData as "debug" with file name debug_data.txt.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import java.util.Date;

@Value
@NonFinal
@Builder
public class DebugData implements SupportData {

    @Override
    public String getLogClassName() {
        return "debug";
    }

    @Override
    public String getFilename() {
        return "debug_data.txt";
    }

    String latestState;
    String latestFinalState;
    String statesXml;
    String approvalChecksXml;
    String latestApprovalCheck;
    String finalApprovalCheck;
    String preFinalApprovalChecks;
    String activeWorkflowInformation;
    String pluginInfo;
    String upgradeStatus;
    Date upgradeStartedAt;
    String upgradeDuration;
    Integer upgradeNumErrors;
    /**
     * Lombok names this boolean field's getter isPageUpgradePending(), without adding a second
     * "is".
     */
    boolean isPageUpgradePending;
}

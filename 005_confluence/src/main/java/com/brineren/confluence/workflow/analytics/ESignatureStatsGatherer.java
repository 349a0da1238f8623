/*
 * Contributes an e-signature credentials-type stat only when the installed app is the full
 * Workflows or the Workflows Lite edition. Otherwise it returns an empty list. The edition check
 * happens when the list is built, but the credentials setting is read only when the field's
 * processor runs.
 */
package com.brineren.confluence.workflow.analytics;

import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.esignatures.configuration.ESignaturesConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class ESignatureStatsGatherer {


    // Credentials e-Signature Type
    private static final String E_SIGNATURES_CREDENTIALS_TYPE = "eSignatureCredentialsType";

    private final ESignaturesConfigurationManager eSignaturesConfigurationManager;

    private final WorkflowsFeatureManager workflowsFeatureManager;

    public ESignatureStatsGatherer(final ESignaturesConfigurationManager eSignaturesConfigurationManager,
                                   final WorkflowsFeatureManager workflowsFeatureManager) {
        this.eSignaturesConfigurationManager = eSignaturesConfigurationManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public List<StatField> getAnalyticsFields() {
        final List<StatField> fields = new ArrayList<>();

        // With neither edition active, no field is added and the list stays empty, so the stat is
        // omitted entirely rather than reported as blank.
        when(workflowsFeatureManager,
                wm -> wm.isWorkflowsApp() || wm.isWorkflowsLiteApp(),
                () -> fields.add(obtainEsignatureCredentialTypeAsStatField()));

        return fields;
    }


    private StatField obtainEsignatureCredentialTypeAsStatField() {
        return new StatField(E_SIGNATURES_CREDENTIALS_TYPE,
                eSignaturesConfigurationManager::getESignaturesCredentials);
    }

    /**
     * Runs the action only when the predicate accepts the value; nothing happens otherwise.
     */
    private <T> void when(T stat, Predicate<T> filter, Runnable action) {
        if (filter.test(stat)) {
            action.run();
        }
    }

}

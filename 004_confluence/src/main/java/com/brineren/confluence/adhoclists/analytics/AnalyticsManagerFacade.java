package com.brineren.confluence.adhoclists.analytics;

import com.atlassian.upm.api.license.PluginLicenseManager;

/**
 * Acts as a Scope Resolver for the current Boards Analytics Manager implementation
 */
public class AnalyticsManagerFacade {

    private final PluginLicenseManager pluginLicenseManager;
    private final ExtendedAnalyticsManager extendedAnalyticsManager;
    private final EvaluationAnalyticsManager evaluationAnalyticsManager;

    public AnalyticsManagerFacade(PluginLicenseManager pluginLicenseManager, ExtendedAnalyticsManager extendedAnalyticsManager, EvaluationAnalyticsManager evaluationAnalyticsManager) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.extendedAnalyticsManager = extendedAnalyticsManager;
        this.evaluationAnalyticsManager = evaluationAnalyticsManager;
    }

    /**
     * The manager is picked again on every call and not cached. A license change takes effect on
     * the next call.
     */
    public AbstractBoardsAnalyticsManager getBoardsAnalyticsManager() {

        // Evaluation licenses and the no-license case both select the evaluation manager.
        if (isEvaluationLicense()) {
            return evaluationAnalyticsManager;
        }

        return extendedAnalyticsManager;
    }

    /**
     * Checks whether the current license is an evaluation one, and picks the right {@link BoardsAnalyticsManager}
     * implementation
     * @return Boolean indicating if the BoardsAnalaticsManager Delegate should be an {@link EvaluationAnalyticsManager}
     */
    private boolean isEvaluationLicense() {
        // getLicense() returns an Option. When it is undefined, no plugin license is present.
        if (this.pluginLicenseManager.getLicense().isDefined()) {
            return this.pluginLicenseManager.getLicense().get().isEvaluation();
        }
        return true;        // if we have no license or can't create any license, we consider the state is equivalent to being in evaluation mode
    }
}

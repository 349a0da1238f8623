/*
 * Chooses which analytics manager serves a call from the app's license state. It picks the
 * evaluation manager when the license is an evaluation one or when there is no license at all.
 * Otherwise it picks the extended manager. The license is read on each call, so the choice follows
 * license changes at once.
 */
package com.brineren.confluence.checklists.analytics;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.brineren.confluence.analytics.AnalyticsManager;

public class AnalyticsManagerFacade
{
    private final PluginLicenseManager pluginLicenseManager;
    private final ExtendedAnalyticsManager extendedAnalyticsManager;
    private final EvaluationAnalyticsManager evaluationAnalyticsManager;

    AnalyticsManagerFacade(final PluginLicenseManager pluginLicenseManager,
                           final ExtendedAnalyticsManager extendedAnalyticsManager,
                           final EvaluationAnalyticsManager evaluationAnalyticsManager)
    {
        this.pluginLicenseManager = pluginLicenseManager;
        this.extendedAnalyticsManager = extendedAnalyticsManager;
        this.evaluationAnalyticsManager = evaluationAnalyticsManager;
    }

    public AnalyticsManager getAnalyticsManager()
    {
        if (isEvaluationLicense())
        {
            return this.evaluationAnalyticsManager;
        }
        return this.extendedAnalyticsManager;
    }

    public boolean isEvaluationLicense()
    {
        // An absent license counts as evaluation, so an unlicensed install gets the evaluation
        // manager.
        if (pluginLicenseManager.getLicense().isDefined())
        {
            return ((PluginLicense)pluginLicenseManager.getLicense().get()).isEvaluation();
        }
        return true;
    }
}

/*
 * Web condition that shows its fragment only when the plugin license is not an evaluation one,
 * analytics are enabled and collected stats are waiting in storage; a missing plugin license
 * counts as non-evaluation.
 */
package com.brineren.confluence.analytics;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Map;

public class AnalyticsEnabledCondition implements Condition
{
	private final PluginLicenseManager pluginLicenseManager;
	AnalyticsManager analyticsManager;
	
	public AnalyticsEnabledCondition(PluginLicenseManager pluginLicenseManager, AnalyticsManager analyticsManager)
	{
		this.pluginLicenseManager = pluginLicenseManager;
		this.analyticsManager = analyticsManager;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException
	{
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context)
	{
		// Evaluated left to right with short-circuiting, so the license is checked first and the
		// two Bandana-backed manager reads are skipped for evaluation licenses.
		return !isEvaluationLicense() && analyticsManager.isEnabled() && analyticsManager.hasStats();
	}
	
	private boolean isEvaluationLicense() {
		if (pluginLicenseManager.getLicense().isDefined()) {
			return ((PluginLicense) pluginLicenseManager.getLicense().get()).isEvaluation();
		} else {
			return false;
		}	
	}
}

/*
 * Web condition that shows its fragment only when the plugin has an evaluation license and
 * collected stats are waiting in storage; unlike the non-evaluation condition it ignores the
 * enabled flag, and a missing license hides the fragment.
 */
package com.brineren.confluence.analytics;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Map;

public class EvaluationAnalyticsEnabledCondition implements Condition
{
	private final PluginLicenseManager pluginLicenseManager;
	AnalyticsManager analyticsManager;
	
	public EvaluationAnalyticsEnabledCondition(PluginLicenseManager pluginLicenseManager, AnalyticsManager analyticsManager)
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
		// Short-circuits, so hasStats is not read unless the license is an evaluation one.
		return isEvaluationLicense() && analyticsManager.hasStats();
	}
	
	private boolean isEvaluationLicense() {
		if (pluginLicenseManager.getLicense().isDefined()) {
			return ((PluginLicense) pluginLicenseManager.getLicense().get()).isEvaluation();
		} else {
			return false;
		}	
	}
}

/*
 * Renders analytics settings and any pending stats as a run of meta tags named with an ajs- prefix
 * plus the plugin key, for page scripts to read. Stats are read without being removed, so the same
 * values appear on every render until they are acknowledged.
 */
package com.brineren.confluence.analytics;

import com.atlassian.plugin.web.model.WebPanel;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class AnalyticsWebPanel implements WebPanel
{
	private AnalyticsManager analyticsManager;
	
	public AnalyticsWebPanel(AnalyticsManager analyticsManager)
	{
		this.analyticsManager = analyticsManager;
	}

	@Override
	public String getHtml(Map<String, Object> context)
	{
		// Dashes are dropped from the key, e.g. prefix "my-app" gives meta names like
		// "ajs-myapp-trace".
		String pluginKey = analyticsManager.getPrefix().replaceAll("-", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("trace", analyticsManager.isDebugEnabled()+"");
		params.put("dev-mode", analyticsManager.isDevMode()+"");
		
		if (analyticsManager.hasStats()) {
			Map<String, Object> statsMap = analyticsManager.popStats();
			statsMap
				.entrySet()
				.stream()
				.forEach(entry -> {
					// Each stat gets a "stats-" key, so totalPages=42 becomes <meta
					// name="ajs-myapp-stats-totalPages" content="42" />.
					String s = params.put("stats-"+entry.getKey(), entry.getValue().toString());
				});	
		}
		
		return stringifyAjsMap(params, pluginKey);
	}

	@Override
	public void writeHtml(Writer writer, Map<String, Object> context) throws IOException
	{
		writer.write(getHtml(context));
	}
	
	/**
	 * Tags are joined with no separator, in the map's iteration order, which a HashMap leaves
	 * unspecified.
	 */
	private String stringifyAjsMap(Map<String, String> map, String prefix) {
		return map
			.entrySet()
			.stream()
			.map(entry -> {
			    return "<meta name=\"ajs-"+
			    		(prefix != null ? prefix+"-" : "")+entry.getKey()+
			    		"\" content=\""+entry.getValue()+"\" />";		
			})
			.collect(Collectors.joining());
	}
}

/*
 * Renders analytics flags and any pending stats as HTML meta tags named ajs-<pluginKey>-<name>.
 * getHtml builds a name-to-value map, and stringifyAjsMap turns each entry into one tag. writeHtml
 * writes that same string, so each render consumes the stats.
 */
package com.brineren.confluence.analytics;

import com.atlassian.plugin.web.model.WebPanel;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class AnalyticsWebPanel implements WebPanel {

    private AnalyticsManager analyticsManager;

    public AnalyticsWebPanel(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    @Override
    public String getHtml(Map<String, Object> context) {
        // Hyphens are stripped from the prefix; for example, "my-plugin" gives the tag name
        // ajs-myplugin-trace.
        String pluginKey = analyticsManager.getPrefix().replaceAll("-", "");
        Map<String,String> params = new HashMap<String,String>();
        params.put("trace", analyticsManager.isDebugEnabled() + "");
        params.put("dev-mode", analyticsManager.isDevMode()+"");

        // get the stats (if any) to publish before clearing them!
        if (analyticsManager.hasStats()) {
    	    // Each stat becomes an entry named stats-<key>, holding its value's toString.
    	    analyticsManager.popStats().entrySet().stream()
    	    	.forEach(entry -> params.put("stats-" + entry.getKey(), entry.getValue().toString()));
        }

        return stringifyAjsMap(params, pluginKey);
    }

    @Override
    public void writeHtml(Writer writer, Map<String, Object> map) throws IOException {
        writer.write(getHtml(map));
    }

    private String stringifyAjsMap(Map<String,String> map, String prefix) {
        // Tags follow HashMap iteration order, which is not fixed. A null prefix leaves the name
        // as ajs-<key>.
        return map.entrySet().stream()
                .map(entry -> "<meta name=\"ajs-" + (prefix != null ? (prefix+"-") : "") + entry.getKey()+"\" content=\""+entry.getValue()+"\" />")
                .collect(Collectors.joining());
    }
}

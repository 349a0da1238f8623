/*
 * Decides whether a web item shows by checking the running build number against a half-open range
 * read from module parameters. init must run before shouldDisplay, since until then both bounds
 * are 0 and no non-negative build number passes.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ConfluenceBuildNumberCondition implements Condition {

    protected static final String MIN_PARAM = "minBuildNumber";
    protected static final String MAX_PARAM = "maxBuildNumber";

    private int min;
    private int max;

    private final BootstrapManager bootstrapManager;

    public ConfluenceBuildNumberCondition(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        int buildNumber = 0;
        try {
            buildNumber = Integer.parseInt(bootstrapManager.getBuildNumber());
        } catch (NumberFormatException e) {
            // a non-numeric build number is treated as 0
        }
        // The lower bound is inclusive and the upper exclusive: with min 100 and max 200, build
        // 199 shows and build 200 does not.
        return min <= buildNumber && buildNumber < max;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
        // Absent parameters fall back to -1 and Integer.MAX_VALUE, so an unset range admits builds
        // 0 up to MAX_VALUE minus one.
        this.min = MapUtils.getIntValue(params, MIN_PARAM, -1);
        this.max = MapUtils.getIntValue(params, MAX_PARAM, Integer.MAX_VALUE);
    }
}

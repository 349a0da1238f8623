/*
 * Shows a web item only when the Confluence build number falls within bounds that init reads from
 * plugin parameters and shouldDisplay checks.
 */
package com.brineren.confluence.adhoclists.condition;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class ConfluenceBuildNumberCondition implements Condition
{
    protected static final String MIN_PARAM = "minBuildNumber";
    protected static final String MAX_PARAM = "maxBuildNumber";

    BootstrapManager bootstrapManager;

    private int min;
    private int max;

    public ConfluenceBuildNumberCondition(BootstrapManager bootstrapManager)
    {
        this.bootstrapManager = bootstrapManager;
    }

    public boolean shouldDisplay(Map<String, Object> context)
    {
        int buildNumber = 0;
        try
        {
            buildNumber = Integer.parseInt(bootstrapManager.getBuildNumber());
        }
        catch (NumberFormatException e)
        {
            // a missing or non-numeric build number counts as 0
        }

        // The lower bound is inclusive and the upper exclusive: with min 5000 and max 6000, build
        // 5999 shows and build 6000 does not.
        return min <= buildNumber && buildNumber < max;
    }

    public void init(Map<String, String> params) throws PluginParseException
    {
        // Missing bounds default to -1 and Integer.MAX_VALUE, so a build number that fails to
        // parse, counted as 0, still passes.
        min = MapUtils.getIntValue(params, MIN_PARAM, -1);
        max = MapUtils.getIntValue(params, MAX_PARAM, Integer.MAX_VALUE);
    }
}

/*
 * Holds workflows in a list and indexes each added workflow by key, by name and by blueprint key,
 * so lookups by those values don't scan the list. The three maps are filled only when
 * add(Workflow) succeeds.
 */
package com.brineren.confluence.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Add workflow into a list and build map by workflow names and key
 */
public class Workflows extends ArrayList<Workflow>
{
    private final Map<String, Workflow> byKeyMap = new HashMap<>();
    private final Map<String, Workflow> byNameMap = new HashMap<>();
    private final Map<String, Workflow> byBlueprintKeyMap = new HashMap<>();

    @Override
    public boolean add(Workflow workflow)
    {
        // If two workflows share a key, name or blueprint key, the later one replaces the earlier
        // in that map, while both stay in the list. A null value is stored under the HashMap's
        // null key.
        if (super.add(workflow))
        {
            byKeyMap.put(workflow.getKey(), workflow);
            byNameMap.put(workflow.getName(), workflow);
            byBlueprintKeyMap.put(workflow.getBlueprintKey(), workflow);
            return true;
        }
        return false;
    }

    /**
     * Returns null when no added workflow has this name; the same holds for the other two lookups.
     */
    public Workflow getByName(String name)
    {
        return byNameMap.get(name);
    }

    public Workflow getByKey(String key)
    {
        return byKeyMap.get(key);
    }

    public Workflow getByBlueprintKey(String key)
    {
        return byBlueprintKeyMap.get(key);
    }

}

/*
 * Lets a map of workflow parameter lists be written to XML as an array of key and list entries and
 * read back again. Order is kept both ways: marshal follows the map's iteration order, and
 * unmarshal rebuilds the map as a LinkedHashMap.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.PageWorkflowParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes the parameters of each workflow (a map of lists) as a list of entries for XML.
 */
public class MapOfListXMLAdapter extends XmlAdapter<MapOfListXMLAdapter.Entry[], Map<String, List<PageWorkflowParameter>>>
{
    @XmlAccessorType(value = XmlAccessType.FIELD)
    public static class Entry
    {
        public String key;
        public List<PageWorkflowParameter> value;
    }

    @Override
    public Map<String, List<PageWorkflowParameter>> unmarshal(Entry[] entries)
    {
        // A null array gives an empty map, not null.
        Map<String, List<PageWorkflowParameter>> map = new LinkedHashMap<>();
        if (entries != null)
        {
            for (Entry e : entries)
            {
                // A repeated key overwrites the earlier entry, so the last list wins: entries
                // (a,[x]) then (a,[y]) give {a=[y]}. A null key is kept, since LinkedHashMap
                // allows it.
                map.put(e.key, e.value);
            }
        }
        return map;
    }

    @Override
    public Entry[] marshal(Map<String, List<PageWorkflowParameter>> map)
    {
        if (map == null)
        {
            // A null map gives null, which unmarshal later reads back as an empty map rather than
            // null.
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, List<PageWorkflowParameter>> e : map.entrySet())
        {
            Entry entry = new Entry();
            entry.key = e.getKey();
            // The list is stored as it is, not copied.
            entry.value = e.getValue();
            entries.add(entry);
        }
        return entries.toArray(new Entry[0]);
    }
}

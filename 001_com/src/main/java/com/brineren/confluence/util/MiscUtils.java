package com.brineren.confluence.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Small string and collection helpers shared by the workflow markup, conditions and tasks.
 */
public final class MiscUtils
{
    private static final String[] EMPTY = new String[0];

    /** Gives the text of one element of a list that is joined by {@link #ListToCommaSeparatedList}. */
    public interface Extractor
    {
        String getKey(Object object);
    }

    private MiscUtils()
    {
    }

    /** Splits a comma separated list and trims each entry; null or blank text gives an empty array. */
    public static String[] splitAndTrim(String str)
    {
        if (str == null || str.trim().isEmpty())
        {
            return EMPTY;
        }
        String[] values = str.split(",");
        for (int i = 0; i < values.length; i++)
        {
            values[i] = values[i].trim();
        }
        return values;
    }

    /** Joins the entries with the separator, e.g. {"a","b"} and "," give "a,b". */
    public static String stringListToCommaSeparatedList(String[] list, String separator)
    {
        if (list == null || list.length == 0)
        {
            return "";
        }
        return String.join(separator, list);
    }

    /** Joins the entries with bare commas. */
    public static String listToString(String[] list)
    {
        return stringListToCommaSeparatedList(list, ",");
    }

    /** Joins the keys that the extractor gives for each element with ", ". */
    public static String ListToCommaSeparatedList(Collection<?> list, Extractor extractor)
    {
        if (list == null)
        {
            return "";
        }
        List<String> keys = new ArrayList<>();
        for (Object o : list)
        {
            keys.add(extractor.getKey(o));
        }
        return String.join(", ", keys);
    }

    /** Cuts the list into consecutive sub-lists of at most size elements. */
    public static <T> List<List<T>> partition(List<T> list, int size)
    {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size)
        {
            parts.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return parts;
    }

    /** Compares two maps key by key. */
    public static <K, V> MapDifferenceResult<K, V> compareMaps(Map<K, V> left, Map<K, V> right)
    {
        Map<K, V> onlyInLeft = new HashMap<>();
        Map<K, V> onlyInRight = new HashMap<>(right);
        Map<K, Pair<V, V>> differing = new HashMap<>();
        Map<K, V> common = new HashMap<>();
        for (Map.Entry<K, V> e : left.entrySet())
        {
            if (!right.containsKey(e.getKey()))
            {
                onlyInLeft.put(e.getKey(), e.getValue());
                continue;
            }
            onlyInRight.remove(e.getKey());
            V r = right.get(e.getKey());
            if (Objects.equals(e.getValue(), r))
            {
                common.put(e.getKey(), r);
            }
            else
            {
                differing.put(e.getKey(), Pair.of(e.getValue(), r));
            }
        }
        return new MapDifferenceResult<>(onlyInLeft, onlyInRight, differing, common);
    }
}

// Stand-in for the host type com.atlassian.confluence.api.model.reference.EnrichableMap: a map of expandable
// model values (e.g. content metadata properties by key).
package com.atlassian.confluence.api.model.reference;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnrichableMap<K, V> extends LinkedHashMap<K, V> {
    public EnrichableMap(Map<K, V> values) { super(values); }
}

// Stand-in for the host type com.atlassian.confluence.rest.api.model.ExpansionsParser: reads an "expand" request
// parameter ("a.b,a.c,d") into expansions (a{b,c}, d).
package com.atlassian.confluence.rest.api.model;

import com.atlassian.confluence.api.model.Expansion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExpansionsParser {
    private ExpansionsParser() { }

    public static Expansion[] parse(String expand) {
        if (expand == null || expand.trim().isEmpty()) return new Expansion[0];
        Map<String, List<String>> children = new LinkedHashMap<>();
        for (String path : expand.split(",")) {
            String p = path.trim();
            if (p.isEmpty()) continue;
            int dot = p.indexOf('.');
            String head = dot < 0 ? p : p.substring(0, dot);
            List<String> rest = children.computeIfAbsent(head, h -> new ArrayList<>());
            if (dot >= 0) rest.add(p.substring(dot + 1));
        }
        List<Expansion> result = new ArrayList<>();
        children.forEach((head, rest) -> result.add(new Expansion(head, parse(String.join(",", rest)))));
        return result.toArray(new Expansion[0]);
    }
}

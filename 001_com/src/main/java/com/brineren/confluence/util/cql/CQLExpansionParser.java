package com.brineren.confluence.util.cql;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;

/**
 * Turns a comma separated list of dotted expansions ("content.metadata.properties.x,space") into the
 * expansions a CQL search takes.
 */
public final class CQLExpansionParser {

    private CQLExpansionParser() {
    }

    public static Expansion[] parse(String expand) {
        return ExpansionsParser.parse(expand);
    }
}

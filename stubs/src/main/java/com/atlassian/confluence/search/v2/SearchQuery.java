// Stand-in for the host type com.atlassian.confluence.search.v2.SearchQuery: a query over the search index.
// A plug-in query may expand into the built-in ones (TermQuery, BooleanQuery, ...) that the index answers.
package com.atlassian.confluence.search.v2;

import java.util.Collections;
import java.util.List;

public interface SearchQuery {

    String getKey();

    default List getParameters() {
        return Collections.emptyList();
    }

    default SearchQuery expand() {
        return this;
    }
}

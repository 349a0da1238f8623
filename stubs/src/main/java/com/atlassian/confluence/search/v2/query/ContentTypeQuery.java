// Stand-in for the host type com.atlassian.confluence.search.v2.query.ContentTypeQuery: content of any of the types.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContentTypeQuery implements SearchQuery {
    private final List<ContentTypeEnum> contentTypes;

    public ContentTypeQuery(ContentTypeEnum contentType) {
        this(List.of(contentType));
    }

    public ContentTypeQuery(Collection<ContentTypeEnum> contentTypes) {
        this.contentTypes = new ArrayList<>(contentTypes);
    }

    public String getKey() { return "contentType"; }

    public List getParameters() { return contentTypes; }

    public SearchQuery expand() {
        List<SearchQuery> any = new ArrayList<>();
        for (ContentTypeEnum type : contentTypes) {
            any.add(new TermQuery("type", type.getRepresentation()));
        }
        return new BooleanQuery(null, any, null);
    }
}

// Stand-in for the host type com.atlassian.confluence.plugins.index.api.Extractor2: a plug-in's contribution
// to the search index document of a searchable (page, blog post, ...) — text and fields.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}

// Stand-in for the vendor type com.communardo.confluence.metadata.MetadataField (Communardo Metadata
// app): a field of a metadata set, with its type.
package com.communardo.confluence.metadata;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Collection;

public interface MetadataField {
    String getKey();

    Type getType();

    /** The kind of a field (text, user, link, ...): its name and how its values render. */
    interface Type {
        String getName();

        Collection<String> getSearchIndexValue(ContentEntityObject content);

        String renderData(DataObject data, ContentEntityObject content);
    }
}

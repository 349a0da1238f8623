// Stand-in for the vendor type com.communardo.confluence.metadata.service.MetadataManager (Communardo
// Metadata app): reads the metadata sets and values of content.
package com.communardo.confluence.metadata.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.communardo.confluence.metadata.DataObject;
import com.communardo.confluence.metadata.MetadataField;
import com.communardo.confluence.metadata.MetadataSet;

import java.util.List;

public interface MetadataManager {
    List<MetadataSet> loadContentMetadataSets(ContentEntityObject content);

    DataObject loadContentMetadataValue(ContentEntityObject content, MetadataField field);
}

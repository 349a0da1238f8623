// Stand-in for the vendor type com.communardo.confluence.metadata.MetadataSet (Communardo Metadata
// app): a named group of metadata fields.
package com.communardo.confluence.metadata;

import java.util.List;

public interface MetadataSet {
    List<MetadataField> getMetadataFields();
}

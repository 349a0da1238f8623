package com.brineren.confluence.metadata.communardo;

/**
 * Gives the Communardo Metadata manager when that app is installed (and this is the Workflows app);
 * null otherwise.
 */
public interface MetadataManagerAccessor
{
	MetadataManagerHolder getMetadataManager();
}

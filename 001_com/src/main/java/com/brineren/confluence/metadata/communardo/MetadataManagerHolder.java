package com.brineren.confluence.metadata.communardo;

import com.communardo.confluence.metadata.service.MetadataManager;

/**
 * Holds the Communardo Metadata manager found in the host; it may be null when the service went away.
 */
public class MetadataManagerHolder
{
	private final MetadataManager metadataManager;

	public MetadataManagerHolder(MetadataManager metadataManager)
	{
		this.metadataManager = metadataManager;
	}

	public MetadataManager getMetadataManager()
	{
		return metadataManager;
	}
}

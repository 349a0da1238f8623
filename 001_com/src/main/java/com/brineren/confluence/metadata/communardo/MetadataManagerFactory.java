package com.brineren.confluence.metadata.communardo;

import com.brineren.confluence.ipc.OptionalService;
import com.communardo.confluence.metadata.service.MetadataManager;

/**
 * Tracks the Communardo Metadata manager service. Loaded by name only once the Communardo classes
 * are known to be present.
 */
public class MetadataManagerFactory extends OptionalService<MetadataManager>
{
	public MetadataManagerFactory()
	{
		super(MetadataManager.class);
	}

	public MetadataManagerHolder get()
	{
		return new MetadataManagerHolder(getService());
	}
}

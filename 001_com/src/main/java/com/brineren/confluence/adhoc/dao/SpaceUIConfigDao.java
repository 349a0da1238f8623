package com.brineren.confluence.adhoc.dao;

import com.brineren.confluence.workflowreports.model.SpaceReportSettings;

/**
 * Stores the report column settings of a space.
 */
public interface SpaceUIConfigDao
{
	SpaceReportSettings getSpaceUIConfig(String spaceKey);

	void setSpaceUIConfig(String spaceKey, SpaceReportSettings settings);
}

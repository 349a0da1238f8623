/*
 * Serializable holder of plugin-wide settings: row limits for boards and lists, a show/hide string
 * map, the metadata accessor choice, and switches for notifying on one's own changes and for
 * statistics. The setters store values as given, with no range or null checks.
 */
package com.brineren.confluence.adhoclists.model;

import java.io.Serializable;
import java.util.Map;

public class GlobalConfig implements Serializable {
	public static final String DEFAULT_WELCOME_URL = "https://apps.example/doc/welcome";
	
	/**
	 * Both row limits start at this value, 20, until a setter changes them.
	 */
	public static final int MAX_ROWS = 20;
	
	public static enum MetadataAccessorType implements Serializable {
		Default,
		Scaffold,
		Tabular
	}
	
	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable for as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 7015593651876830142L;

	private int maxBoardRows = MAX_ROWS;
	
	private int maxListRows = MAX_ROWS;
	
	/**
	 * Null until set, because there is no default map.
	 */
	private Map<String, String> showHideMap;
	
	/**
	 * Null until set, so readers must handle the case where no accessor type has been chosen.
	 */
	private MetadataAccessorType metadataAccessorType;
	
	private boolean notifyOwnChanges = false;
	
	private boolean noStats = false;

	public MetadataAccessorType getMetadataAccessorType() {
		return metadataAccessorType;
	}

	public void setMetadataAccessorType(MetadataAccessorType metadataAccessorType) {
		this.metadataAccessorType = metadataAccessorType;
	}

	public int getMaxBoardRows() {
		return maxBoardRows;
	}

	public void setMaxBoardRows(int maxBoardRows) {
		this.maxBoardRows = maxBoardRows;
	}

	public int getMaxListRows() {
		return maxListRows;
	}

	public void setMaxListRows(int maxListRows) {
		this.maxListRows = maxListRows;
	}

	public boolean isNotifyOwnChanges()
	{
		return notifyOwnChanges;
	}

	public void setNotifyOwnChanges(boolean notifyOwnChanges)
	{
		this.notifyOwnChanges = notifyOwnChanges;
	}

	public boolean isNoStats() {
		return noStats;
	}

	public void setNoStats(boolean noStats) {
		this.noStats = noStats;
	}

	public Map<String, String> getShowHideMap()
	{
		return showHideMap;
	}

	public void setShowHideMap(Map<String, String> showHideMap)
	{
		this.showHideMap = showHideMap;
	}
}

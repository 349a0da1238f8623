/*
 * Decides whether a board or list item may be shown in a space, using comma-separated space-key
 * lists from the global config. init (or setItem) fixes the item kind, which picks the config
 * keys; shouldDisplay then checks the hide list before the show list, so a hide entry wins over a
 * show entry. The word "any" in either list matches every space. The config is reloaded through
 * the manager on each check.
 */
package com.brineren.confluence.adhoclists.condition;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.plugin.PluginParseException;
import com.brineren.confluence.adhoclists.model.GlobalConfig;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.opensymphony.util.TextUtils;

import java.util.Map;

public class AllowedInSpaceCondition extends BaseConfluenceCondition {

	private GlobalConfigManager globalConfigManager;
	private String item;

	public AllowedInSpaceCondition(GlobalConfigManager globalConfigManager) {
		this.globalConfigManager = globalConfigManager;
	}

	@Override
	public boolean shouldDisplay(WebInterfaceContext context) {
		if (context.getSpace() == null) {
			return false;
		}
		String spaceKey = context.getSpace().getKey();
		String spacesShow = getGlobalConfig().getShowHideMap().get(getShowKey());
		String spacesHide = getGlobalConfig().getShowHideMap().get(getHideKey());

		// Splits on commas with optional following whitespace, so "DEV, any" yields "DEV" and
		// "any"; matching ignores case, so "dev" hides space DEV.
		for (String hide : spacesHide.split(",\\s*")) {
			if (hide.trim().equalsIgnoreCase("any")) {
				return false;
			}
			if (hide.trim().equalsIgnoreCase(spaceKey)) {
				return false;
			}
		}

		// Reached only when no hide entry matched; a space named in neither list is not shown.
		for (String show : spacesShow.split(",\\s*")) {
			if (show.trim().equalsIgnoreCase("any")) {
				return true;
			}
			if (show.trim().equalsIgnoreCase(spaceKey)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void init(Map<String, String> params) throws PluginParseException {
		item = params.get("item");
		if (! TextUtils.stringSet(item)) {
			throw new PluginParseException("Condition not initialised to board or list");
		}
		// Any item containing "board" or "list", in any case, is normalised; "adhoc-board" becomes
		// "board", and "BoardList" becomes "board" because board is checked first.
		if (item.toLowerCase().contains("board")) {
			item = "board";
			return;
		}
		if (item.toLowerCase().contains("list")) {
			item = "list";
			return;
		}
		throw new PluginParseException("Condition not initialised to board or list");
	}

	private GlobalConfig getGlobalConfig() {
		return globalConfigManager.loadGlobalConfig();
	}

	/**
	 * Any item other than exactly "list" selects the board keys.
	 */
	private String getHideKey() {
		if (item.equals("list")) {
			return ".hideListSpaces";
		}
		return ".hideBoardSpaces";
	}

	private String getShowKey() {
		if (item.equals("list")) {
			return ".showListSpaces";
		}
		return ".showBoardSpaces";
	}

	/**
	 * Stores the value as given, without init's normalisation, and returns this for chaining.
	 */
	public AllowedInSpaceCondition setItem(String item) {
		this.item = item;
		return this;
	}
}

/*
 * Base for macros that refuse to render in spaces where boards or lists are disabled. Subclasses
 * call checkDisplayPermission with a space key and a MacroCondition; it looks the space up and
 * asks the RestCondition whether that kind is visible. When it is not, it throws a MacroException
 * whose text is the condition's message followed by the key. The license manager is only held and
 * exposed for PluginLicenseAware.
 */
package com.brineren.confluence.adhoclists.condition;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.license.PluginLicenseAware;

public abstract class ConditionalMacro extends BaseMacro implements PluginLicenseAware {
	private RestCondition restCondition;
	protected SpaceManager spaceManager;
	private AdhocLicenseManager licenseManager;

	protected ConditionalMacro(RestCondition restCondition, SpaceManager spaceManager, AdhocLicenseManager licenseManager) {
		this.restCondition = restCondition;
		this.spaceManager = spaceManager;
		this.licenseManager = licenseManager;
	}

	public void checkDisplayPermission(ConditionalMacro macro, String spaceKey, MacroCondition condition) throws MacroException {
		Space space = spaceManager.getSpace(spaceKey);
		// Starting at false means a condition matching neither branch also throws.
		boolean shouldDisplay = false;

			if (condition.name().equals(MacroCondition.SHOWBOARD.name())) {
				shouldDisplay=restCondition.isBoardsVisible(space);
			}
			else
			if (condition.name().equals(MacroCondition.SHOWLIST.name())) {
				shouldDisplay=restCondition.isListsVisible(space);
			}

		if (!shouldDisplay){
			throw new MacroException(condition.getMessage() + spaceKey);
		}
	}

	@Override
	public AdhocLicenseManager getLicenseManager() {
		return licenseManager;
	}

	public enum MacroCondition {
		/**
		 * Messages end with ": " so the appended key reads, e.g., "Adhoc Lists are not enabled in
		 * this space : TEAM".
		 */
		SHOWBOARD("Adhoc Boards are not enabled in this space : "),
		SHOWLIST("Adhoc Lists are not enabled in this space : ");

		private String message;
		private MacroCondition(String message){
			this.message=message;
		}

		public String getMessage() {
			return message;
		}
	}
}

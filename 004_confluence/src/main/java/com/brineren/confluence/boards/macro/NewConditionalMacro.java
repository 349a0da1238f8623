/*
 * Base class for macros that must be allowed in a space before rendering; it holds the rest
 * condition, space manager and license manager that subclasses use.
 */
package com.brineren.confluence.boards.macro;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;

public abstract class NewConditionalMacro implements Macro {

    public enum MacroCondition
    {
        /**
         * The message is a prefix, and checkDisplayPermission appends the space key to it.
         */
        SHOWBOARD("Comala Boards are not enabled in this space : ");

        private String message;

        MacroCondition(String label) {
            this.message = label;
        }

        public String getMessage()
        {
            return message;
        }
    }

    private RestCondition restCondition;
    protected SpaceManager spaceManager;
    private AdhocLicenseManager licenseManager;


    protected NewConditionalMacro(RestCondition restCondition, SpaceManager spaceManager, AdhocLicenseManager licenseManager)
    {
        this.restCondition= restCondition;
        this.spaceManager = spaceManager;
        this.licenseManager = licenseManager;
    }

    /**
     * Starts from hidden and asks the rest condition for visibility only for SHOWBOARD, compared
     * by name, so any other condition always throws. The space is looked up by key and passed to
     * isBoardsVisible as returned.
     */
    public void checkDisplayPermission(final NewConditionalMacro macro, String spaceKey, NewConditionalMacro.MacroCondition macroCondition) throws MacroException {
        Space space = spaceManager.getSpace(spaceKey);
        boolean isMacroDisplayed = false;

        if(macroCondition.name().equals(NewConditionalMacro.MacroCondition.SHOWBOARD.name()) ){
            isMacroDisplayed = restCondition.isBoardsVisible(space);
        }

        if (!isMacroDisplayed)
        {
            throw new MacroException(macroCondition.getMessage() + spaceKey);
        }
    }

    /**
     * Exposed to subclasses, which pass it to the template and use it in the read-only check.
     */
    public AdhocLicenseManager getLicenseManager(){ return this.licenseManager; }

}

/*
 * Builds a StateSelection workflow element from the conditions parsed out of the macro parameters
 * and from the states parameter, split and trimmed by MiscUtils.splitAndTrim. The element is
 * appended to the element list of the render context, and the macro renders an empty string.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.util.MiscUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StateSelectionMacro extends AbstractWorkflowElementMacro {

    /**
     * states is the only default and it is null, so when the parameter is not given the check in
     * execute rejects the macro.
     */
    private Map<String, String> makeMacroParams() {
        Map<String, String> macroParams = new HashMap<String, String>();
        macroParams.put("states", null);
        return macroParams;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        AbstractPage page = (AbstractPage) ((PageContext) renderContext).getEntity();
        List conditions = new ArrayList();
        List flags = new ArrayList();
        Map<String, String> macroParams = makeMacroParams();
        // parseParameters receives the conditions and flags lists and the defaults map. The states
        // value is read back from that map afterwards.
        parseParameters(parameters, conditions, flags, macroParams, page);
        
        String stateNames = macroParams.get("states");
        // A null, empty or whitespace-only states value fails with a MacroException before any
        // element is added.
        if (!(StringUtils.isNotBlank(stateNames))) {
            throw new MacroException("Need to provide list of states");
        }

        // The conditions are handed over unchanged, together with the state names as split and
        // trimmed from the parameter string.
        StateSelection selection = new StateSelection(conditions, MiscUtils.splitAndTrim(stateNames));
        getElementsList(renderContext).add(selection);
        return "";
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    /**
     * Anonymous users are not allowed to run this macro.
     */
    @Override
    public boolean allowsAnonymousUser() {
        return false;
    }
}

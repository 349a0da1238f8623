/*
 * Registers a ReadAck workflow element for the page being rendered, and produces no output of its
 * own. execute rejects user or group parameters that contain "!". It then starts from defaults: no
 * due date, and both change-due-date and approver-request-option set to true. The inherited
 * parseParameters fills in conditions and overrides these defaults. Finally a ReadAck is built
 * from the result and appended to the element list that getElementsList returns for the render
 * context.
 */
package com.brineren.confluence.readack.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ReadAckMacro extends AbstractWorkflowElementMacro {
    public static final String READ_ACK_MACRO = "read-ack";

    public static final String PARAM_DUEDATE = "duedate";
    public static final String APPROVER_REQUEST_OPTION = "approverRequestOption";
    public static final String PARAM_CHANGE_DUE_DATE = "changeduedate";

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Assumes the render context is a PageContext whose entity is an AbstractPage; anything
        // else throws ClassCastException.
        AbstractPage page = (AbstractPage) ((PageContext)renderContext).getEntity();

        validateParameters(parameters);

        List<Condition> conditions = new ArrayList<>();
        List flags = new ArrayList<>();

        Map macroParams = makeMacroParams();
        parseParameters(parameters, conditions, flags, macroParams, page);

        // The element is added as a side effect; the empty return string means the macro draws
        // nothing.
        mapMacroToModel(renderContext, conditions, macroParams);

        return "";
    }

    private void mapMacroToModel(RenderContext renderContext, List<Condition> conditions, Map macroParams) throws MacroException {
        // The fallback true applies only when the key is absent. makeMacroParams always stores a
        // value, so a parsed "false" yields false.
        boolean approverRequestOption = MapUtils.getBooleanValue(macroParams, APPROVER_REQUEST_OPTION, true);
        boolean canChangeDueDate = MapUtils.getBooleanValue(macroParams, PARAM_CHANGE_DUE_DATE, true);
        ReadAck readAck = new ReadAck(conditions);
        // Stays null unless parseParameters put a due date into macroParams.
        readAck.setDueDate(MapUtils.getString(macroParams, PARAM_DUEDATE));
        readAck.setApproverRequestOption(approverRequestOption);
        readAck.setChangeDueDate(canChangeDueDate);

        List<WorkflowElement> elements = getElementsList(renderContext);
        elements.add(readAck);
    }

    private void validateParameters(Map parameters) throws MacroException {
        String user = (String)parameters.get("user");
        String group = (String)parameters.get("group");


        // For example, user "!abc" fails the render with MacroException, while a blank or missing
        // parameter passes.
        if (StringUtils.isNotBlank(user) && user.contains("!")) {
            throw new MacroException("Invalid parameter \"user\" read-ack macro.");
        }

        if (StringUtils.isNotBlank(group) && group.contains("!")) {
            throw new MacroException("Invalid parameter \"group\" read-ack macro.");
        }
    }

    private Map makeMacroParams() {
        Map<String, String> macroParams = new HashMap<>();
        // Storing every key with a default lets parseParameters override known entries, and lets
        // mapMacroToModel read them without relying on missing-key fallbacks.
        macroParams.put(PARAM_DUEDATE, null);
        macroParams.put(PARAM_CHANGE_DUE_DATE, "true");
        macroParams.put(APPROVER_REQUEST_OPTION, "true");

        return macroParams;
    }

    @Override
    public boolean allowsAnonymousUser() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }
}

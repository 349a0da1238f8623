/*
 * Base for block macros whose body is governed by conditions written in the macro's parameters.
 * parseParameters reads the raw '|'-separated parameter string and sorts each segment into outputs
 * supplied by the caller: bare words go to the flags list, names the caller already listed in
 * macroParameters are plain settings, and each other name=value segment either becomes a Condition
 * added to the conditions list in source order or is rejected. Subclasses decide through
 * allowsAnonymousUser whether user conditions may mention anonymous. The label helpers are public
 * static, so they can be used without an instance.
 */
package com.brineren.confluence.workflow.macros;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.ApproverConditionParser;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.macros.templates.BaseMacro;
import com.brineren.confluence.workflow.model.ApproverCondition;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.HasApprovalCondition;
import com.brineren.confluence.workflow.model.HasLabelCondition;
import com.brineren.confluence.workflow.model.HasPendingTasksCondition;
import com.brineren.confluence.workflow.model.HasViewWorkflowPermission;
import com.brineren.confluence.workflow.model.IsAssignmentCondition;
import com.brineren.confluence.workflow.model.IsChildOfCondition;
import com.brineren.confluence.workflow.model.IsHomePageCondition;
import com.brineren.confluence.workflow.model.IsMinorChangeCondition;
import com.brineren.confluence.workflow.model.IsOrphanCondition;
import com.brineren.confluence.workflow.model.IsValueAsUserSetCondition;
import com.brineren.confluence.workflow.model.MetadataCondition;
import com.brineren.confluence.workflow.model.PageTitleCondition;
import com.brineren.confluence.workflow.model.ParentHasLabelCondition;
import com.brineren.confluence.workflow.model.PermissionCondition;
import com.brineren.confluence.workflow.model.SpaceKeyCondition;
import com.brineren.confluence.workflow.model.StateCondition;
import com.brineren.confluence.workflow.model.StateInDraftSpaceCondition;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractConditionalMacro extends BaseMacro
{

    /**
     * Condition names are matched ignoring case; caption, hint and minimum are not conditions but
     * are read from macroParameters when the caller lists them there.
     */
    private static final String PARAM_LABEL = "haslabel";
    private static final String PARAM_USERGROUP = "usergroup";
    private static final String PARAM_HAS_APPROVAL = "hasapproval";
    private static final String PARAM_PERMISSION = "permission";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_IS_HOME = "ishomepage";
    private static final String PARAM_IS_ORPHAN = "isorphan";
    private static final String PARAM_IS_CHILDOF = "ischildof";
    private static final String PARAM_IS_ASSIGNMENT = "isassignment";
    private static final String PARAM_SPACE = "space";
    private static final String PARAM_SPACE_KEY = "spacekey";
    private static final String PARAM_SELECTAPPROVER = "selectedapprover";
    private static final String PARAM_SELECTAPPROVERS = "selectedapprovers";
    private static final String PARAM_ISMINOREDIT = "isminorchange";
    private static final String PARAM_PARENTHASLABEL = "parenthaslabel";
    private static final String PARAM_PENDINGTASKS = "pendingtasks";
    private static final String PARAM_USERSDEFINED = "usersdefined";
    private static final String PARAM_ALLOWEDASSIGNUSERS = "allowedassignusers";
    private static final String PARAM_ALLOWEDASSIGNGROUPS = "allowedassigngroups";
    public static final String PARAM_HASVIEWWORKFLOW = "viewworkflow";
    public static final String PARAM_EXCLUDE_USER = "exclude";
    public static final String PARAM_MINIMUM = "minimum";
    protected static final String PARAM_USER = "user";
    protected static final String PARAM_GROUP = "group";
    protected static final String PARAM_STATE_IN_DRAFT_SPACE = "stateindraft";
    protected static final String PARAM_STATE = "state";
    protected static final String PARAM_CAPTION = "caption";
    protected static final String PARAM_HINT = "hint";
    /**
     * Names handed to ApproverConditionParser; all are lower case because the lookup lowercases
     * the segment name before an exact match.
     */
    private static final String[] USERCONDITION_PARAMS = new String[] { PARAM_USER, PARAM_USERGROUP, PARAM_GROUP, PARAM_SELECTAPPROVER, PARAM_SELECTAPPROVERS, PARAM_EXCLUDE_USER, PARAM_ALLOWEDASSIGNUSERS,
                                PARAM_ALLOWEDASSIGNGROUPS };
    private InternalWorkflowParameterManager workflowParameterManager;
    protected ComalaI18nBean comalaI18nBean;

    @Override
    public boolean isInline()
    {
        return false;
    }

    public boolean hasBody()
    {
        return true;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.NO_RENDER;
    }

    /**
     * Checked when a user condition value mentions anonymous; returning false turns such a value
     * into a MacroException.
     */
    public abstract boolean allowsAnonymousUser();

    /**
     * macroParameters works as the set of plain setting names with their defaults: its values are
     * replaced by the named parameters when those are non-blank, and raw segments with these names
     * are skipped when building conditions. Conditions and flags are appended to the lists given,
     * which this method never clears; page is only used to refuse ishomepage and isorphan on blog
     * posts.
     */
    protected void parseParameters(Map parameters, List conditions, List flags, Map macroParameters, AbstractPage page) throws MacroException
    {
        String[] rawParams = ( (String) parameters.get(": = | RAW | = :") ).split("\\|");
        Set macroParameterNames = macroParameters.keySet();
        // Only keys already in the map are written back, so the key set does not grow while it is
        // being iterated.
        Iterator iterator = macroParameterNames.iterator();
        while ( iterator.hasNext() )
        {
            String parameterName = (String) iterator.next();
            String value = (String) parameters.get(parameterName);
            if ( StringUtils.isNotBlank(value) )
                macroParameters.put(parameterName, value);
        }

        for ( int i = 0; i < rawParams.length; i++ )
        {
            String rawParam = rawParams[i];
            int ix = rawParam.indexOf('=');
            // Segments without '=' are flags, including empty ones, so a||b yields an empty flag
            // between a and b.
            if ( ix < 0 )
            {
                flags.add(rawParam);
            }
            else
            {
                String refName = rawParam.substring(0, ix).trim();
                String compValue = rawParam.substring(ix + 1).trim();
                // This lookup is case-sensitive, unlike the condition names below, so a setting
                // name in different case is treated as a condition name and, matching none, is
                // rejected.
                if ( !macroParameterNames.contains(refName) )
                {
                    Condition condition;
                    boolean not = false;
                    // A leading '!' on the value negates the condition; it is stripped and the
                    // rest trimmed again, so title= ! Draft gives a negated title condition on
                    // Draft.
                    if ( compValue.startsWith("!") )
                    {
                        not = true;
                        compValue = compValue.substring(1).trim();
                    }
                    if ( refName.equalsIgnoreCase(PARAM_LABEL) )
                        condition = new HasLabelCondition(not, parseLabels(compValue));
                    else
                        if ( refName.equalsIgnoreCase(PARAM_PARENTHASLABEL) )
                            condition = new ParentHasLabelCondition(not, parseLabels(compValue));
                        else
                            if ( equals(refName.toLowerCase(Locale.ROOT), USERCONDITION_PARAMS) )
                            {
                                refName = refName.toLowerCase(Locale.ROOT);
                                // The test is a case-insensitive substring match, so any value
                                // containing anonymous, such as Anonymous or a name with it
                                // inside, is refused when the subclass disallows anonymous users.
                                if ( compValue.toLowerCase().contains("anonymous".toLowerCase()) && !allowsAnonymousUser() )
                                    throw new MacroException(comalaI18nBean.getText("approvalsworkflow.approvals.anonymous-not-allowed"));
                                String expression;
                                // The two selector names become user conditions whose expression
                                // starts with ? for selectedapprover or + for selectedapprovers;
                                // for example, selectedapprovers=group-a is parsed as user with
                                // +group-a. Only the other names put a leading ! back into the
                                // expression.
                                if ( refName.equalsIgnoreCase(PARAM_SELECTAPPROVER) )
                                {
                                    expression = "?" + compValue;
                                    refName = PARAM_USER;
                                }
                                else
                                    if ( refName.equalsIgnoreCase(PARAM_SELECTAPPROVERS) )
                                    {
                                        expression = "+" + compValue;
                                        refName = PARAM_USER;
                                    }
                                    else
                                    {
                                        expression = (not ? "!" : "") + compValue;
                                    }
                                try
                                {
                                    condition = ApproverConditionParser.parse(refName, expression);
                                }
                                catch ( WorkflowException e )
                                {
                                    // Parse failures are rethrown with the full expression, so the
                                    // message shows exactly what was handed to the parser,
                                    // prefixes included.
                                    throw new MacroException("error in '" + expression + "' :" + e.getMessage());
                                }
                                // Selector settings come from the plain settings map and are null
                                // when that map has no entry for them.
                                if ( condition instanceof ApproverCondition )
                                {
                                    ApproverCondition approverCondition = (ApproverCondition) condition;
                                    approverCondition.getSelector().setCaption((String) macroParameters.get(PARAM_CAPTION));
                                    approverCondition.getSelector().setHint((String) macroParameters.get(PARAM_HINT));
                                    approverCondition.getSelector().setMinimum((String) macroParameters.get(PARAM_MINIMUM));
                                }
                            }
                            else
                                if ( refName.equalsIgnoreCase(PARAM_HAS_APPROVAL) )
                                    condition = new HasApprovalCondition(not, compValue, true);
                                else
                                    if ( refName.equalsIgnoreCase(PARAM_TITLE) )
                                        condition = new PageTitleCondition(not, compValue);
                                    else
                                        if ( refName.equalsIgnoreCase(PARAM_IS_HOME) )
                                        {
                                            // Only ishomepage and isorphan are refused on blog
                                            // posts; every other condition is accepted for any
                                            // page type.
                                            if ( page instanceof BlogPost )
                                                throw new MacroException(PARAM_IS_HOME + " can only be used only in a Page");
                                            condition = new IsHomePageCondition(not, compValue);
                                        }
                                        else
                                            if ( refName.equalsIgnoreCase(PARAM_IS_ORPHAN) )
                                            {
                                                if ( page instanceof BlogPost )
                                                    throw new MacroException(PARAM_IS_ORPHAN + " can only be used only in a Page");
                                                condition = new IsOrphanCondition(not, compValue);
                                            }
                                            else
                                                if ( refName.equalsIgnoreCase(PARAM_IS_CHILDOF) )
                                                    condition = new IsChildOfCondition(not, compValue);
                                                else
                                                    if ( refName.equalsIgnoreCase(PARAM_IS_ASSIGNMENT) )
                                                        condition = new IsAssignmentCondition(not, compValue);
                                                    else
                                                        if ( refName.equalsIgnoreCase(PARAM_ISMINOREDIT) )
                                                            condition = new IsMinorChangeCondition(not, compValue);
                                                        else
                                                            if ( refName.equalsIgnoreCase(PARAM_PENDINGTASKS) )
                                                                condition = new HasPendingTasksCondition(not, compValue);
                                                            else
                                                                if ( refName.equalsIgnoreCase(PARAM_STATE_IN_DRAFT_SPACE) )
                                                                    condition = new StateInDraftSpaceCondition(not, compValue);
                                                                else
                                                                    if ( refName.equalsIgnoreCase(PARAM_USERSDEFINED) )
                                                                        condition = new IsValueAsUserSetCondition(not, compValue);
                                                                    else
                                                                        if ( refName.equalsIgnoreCase(PARAM_PERMISSION) )
                                                                        {
                                                                            try
                                                                            {
                                                                                // PermissionCondition can reject its value while
                                                                                // being built, and that WorkflowException becomes a
                                                                                // MacroException with the same message.
                                                                                condition = new PermissionCondition(not, compValue);
                                                                            }
                                                                            catch ( WorkflowException e )
                                                                            {
                                                                                throw new MacroException(e.getMessage());
                                                                            }
                                                                        }
                                                                        else
                                                                            if ( refName.equalsIgnoreCase(PARAM_HASVIEWWORKFLOW) )
                                                                                condition = new HasViewWorkflowPermission(not, compValue);
                                                                            else
                                                                                if ( refName.equalsIgnoreCase(PARAM_SPACE) || refName.equalsIgnoreCase(PARAM_SPACE_KEY) )
                                                                                {
                                                                                    condition = new SpaceKeyCondition(not, compValue);
                                                                                }
                                                                                else
                                                                                    if ( refName.equalsIgnoreCase(PARAM_STATE) )
                                                                                        condition = new StateCondition(not, compValue);
                                                                                    else
                                                                                        if ( refName.startsWith("@") )
                                                                                            condition = new MetadataCondition(not, refName, compValue);
                                                                                        else
                                                                                            throw new MacroException("invalid parameter " + rawParam);
                    // Reached only when a condition was built, since every unmatched name throws
                    // above; conditions keep the order of their segments.
                    conditions.add(condition);
                }
            }
        }

    }

    /**
     * Exact, case-sensitive membership test of searched in values; it shares only its name with
     * Object.equals, and callers lowercase the name first. For example, equals("user",
     * USERCONDITION_PARAMS) is true but equals("User", USERCONDITION_PARAMS) is false.
     */
    public boolean equals(String searched, String values[])
    {
        for ( int i = 0; i < values.length; i++ )
        {
            String value = values[i];
            if ( value.equals(searched) )
                return true;
        }

        return false;
    }

    /**
     * Splits the list with Condition.makeValues and validates each name through parseLabel, so the
     * first bad name aborts the whole list with its MacroException.
     */
    public static Label[] parseLabels(String labelNamesList) throws MacroException
    {
        String labelNames[] = Condition.makeValues(labelNamesList);
        Label labels[] = new Label[labelNames.length];
        for ( int i = 0; i < labelNames.length; i++ )
            labels[i] = parseLabel(labelNames[i]);

        return labels;
    }

    public static Label parseLabel(String labelName) throws MacroException
    {
        // A name is accepted only when it is non-blank and LabelParser can read it; blank names
        // and names the parser refuses throw with the list of invalid characters.
        if ( StringUtils.isNotBlank(labelName) && LabelParser.parse(labelName) != null )
            return new Label(labelName);
        else
            throw new MacroException("Invalid label name '" + labelName + "'. Labels should not contain " + LabelParser.getInvalidCharactersAsString());
    }

    /**
     * Looser variant of parseLabel: only a non-blank name the parser cannot read is refused, while
     * a blank or null name is passed to the Label constructor as it is.
     */
    public static Label parseLabelNullAllowed(String labelName) throws MacroException
    {
        if ( StringUtils.isNotBlank(labelName) && LabelParser.parse(labelName) == null )
            throw new MacroException("Invalid label name '" + labelName + "'. Labels should not contain " + LabelParser.getInvalidCharactersAsString());
        else
            return new Label(labelName);
    }

    public void setWorkflowParameterManager(InternalWorkflowParameterManager workflowParameterManager)
    {
        this.workflowParameterManager = workflowParameterManager;
    }

    /**
     * Must be set before parseParameters meets a user value mentioning anonymous, since that error
     * text is looked up through this bean.
     */
    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean)
    {
        this.comalaI18nBean = comalaI18nBean;
    }
}

/*
 * Decides whether the logged-in user is one of the required approvers of a named approval, and
 * turns that approval's selector back into wiki text and macro parameters. Evaluation asks the
 * approval manager for the latest approval check with the selector's approval name and matches its
 * required approvers against the user. Users and groups come from a users reference built lazily
 * from the selector's user string, read as users or as groups depending on the condition type.
 * Components are looked up through the plugin container on every call instead of being held in
 * fields.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.SelectorManager;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApproverCondition extends AbstractUserGroupApproverCondition {
    private static final Logger log = LoggerFactory.getLogger(ApproverCondition.class);
	private final Selector selector;
	/**
	 * Built on first use by generateUsersGroupsList and reused afterwards; null means it has not
	 * been built yet.
	 */
	private UsersListResolver.UsersReference reference = null;

	private final ApproverConditionType conditionType;

	public ApproverCondition(final Selector selector, final ApproverConditionType conditionType) {
        // The not flag is fixed to false, so evaluate returns the result of evaluateBinary
        // unchanged.
        super(false);
        this.selector = selector;
		this.conditionType = conditionType;
    }

    protected boolean evaluateBinary(ValueStore valueStore)throws WorkflowException {
        ConfluenceUser user = getUser();
        if (user == null) // if *no* user is logged in, then it can not be approved
            return false;

        ApprovalManager approvalManager = this.getApprovalManager();
 
        if (approvalManager != null) {

            ApprovalCheck approvalCheck = approvalManager.getLastApprovalByName(valueStore, this.selector.getApprovalName(), true);
            if (approvalCheck != null) {
                String[] approvers = approvalCheck.getRequiredApprovers();

                // Matching ignores case, so "Alice" in the required list accepts the user "alice";
                // an empty list or no match falls through to false.
                for (String approvalUser : approvers) {
                    if (approvalUser.equalsIgnoreCase(user.getName())) {
                        return true;
                    }
                }
            }
            else
			 	getSelectorManager().getRequiredUsersNames(this.selector,valueStore);
        }
        return false;
    }

    public Selector getSelector() {
        return selector;
    }

	public void generateUsersGroupsList(){
		// A group condition resolves the selector's user string as group names, and any other type
		// resolves it as user names; the result replaces any earlier reference.
		if (this.conditionType.equals(ApproverConditionType.GROUP)){
			this.reference = this.getUsersListResolver().makeGroupsReference(selector.getUsers());
		}
		else{
			this.reference = this.getUsersListResolver().makeUsersReference(selector.getUsers());
		}
	}

	/**
	 * Both list getters share one reference, so the first call fixes the resolution until
	 * generateUsersGroupsList runs again.
	 */
	public String getUserList(){
		if (this.reference == null)
			generateUsersGroupsList();
		return reference.getUsersList();
	}

	public String getGroupList(){
		if (this.reference == null)
			generateUsersGroupsList();
		return reference.getGroupsList();
	}


    @Override
    public String toString(ValueStore valueStore)
	{
        // User references can only be resolved through the value store, so without one an error is
        // logged and an empty string is returned.
        if (valueStore == null)
        {
            log.error("need to provide value store");
            return "";
        }
        try
        {
            return selectorToString(selector, valueStore);
        } catch (WorkflowException e)
        {
            // The failure is wrapped in warning macro markup instead of being thrown, so callers
            // always get a string.
            return "{warning}" + e.getMessage() + "{warning}";
        }
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }


    /**
     * Wording is chosen from the selector's mode in a fixed order: all-must-approve,
     * any-can-approve, select-one, then select-multiple, and a selector matching none throws.
     * Braces are escaped with a backslash for wiki markup, and the caption suffix is left off when
     * the caption is null and never shown for all-must-approve.
     */
    private String selectorToString(Selector selector, ValueStore valueStore) throws WorkflowException {
        String caption;
        if (selector.getCaption() == null) {
            caption = "";
        } else {
            caption = " as _\"" + selector.getCaption() + "\"_";
        }

        if (selector.isAllMustApprove()) {
            return "all users in \\{" + getUsersListResolver().usersReferenceToWiki(valueStore, selector.getUsers(), " and ") + "\\} must approve";
        } else if (selector.isAnyCanApprove()) {
            return "any user in \\{" + getUsersListResolver().usersReferenceToWiki(valueStore, selector.getUsers(), " or ") + "\\}" + caption;
        } else if (selector.isSelectOne()) {
            return "user is selected from \\{" + getUsersListResolver().usersReferenceToWiki(valueStore, selector.getUsers(), " or ") + "\\}" + caption;
        } else if (selector.isSelectMultiple()) {
            String countBlurb;
            // Minimum "1" gives "at least one user is selected from ..."; minimum "3" gives "at
            // least 3 users are selected from ...".
            if (selector.getMinimum().equals("1"))
                countBlurb = "at least one user is ";
            else
                countBlurb = "at least " + selector.getMinimum() + " users are ";

            return countBlurb + "selected from \\{" + getUsersListResolver().usersReferenceToWiki(valueStore, selector.getUsers(), " or ") + "\\}" + caption;
        } else {
            throw new WorkflowException("Invalid selector");
        }
    }

    /**
     * Adds the required users / groups of the selector as macro parameters
     *
     * @param macro the macro receiving the parameters
     */
    public void addMacroParameters(SerializableMacro macro) {
        ComalaI18nBean comalaI18nBean = ComalaI18nBean.getComalaI18nBean();
        // Caption and hint are written only when they differ from the localized default texts, so
        // the defaults are not copied into the macro.
        if (!comalaI18nBean.getText("approvalsworkflow.approvals.next-approver").equals(selector.getCaption()))
            macro.addParameter("caption", selector.getCaption());
        if (!comalaI18nBean.getText("approvalsworkflow.approvals.next-approver.hint").equals(selector.getHint()))
            macro.addParameter("hint", selector.getHint());
        if (selector.isAllMustApprove()) {
			// For all-must-approve the reference is rebuilt first, so the lists follow the
			// selector's current users; each non-blank list is then written with an "&" prefix.
			this.generateUsersGroupsList();
			String userList = this.getUserList();
			String groupList = this.getGroupList();
			if (StringUtils.isNotBlank(userList))
            	macro.addParameter("user", "&" + userList);
			if (StringUtils.isNotBlank(groupList))
		        macro.addParameter("group", "&" + groupList);
        } else if (selector.isAnyCanApprove()) {
            // The other modes pass the selector's raw user string through, each under its own
            // parameter name.
            macro.addParameter("user", selector.getUsers());
        } else if (selector.isSelectOne()) {
            macro.addParameter("selectedapprover", selector.getUsers());
        } else if (selector.isSelectMultiple()) {
            macro.addParameter("selectedapprovers", selector.getUsers());
        } else {
            throw new RuntimeException("invalid selector " + selector);
        }
        
        
        // Minimum is written only when it adds something: "1" or "0" are dropped, "3" is written,
        // and any value that is not an integer is written as it stands because parsing fails.
        try {
        	int minimumSelectorVal = Integer.parseInt(selector.getMinimum());
        	if (minimumSelectorVal > 1) {
        		macro.addParameter("minimum", selector.getMinimum());
        	}
        } catch (NumberFormatException ex) {
        	macro.addParameter("minimum", selector.getMinimum());
        }
        
    }

    /**
     * Approver conditions are equal if the field <code>selector</code> is equal.
     * @param o the object to compare
     * @return true if o is equal to this.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApproverCondition that = (ApproverCondition) o;

        // Equality and the hash below rest on the selector alone; the condition type and the
        // cached reference are ignored.
        if (selector != null ? !selector.equals(that.selector) : that.selector != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return selector != null ? selector.hashCode() : 0;
    }

   /**
    * Looked up in the plugin container on each call.
    */
   public static SelectorManager getSelectorManager(){
        return PluginContainerManager.getComponent(SelectorManager.class);
    }
	

	public ApproverConditionType getConditionType() {
		return conditionType;
	}

	public static enum ApproverConditionType {
		USER("user"),
		GROUP("group");

		public static ApproverConditionType DEFAULT = USER;
		/**
		 * Maps the lower-case names "user" and "group" to their constants for fromString.
		 */
		private static Map<String, ApproverConditionType> TYPES_MAP = Stream.of(values())
				.collect(Collectors.toMap(s -> s.name, Function.identity()));

		private String name;

		ApproverConditionType(String name) {
			this.name = name;
		}

		/**
		 * Carries both the Jackson 2 and the older codehaus Jackson annotations, so either library
		 * reads the type from its lower-case name; an unknown name throws IllegalArgumentException
		 * carrying that name.
		 */
		@JsonCreator
		@org.codehaus.jackson.annotate.JsonCreator
		public static ApproverConditionType fromString(String string) {
			return Optional.ofNullable(TYPES_MAP.get(string))
					.orElseThrow(() -> new IllegalArgumentException(string));
		}

		/**
		 * Returns the lower-case name, which is also the JSON form, so fromString(toString())
		 * gives back the same constant.
		 */
		@Override
		@JsonValue
		@org.codehaus.jackson.annotate.JsonValue
		public String toString() {
			return this.name;
		}

	};



    /**
     * These three overrides hand off to the selector manager, passing the selector they are given
     * rather than this condition's own.
     */
    @Override
    public Collection<Entity> getSelectableUsersOrGroups(final ValueStore valueStore, final Selector selector) throws WorkflowException {
		return getSelectorManager().getSelectableUsersOrGroups(selector,valueStore);
    }

    @Override
    public ConfluenceUser[] getSelectableUsers(final ValueStore valueStore, final Selector selector,boolean ignoreExceptions) throws WorkflowException {
	return getSelectorManager().getSelectableUsers(valueStore,selector,ignoreExceptions);
    }

    @Override
    public String[] getRequiredUsersOrGroups(final ValueStore valueStore, final Selector selector) throws WorkflowException {
        return getSelectorManager().getRequiredUsersNames(selector, valueStore);
    }

    /**
     * In the full workflows app this condition always applies; in the lite app only an
     * all-must-approve selector qualifies.
     */
    @Override
    public boolean isApplicableToProduct() {
        // need to allow in approvals lite if this is an "all must approve" condition
        return (this.selector.isAllMustApprove() && this.getWorkflowsFeatureManager().isWorkflowsLiteApp()) || this.getWorkflowsFeatureManager().isWorkflowsApp();
    }
}

/*
 * Turns a workflow approval's Selector configuration into lists of users and into the selection
 * rules the UI shows. Users and groups are resolved through UsersListResolver against the
 * ValueStore and its page. ApprovalManager is fetched from the Spring context in
 * afterPropertiesSet, so getRequiredUsersNames depends on that step having run. Approvers already
 * chosen for a page are read back from a workflow parameter named after the approval.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Selector;
import com.brineren.workflow.model.Selectable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class DefaultSelectorManager implements SelectorManager, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(DefaultSelectorManager.class);
    /**
     * One shared empty array, returned when there is nothing to report.
     */
    private static final String[] EMPTY = new String[0];
    private final UsersListResolver usersListResolver;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private ApprovalManager approvalManager;
    private ApplicationContext applicationContext;

    public DefaultSelectorManager(UsersListResolver usersListResolver, InternalWorkflowParameterManager workflowParameterManager) {
        this.usersListResolver = usersListResolver;
        this.workflowParameterManager = workflowParameterManager;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Until this runs, approvalManager is null, and getRequiredUsersNames would fail on it.
        approvalManager = applicationContext.getBean(ApprovalManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public String[] getRequiredUsersNames(Selector selector, ValueStore valueStore) throws WorkflowException {
        if (selector != null) {
            // An existing approval with this name takes precedence, and its recorded required
            // approvers are returned as they stand.
            ApprovalCheck approvalCheck = approvalManager.getLastApprovalByName(valueStore, selector.getApprovalName(), true);
            if (approvalCheck != null) {
                return approvalCheck.getRequiredApprovers();
            } else {
                if (selector.isAllMustApprove()) {
                    // Without a prior approval, only an all-must-approve selector has a fixed set
                    // of required users. Any other selector gives EMPTY, since its approvers are
                    // chosen rather than fixed.
                    return usersListResolver.getValueAsUserNames(valueStore, valueStore.getPage(), selector.getUsers(), true);
                }
            }
        }
        return EMPTY;
    }

    @Override
    public Selectable.Selector makeUiSelector(Selector selector, ValueStore valueStore) throws WorkflowException {
        if (selector == null) {
            return null;
        }
        // The resolved users and groups are copied once here, so the returned selector serves the
        // same lists on every call.
        UsersListResolver.UserGroupResolved usersGroupResolved = usersListResolver.getUsersGroupsResolved(valueStore, valueStore.getPage(), selector.getUsers(), true);
        final List<ConfluenceUser> finalUsers = new ArrayList<>(usersGroupResolved.getUsersOnlyMap().values());
        final List<Group> finalGroups = new ArrayList<>(usersGroupResolved.getGroupsOnlyMap().values());

        return new Selectable.Selector() {
            @Override
            public List<ConfluenceUser> getUsers() {
                return finalUsers;
            }

            @Override
            public List<Group> getGroups() {
                return finalGroups;
            }

            @Override
            public int getMinAssignees() {
                // Select-one always needs exactly one assignee.
                if (selector.isSelectOne()) {
                    return 1;
                } else {
                    // A plain digit string such as "3" is read as a literal. Anything else, such
                    // as a value reference, is looked up in the value store.
                    if (StringUtils.isNumeric(selector.getMinimum()))
                        return Integer.parseInt(selector.getMinimum());
                    else {
                        try{
                            // Looked-up values are parsed as a double and truncated, so "2.7"
                            // gives 2.
                            return Double.valueOf(valueStore.getValue(selector.getMinimum())).intValue();
                        } catch (NumberFormatException | WorkflowException ex) {
                            log.error("Value of the value reference used to set the minimum approvers in '" + selector.getApprovalName() + 
                                    "' approval, named '" + DefaultValueStore.parseValueReferenceIntoName(selector.getMinimum()) + "', is not a number.", ex);
                            // If the value cannot be read or is not a number, the minimum falls
                            // back to 0 for ANY_CANAPPROVE selectors and 1 for all others.
                            return selector.getType() == Selector.ANY_CANAPPROVE ? 0 : 1;
                        }
                    }
                }
            }

            @Override
            public int getMaxAssignees() {
                return 100; // limit on how many can be selected
            }

            @Override
            public boolean isFixed() {
                // An all-must-approve selector is fixed, because its approver set is not chosen by
                // the user.
                return selector.isAllMustApprove();
            }

            @Override
            public boolean isOneApproverOnly() {
                return selector.isSelectOne();
            }
        };
    }

    @Override
    public Collection<Entity> getSelectableUsersOrGroups(Selector selector, ValueStore valueStore) throws WorkflowException {
        // Selectable entities are offered only when the user picks approvers. A null selector or
        // an all-must-approve selector yields an empty collection.
        if (selector != null && !selector.isAllMustApprove()) {
            return usersListResolver.getValueAsUsersOrGroups(valueStore, selector.getUsers());
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public ConfluenceUser[] getSelectableUsers(ValueStore valueStore, Selector selector, boolean ignoreExceptions) throws WorkflowException {
        // Unlike the other methods, this one does not check for a null selector.
        return usersListResolver.getValueAsUsers(valueStore, valueStore.getPage(), selector.getUsers(), ignoreExceptions);
    }

    @Override
    public String[] getSelectedApprovers(AbstractPage page, String approvalName) {
        // The stored selection lives under the approval name with "selection" appended, so
        // "Review" reads "Reviewselection".
        String usersNames = workflowParameterManager.getParameterValue(page, approvalName + "selection");
        if (usersNames == null) {
            return EMPTY;
        }
        // The stored value is a delimited list of user names, split with surrounding whitespace
        // trimmed.
        return MiscUtils.splitAndTrim(usersNames);
    }
}

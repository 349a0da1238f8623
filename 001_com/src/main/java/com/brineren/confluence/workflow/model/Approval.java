/*
 * Models one approval step of a Confluence page workflow: its name, weight, page and blog
 * visibility, signature type, assignment options and the conditions held by WorkflowElement.
 * getStatus evaluates those conditions against a ValueStore and builds an ApprovalStatus. That
 * status says whether the current user may approve, whether assigning is allowed, which users and
 * groups can approve, and whether the approval is ready. toMacro writes the settings back out as
 * an "approval" macro and leaves out parameters that still hold their default. Callers fill the
 * preceding and depending approval lists through the add methods, and compareTo orders approvals
 * by weight and then by name.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;
import com.brineren.confluence.workflow.SelectorManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.SignatureType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Approval extends WorkflowElement implements Serializable,Comparable, Macroable {

    private static final Logger log = LoggerFactory.getLogger(Approval.class);

    /**
     * toMacro writes a weight only when it differs from this. The short constructors use 10, so
     * those approvals still emit weight=10.
     */
    public static final int DEFAULT_WEIGHT = 40;
    /**
     * isValidName rejects any name that contains one of these characters, and
     * getInvalidCharactersAsString renders the same array for messages, so editing it changes
     * both.
     */
    public static final char[] INVALID_CHARACTERS = {':', ';', '?', '&', '[', ']', '(', ')', '#', '^', '*', '@', '!', '<', '>'};
    /**
     * Every reference to this constant shares one list instance.
     */
    public static final List<Approval> EMPTY_LIST = new ArrayList<Approval>();

    private String name;
    private int weight;
    private boolean finalApproval;
    private boolean showInPages;
    private boolean showInBlogs;
    /**
     * Set only by setAdminUserNames. It is evaluated last in getStatus, so when it passes it
     * grants both approving and assigning, whatever the earlier checks decided.
     */
    private Condition adminCondition;
    private String body;
    /**
     * A non-null selector does three things in getStatus: it turns assigning on, it is passed to
     * the user and group conditions when they resolve approvers, and it limits approving to the
     * required-approver names.
     */
    private Selector selector;
    /**
     * The getters return these live lists, so changes made through them affect this approval, and
     * the add methods do not check for duplicates.
     */
    private List<Approval> preceedingApprovals = new ArrayList<Approval>();
    private List<Approval> dependingApprovals = new ArrayList<Approval>();
    private Label label;
    private SignatureType credentials;
    private boolean assignable;
    /**
     * Kept as text. toMacro treats "0" and "1" alike and writes a minimum only for other values.
     */
    private String minRequiredApprovers = "0";
    private boolean rememberAssignees;
    private String approveLabel;
    private String rejectLabel;
    private String description;
    private boolean roles;

    /**
     * The conditions list goes to WorkflowElement, and the numeric credentials id is resolved to a
     * SignatureType through lookupById.
     */
    public Approval(String name, int weight, List conditions, boolean finalApproval, boolean showInPages, boolean showInBlogs, int credentials) {
        super(conditions);
        this.name = name;
        this.weight = weight;
        this.finalApproval = finalApproval;
        this.showInPages = showInPages;
        this.showInBlogs = showInBlogs;
        this.credentials = SignatureType.lookupById(credentials);
    }

    public Approval(String name) {
        // Defaults are weight 10, no conditions (null is passed up), not final, visible in both
        // pages and blogs, and no signature.
        this(name, 10, null, false, true, true, SignatureType.NONE.getId());
    }

    public Approval(String name, boolean finalApproval, List conditions) {
        this(name, 10, conditions, finalApproval, true, true, SignatureType.NONE.getId());
    }

    public void addDependingApproval(Approval approval) {
        dependingApprovals.add(approval);
    }

    public void addPreceedingApproval(Approval approval) {
        preceedingApprovals.add(approval);
    }

    public List<Approval> getDependingApprovals() {
        return dependingApprovals;
    }

    public List<Approval> getPrecedingApprovals() {
        return preceedingApprovals;
    }

    /**
     * Joins the preceding approvals' names with ", ", so approvals A and B give "A, B" and an
     * empty list gives "".
     */
    public String getPreceedingApprovalNames() {
        StringBuffer sb = new StringBuffer();
        String separator = "";
        for (Approval approval : preceedingApprovals) {

            sb.append(separator).append(approval.getName());
            separator = ", ";
        }
        return sb.toString();
    }

    public SignatureType getCredentials() {
        return credentials;
    }

    public void setCredentials(SignatureType credentials) {
        this.credentials = credentials;
    }

    public Selector getSelector() {
        return selector;
    }

    public void setSelector(Selector selector) {
        this.selector = selector;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    /**
     * Only ApproverCondition entries are counted, and the second one throws. Zero or one passes,
     * and the other condition types are not checked here.
     */
    public void validate() throws WorkflowException {
        int napproverconditions = 0;
        for (Condition condition : conditions) {
            if (condition instanceof ApproverCondition) {
                if (napproverconditions > 0) {
                    throw new WorkflowException("There can be only one Approver condition in the approval " + getName());
                }
                napproverconditions++;
            }
        }
    }

    /**
     * A null name throws NullPointerException at the indexOf call. For example, "Review?" returns
     * false because '?' is in the list.
     */
    public static boolean isValidName(String name) {

        for (char invalidCharacter : INVALID_CHARACTERS) {

            if (name.indexOf(invalidCharacter) >= 0)
                return false;
        }
        return true;
    }

    public static String getInvalidCharactersAsString() {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < INVALID_CHARACTERS.length; i++) {
            char invalidCharacter = INVALID_CHARACTERS[i];
            // The separator is added after every character except the last, so the result ends
            // with ">" and has no trailing comma.
            result.append(invalidCharacter).append(i != INVALID_CHARACTERS.length - 1 ? ", " : "");
        }
        return result.toString();
    }

    public void setAdminUserNames(String adminUserNames) {
        // A null argument keeps any existing adminCondition. A non-null string replaces it with a
        // new UserCondition built from those names.
        if (adminUserNames != null)
            adminCondition = new UserCondition(false, adminUserNames);
    }

    public boolean isFinalApproval() {
        return finalApproval;
    }

    /**
     * Any AbstractPage that is neither a Page nor a BlogPost returns false, and so does null,
     * since instanceof is false for null.
     */
    public boolean isVisible(AbstractPage page) {
        if (page instanceof Page)
            return showInPages;
        else if (page instanceof BlogPost)
            return showInBlogs;
        else return false;
    }

    public boolean isShowInPages() {
        return showInPages;
    }

    public void setShowInPages(boolean showInPages) {
        this.showInPages = showInPages;
    }

    public boolean isShowInBlogs() {
        return showInBlogs;
    }

    public void setShowInBlogs(boolean showInBlogs) {
        this.showInBlogs = showInBlogs;
    }

    /**
     * Keeps only the ConfluenceUser entries. Paired with getGroupsFromEntityCollection, it splits
     * one mixed approver collection into users and groups.
     */
    private Collection<ConfluenceUser> getUsersFromEntityCollection(final Collection<Entity> entityCollection) {
        final Collection<ConfluenceUser> users = new ArrayList<ConfluenceUser>();
        for (final Entity entity : entityCollection) {
            if (entity instanceof ConfluenceUser) {
                users.add((ConfluenceUser) entity);
            }
        }
        return users;
    }

    private Collection<Group> getGroupsFromEntityCollection(final Collection<Entity> entityCollection) {
        final Collection<Group> groups = new ArrayList<Group>();
        for (Entity entity : entityCollection) {
            if (entity instanceof Group) {
                groups.add((Group) entity);
            }
        }
        return groups;
    }


    public ApprovalStatus getStatus(ValueStore valueStore, ApprovalCheck approvalCheck) throws WorkflowException {

        // The second constructor argument is true only when someone is logged in and the page is
        // its latest version.
        ApprovalStatus status = new ApprovalStatus(true, AuthenticatedUserThreadLocal.getUsername() != null && valueStore.getPage().isLatestVersion());

        boolean hasInclusiveConditionBeenMetYet = false;
        boolean hasBeenAlreadyExcluded = false;
        boolean hasAlreadyBeenAllowed = false;

        // This only sets the starting value. The first allowed-assigner condition that evaluates
        // false switches assigning back off.
        if (selector != null || isAssignable())
            status.setAllowedToAssign(true);

        for (Condition condition : conditions) {
            // Conditions that do not apply to the product are skipped completely, here and again
            // in toMacro.
            if (!condition.isApplicableToProduct())
                continue;

            if (condition instanceof AbstractUserGroupApproverCondition) {
                // Both lookups run for every user or group condition type, and the selector is
                // passed through to each.
                final Collection<Entity> possibleApprovers = ((AbstractUserGroupApproverCondition) condition).getSelectableUsersOrGroups(valueStore, selector);
                final String[] requiredApprovers = ((AbstractUserGroupApproverCondition) condition).getRequiredUsersOrGroups(valueStore, selector);

                if (condition instanceof AllowedAssignerUserCondition
                        || condition instanceof AllowedAssignerGroupCondition) {
                    if (!hasAlreadyBeenAllowed) { // assigning stays allowed once any allowed-assigner condition is met
                        hasAlreadyBeenAllowed = condition.evaluate(valueStore);
                        status.setAllowedToAssign(hasAlreadyBeenAllowed);
                    }

                } else if (condition instanceof UserCondition
                        || condition instanceof GroupCondition
                        || condition instanceof ApproverCondition) {
                    if (!hasInclusiveConditionBeenMetYet
                            && !hasBeenAlreadyExcluded) { // once one of the UserCondition, GroupCondition or ApproverCondition has been met, this
                        // variable will become true and the previous check will always fail
                        // Thus, if there are more than one of these conditions (which is
                        // technically not allowed, but just in case), the last one will be
                        // lost, but the first one will always stay in place.

                        hasInclusiveConditionBeenMetYet = condition.evaluate(valueStore);
                        status.setCanApprove(hasInclusiveConditionBeenMetYet);
                    }
                    // Approver candidates are collected from every inclusive condition, even one
                    // whose evaluation was skipped by the guard above.
                    status.addPossibleUserApprovers(getUsersFromEntityCollection(possibleApprovers));
                    status.addPossibleGroupApprovers(getGroupsFromEntityCollection(possibleApprovers));
                    // Each inclusive condition overwrites the required approvers, so the last one
                    // in the list wins unless approvalCheck replaces them later.
                    status.setRequiredApprovers(requiredApprovers);

                } else if (condition instanceof ExcludeCondition) {
                    status.addExcludedUserApprovers(getUsersFromEntityCollection(possibleApprovers));
                    // An exclude condition that evaluates false marks the user as excluded. That
                    // clears canApprove and blocks later inclusive conditions from setting it
                    // again. A later exclude that passes resets the flag, but canApprove stays
                    // false because of the AND.
                    hasBeenAlreadyExcluded = !condition.evaluate(valueStore);
                    status.setCanApprove(status.isCanApprove() && !hasBeenAlreadyExcluded);
                }
            } else {
                // Every other kind of condition gates readiness: one false result keeps ready
                // false for the rest of the loop.
                status.setReady(status.isReady() && condition.evaluate(valueStore));
            }
        }

        status.setPrecedingApprovalsNames(getPreceedingApprovalNames());
        if (approvalCheck != null) {
            // When an ApprovalCheck is given, its required approvers replace those taken from the
            // conditions.
            status.setRequiredApprovers(approvalCheck.getRequiredApprovers());
        }
        String[] requiredApprovers = status.getRequiredApprovers();
        // With a selector, a user who may approve must also appear in the required list, compared
        // without case. Required {"reviewer1"} lets "Reviewer1" approve. An empty list skips this
        // check.
        if (selector != null && status.isCanApprove() && requiredApprovers.length > 0) {
            boolean found = false;
            String userName = AuthenticatedUserThreadLocal.getUsername();
            for (String requiredApprover : requiredApprovers) {
                if (requiredApprover.equalsIgnoreCase(userName)) {
                    found = true;
                    break;
                }
            }
            status.setCanApprove(found);
        }
        if (adminCondition != null) {
            // The admin condition is applied after exclusions and the selector check, so a passing
            // admin condition restores both flags.
            boolean conditionResult = adminCondition.evaluate(valueStore);
            status.setCanApprove(status.isCanApprove() || conditionResult);
            status.setAllowedToAssign(status.isAllowedToAssign() || conditionResult);
        }


        return status;
    }

    /**
     * Returns the first ApproverCondition, or null when there is none. validate rejects an
     * approval that has more than one.
     */
    public ApproverCondition getApproverCondition() {
        for (Condition condition : conditions) {
            if (condition instanceof ApproverCondition)
                return (ApproverCondition) condition;
        }
        return null;
    }

    /** Matches the user conditions (user=...) of an approval. */
    public java.util.function.Predicate<Condition> hasUserCondition() {
        return condition -> condition instanceof UserCondition;
    }

    /** Matches the selected-approver conditions of an approval. */
    public java.util.function.Predicate<Condition> hasApproverCondition() {
        return condition -> condition instanceof ApproverCondition;
    }

    /** Matches the group conditions (group=...) of an approval. */
    public java.util.function.Predicate<Condition> hasGroupCondition() {
        return condition -> condition instanceof GroupCondition;
    }

    /** Matches a permission condition that asks for the view permission only. */
    public java.util.function.Predicate<Condition> hasViewPermissionCondition() {
        // The length check matters because allMatch on an empty stream returns true, so without it
        // an empty permission array would count as view-only.
        return condition -> condition instanceof PermissionCondition
                && ((PermissionCondition) condition).getPermissions() != null
                && ((PermissionCondition) condition).getPermissions().length > 0
                && java.util.Arrays.stream(((PermissionCondition) condition).getPermissions())
                        .allMatch(p -> com.atlassian.confluence.security.Permission.VIEW.equals(p));
    }

    public void setFinalApproval(boolean finalApproval) {
        this.finalApproval = finalApproval;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * A lower weight sorts first, and equal weights are ordered by name. For example, weight 10
     * "Zeta" comes before weight 40 "Alpha". Any other object is compared by its toString against
     * this name.
     */
    public int compareTo(Object o) {
        if (o instanceof Approval) {
            Approval a = (Approval) o;
            if (weight < a.weight)
                return -1;
            else if (weight == a.weight)
                return getName().compareTo(a.getName());
            else return 1;

        }
        return getName().compareTo(o.toString());
    }


    public SerializableMacro toMacro() {
        SerializableMacro macro = new SerializableMacro("approval");
        macro.addParameter(getName());
        // SignatureType.NONE is the default and is never written.
        if (credentials != SignatureType.NONE) {
            macro.addParameter("credentials", credentials.getId());
        }
        // Both visibility flags are written together when either is false. The blog flag uses the
        // key "showinnews".
        if (!showInBlogs || !showInPages) {
            macro.addParameter("showinpages", showInPages);
            macro.addParameter("showinnews", showInBlogs);
        }
        if (finalApproval)
            macro.addParameter("final", finalApproval);
        if (weight != DEFAULT_WEIGHT)
            macro.addParameter("weight", weight);
        if (label != null)
            macro.addParameter("label", label.toString());
        if (assignable)
            macro.addParameter("assignable", assignable);
        if (rememberAssignees)
            macro.addParameter("rememberassignees", rememberAssignees);
        // Each condition writes its own parameters, and one may set "minimum" itself, which is why
        // the check below reads the macro first.
        for (Condition condition : conditions) {
            if (condition.isApplicableToProduct()) {
                condition.addMacroParameters(macro);
            }
        }
        // A minimum is written only when no condition has set one and the value is neither "0" nor
        // "1". A value of "3" produces minimum=3.
        if (macro.getParameterValue("minimum") == null && !(minRequiredApprovers.equals("1") || minRequiredApprovers.equals("0")))
            macro.addParameter("minimum", minRequiredApprovers);
        if (approveLabel != null)
            macro.addParameter("approvelabel", approveLabel);
        if (rejectLabel != null)
            macro.addParameter("rejectlabel", rejectLabel);
        if (description != null)
            macro.addParameter("description", description);
        if (roles)
            macro.addParameter("roles", roles);

        return macro;
    }

    /**
     * The depending and preceding approval names appear only when their lists are non-empty.
     */
    public String toString() {
        return "Approval{" +
                "name='" + getName() + '\'' +
                ", finalApproval=" + finalApproval +
                ", selector=" + selector +
                ", conditions=" + conditions +
                (dependingApprovals != null && dependingApprovals.size() > 0 ? ", depending approvals=" + getApprovalNames(dependingApprovals) : "") +
                (preceedingApprovals != null && preceedingApprovals.size() > 0 ? ", preceding approvals=" + getApprovalNames(preceedingApprovals) : "") +
                '}';
    }

    /**
     * Each name is followed by a space, so A and B give "{A B }".
     */
    private String getApprovalNames(List<Approval> list) {
        StringBuffer sb = new StringBuffer("{");
        for (Approval approval : list) {
            sb.append(approval.getName()).append(" ");
        }
        sb.append("}");
        return sb.toString();
    }

    public String getName() {
        return name;
    }


    public boolean isAssignable() {
        return assignable;
    }


    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }


    public String getMinRequiredApprovers() {
        return minRequiredApprovers;
    }


    public void setMinRequiredApprovers(String minRequiredApprovers) {
        this.minRequiredApprovers = minRequiredApprovers;
    }


    public boolean isRememberAssignees() {
        return rememberAssignees;
    }

    /**
     * The approval's allowedassignusers condition, or null when it has none.
     */
    public AllowedAssignerUserCondition getAllowedAssignerUserCondition() {
        // Returns the first match, so any further allowed-assigner user conditions are ignored.
        for (Condition condition : conditions) {
            if (condition instanceof AllowedAssignerUserCondition) return (AllowedAssignerUserCondition) condition;
        }
        return null;
    }

    /**
     * The approval's allowedassigngroups condition, or null when it has none.
     */
    public AllowedAssignerGroupCondition getAllowedAssignerGroupCondition() {
        // Returns the first match, so any further allowed-assigner group conditions are ignored.
        for (Condition condition : conditions) {
            if (condition instanceof AllowedAssignerGroupCondition) return (AllowedAssignerGroupCondition) condition;
        }
        return null;
    }


    public void setRememberAssignees(boolean rememberAssignees) {
        this.rememberAssignees = rememberAssignees;
    }


    public String getApproveLabel() {
        return approveLabel;
    }


    public void setApproveLabel(String approveLabel) {
        this.approveLabel = approveLabel;
    }


    public String getRejectLabel() {
        return rejectLabel;
    }


    public void setRejectLabel(String rejectLabel) {
        this.rejectLabel = rejectLabel;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRoles() {
        return roles;
    }

    public void setRoles(boolean roles) {
        this.roles = roles;
    }

}

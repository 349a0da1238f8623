package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Entity;
import com.atlassian.user.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Contains the caluclated status of approval,
 * including the next approver
 */
public class ApprovalStatus {

    /**
     * Shared instance that is not ready and cannot approve, so isCanApprove() returns false for
     * it. Every caller gets the same object, so calling its setters or add methods changes it for
     * all of them.
     */
    public static final ApprovalStatus NOT_READY = new ApprovalStatus(false, false);

    /**
     * Zero-length default for requiredApprovers, so callers can loop over the array without a null
     * check.
     */
    public static final String[] EMTY_ARRAY = new String[0];
    /**
     * if true, the approval is ready to be processed.  That is, the content workflow is
     * at a state that allows approval checks
     */
    private boolean ready;
    /**
     *  if true, the current user can execute the approval
     */
    private boolean canApprove;
    /**
     * if true, the current user can reassign the approvers
     */
    private boolean isAllowedToAssign;

    /**
     * the list of all preceding approvals, seperated by commas
     */
    private String precedingApprovalsNames;
    /**
     * list of required approvers for this approval check
     */
    private String[] requiredApprovers;

    /**
     * The collection of possible approvers that the current user can assign
     */
    private Collection<ConfluenceUser> possibleUserApprovers;
    /**
     * The collection of possible approvers that the current user can assign
     */
    private Collection<Group> possibleGroupApprovers;

    /**
     * the collection of users which should be excluded from approving
     */
    private Collection<ConfluenceUser> excludedUserApprovers;

    /**
     * Approval processing is ready, but this approval cannot be reassigned
     * @param ready true if the approval process can be continued
     * @param canApprove true if the current user can approve
     */
    public ApprovalStatus(boolean ready, boolean canApprove) {
        this(ready, canApprove, false);
    }

    /**
     * @param ready true if the approval process can be continued
     * @param canApprove true if the current user can approve
     * @param isAllowedToAssign true if the current user can reassign the approval
     */
    public ApprovalStatus(boolean ready, boolean canApprove, boolean isAllowedToAssign) {

        this.ready = ready;
        this.canApprove = canApprove;
        this.isAllowedToAssign = isAllowedToAssign;
        // Every collection and string starts non-null, so the getters and name-string helpers work
        // on a fresh status. They only see null if a setter passes one in.
        this.requiredApprovers = EMTY_ARRAY;
        this.possibleUserApprovers = new ArrayList<ConfluenceUser>();
        this.possibleGroupApprovers = new ArrayList<Group>();
        this.excludedUserApprovers = new ArrayList<ConfluenceUser>();
        this.precedingApprovalsNames = "";
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isCanApprove() {
        // canApprove only counts while ready is true.
        return ready && canApprove;
    }

    public void setCanApprove(boolean canApprove) {
        // Stores false whenever ready is false, so call setReady(true) first. Setting ready
        // afterwards does not bring back an approval that was masked. The constructor does not
        // mask, so new ApprovalStatus(false, true) followed by setReady(true) reports true.
        this.canApprove = ready && canApprove;
    }

    public boolean isAllowedToAssign() {
        return isAllowedToAssign;
    }

    public void setAllowedToAssign(boolean allowedToAssign) {
        isAllowedToAssign = allowedToAssign;
    }

    public String getPrecedingApprovalsNames() {
        return precedingApprovalsNames;
    }

    public void setPrecedingApprovalsNames(String precedingApprovalsNames) {
        this.precedingApprovalsNames = precedingApprovalsNames;
    }

    public String[] getRequiredApprovers() {
        return requiredApprovers;
    }

    public void setRequiredApprovers(String[] requiredApprovers) {
        // Keeps the array as given; null replaces the empty default.
        this.requiredApprovers = requiredApprovers;
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Determines whether two approval statuses are equal.
     * Note that this doesn't compare the possible approvers, required approvers, or approval usernames.
     * @param o the object to compare
     * @return true if this object is equal to o.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApprovalStatus that = (ApprovalStatus) o;

        // Compares the stored canApprove field, not isCanApprove(). hashCode uses the same three
        // fields, so add any new field to both methods.
        if (canApprove != that.canApprove) return false;
        if (ready != that.ready) return false;
        if (precedingApprovalsNames != null ? !precedingApprovalsNames.equals(that.precedingApprovalsNames) : that.precedingApprovalsNames != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (ready ? 1 : 0);
        result = 31 * result + (canApprove ? 1 : 0);
        result = 31 * result + (precedingApprovalsNames != null ? precedingApprovalsNames.hashCode() : 0);
        return result;
    }

    public Collection<ConfluenceUser> getPossibleUserApprovers() {
        return possibleUserApprovers;
    }

    /**
     * Returns a collection of strings representing the possible approvers.
     * This is a convenience method when the caller just expects the user names
     * of {@link #getPossibleUserApprovers}
     * @return a collection of user name Strings
     */
    public Collection<String> getPossibleUserApproverNameStrings() {
        // Builds a new list, so changing it has no effect on the stored approvers.
        return getUserNameStrings(this.possibleUserApprovers);
    }

    public Collection<ConfluenceUser> getExcludedUserApprovers() {
        return excludedUserApprovers;
    }
    public Collection<String> getExcludedUserApproversNameStrings() {
        return getUserNameStrings(this.excludedUserApprovers);
    }


    private Collection<String> getUserNameStrings(Collection<ConfluenceUser> users) {
        // Each entry is the user's getName(), in the same order as the source collection.
        List<String> userNames = new ArrayList<String>(users.size());

        for (ConfluenceUser user : users) {
            userNames.add(user.getName());
        }

        return userNames;
    }

    public void setPossibleUserApprovers(final Collection<ConfluenceUser> possibleUserApprovers) {
        // Keeps the caller's collection itself. Later addPossibleUserApprovers calls add into that
        // same collection.
        this.possibleUserApprovers = possibleUserApprovers;
    }

    public void addPossibleUserApprovers(final Collection<ConfluenceUser> additionalUserApprovers) {
        // Appends to whatever collection is currently held, either the default list or the one
        // last passed to the setter.
        this.possibleUserApprovers.addAll(additionalUserApprovers);
    }

    public void addExcludedUserApprovers(final Collection<ConfluenceUser> excludedUsers) {
        // Appends to the list created in the constructor; no setter replaces it.
        this.excludedUserApprovers.addAll(excludedUsers);
    }

    public Collection<Group> getPossibleGroupApprovers() {
        return possibleGroupApprovers;
    }

    /**
     * Returns a collection of strings representing the possible approvers.
     * This is a convenience method when the caller just expects the group names
     * of {@link #getPossibleGroupApprovers()}
     * @return a collection of group name {@link String}s
     */
    public Collection<String> getPossibleGroupApproverNameStrings() {
        List<String> groupNames = new ArrayList<String>(this.possibleGroupApprovers.size());

        for (Group group : this.possibleGroupApprovers) {
            groupNames.add(group.getName());
        }

        return groupNames;
    }

    public void setPossibleGroupApprovers(final Collection<Group> possibleGroupApprovers) {
        // Keeps the caller's collection itself, and addPossibleGroupApprovers then appends into
        // it.
        this.possibleGroupApprovers = possibleGroupApprovers;
    }

    public void addPossibleGroupApprovers(final Collection<Group> additionalGroupApprovers) {
        this.possibleGroupApprovers.addAll(additionalGroupApprovers);
    }

    /**
     * Returns all possible approvers, including both user approvers, and group approvers
     * @return a collection of approvers
     */
    public Collection<Entity> getPossibleApprovers() {
        // Users come first, then groups. The list is sized for both, and building it does not
        // change either source.
        ArrayList<Entity> possibleApprovers = new ArrayList<Entity>(possibleUserApprovers.size() + possibleGroupApprovers.size());

        possibleApprovers.addAll(possibleUserApprovers);
        possibleApprovers.addAll(possibleGroupApprovers);

        return possibleApprovers;
    }
}

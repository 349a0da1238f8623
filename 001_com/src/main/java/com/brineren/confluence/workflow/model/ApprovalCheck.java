/*
 * Keeps the approval state of one named check for a page version, page state and set of attachment
 * versions. Each approval or rejection is added to a chronological approver log, newest last, and
 * never edited; a user's standing is found by scanning that log backwards. Approval, rejection,
 * pending lists and outcomes are all computed from the log, the required approvers and the minimum
 * count. Assignment changes and due dates are kept as separate histories. Attachment lookups use
 * binary search over an id-sorted array, and staleness is judged against a page and its
 * attachments.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.ipc.api.ApprovalCompletion;
import com.brineren.confluence.ipc.api.PartialApprovalCompletion;
import com.brineren.confluence.ipc.api.PartialRejectionCompletion;
import com.brineren.confluence.ipc.api.RejectionCompletion;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.DueDateRecord;
import com.brineren.confluence.states.model.PageState;
import com.brineren.workflow.model.AssignedApprover;
import com.brineren.workflow.model.Completion;
import com.brineren.workflow.model.Rejection;
import com.brineren.workflow.model.SignatureType;
import com.brineren.workflow.model.StateApproval;
import com.brineren.workflow.model.Task;
import com.opensymphony.util.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * <p>
 * Represents a check that has been assigned to be approved for a given <b>state</b> and <b>version</b> of a page by
 * maintaining a list of {@link Approver}. The ApprovalCheck also references the respective {@link Attachment} <b>version</b>.
 * </p>
 */
public class ApprovalCheck implements Serializable, Task, DueDateRecordAware, StateApproval {
    /**
     * Zero-length arrays hold no elements to change, so these shared instances can serve as
     * defaults for every check.
     */
    public static final ApprovalCheck[] EMPTY_ARRAY = new ApprovalCheck[0];
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final Approver[] EMPTY_APPROVERS = new Approver[0];



    private String name;

    private int version;
    private int weight;
    private int id;
    /**
     * Holds only the id of a page state; isCheckUpToDate compares it with the id of the state it
     * is given.
     */
    private int stateId;

    /**
     * Lookups in getAttachmentVersion and isCheckUpToDate use binary search, so this array must be
     * in ascending id order; setAttachments sorts it.
     */
    private CheckedAttachment[] attachments;
    private String caption;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String[] nextApprovers;
    
    /**
     * List of username of users responsible for doing the approving.
     */
    private String[]         requiredApprovers;

    /** the history of assignments */
    private List<AssigneeHistory> assigneeHistory;
    /**
     * Chronological log of approve and reject entries, newest last; several users and several
     * entries per user may appear.
     */
    private Approver[]       approvers;
    /**
     * Zero turns the minimum off in both approval paths; otherwise at least this many distinct
     * users must have an approval as their latest entry.
     */
    private int              minimumApproversRequired;
    /**
     * The current due date; earlier records go into dueDateHistory only through addDueDateHistory.
     */
    private DueDateRecord dueDateRecord;
    private List<DueDateRecord> dueDateHistory;
    /*
     * result of the last call of getActualApproversAndRequiredApprovers
     */
    private transient List<AssignedApprover> assignedApprovers = null;


    /**
     * Starts every array and list empty rather than null, so the approval and rejection methods
     * can read lengths without null checks.
     */
    public ApprovalCheck() {
        attachments = new CheckedAttachment[0];
        requiredApprovers = EMPTY_STRING_ARRAY;
        nextApprovers = EMPTY_STRING_ARRAY;
        approvers = EMPTY_APPROVERS;
        assigneeHistory = new ArrayList<AssigneeHistory>();
        dueDateHistory = new ArrayList<>();
    }

    /**
     * This check never reports that it can be completed directly; completion is judged through
     * isApproved instead.
     */
    @Override
    public boolean canComplete() {
        return false;
    }

    /**
     * Passing a null attachment list leaves the empty array set by the no-arg constructor in
     * place.
     */
    public ApprovalCheck(String name) {
        this(name, Approval.DEFAULT_WEIGHT, 0, null);
    }

    /**
     * Sets the approver array directly, so the first entry skips the rules in appendApprover.
     */
    public ApprovalCheck(String name, int weight, int version, List attachmentsList, Approver approver) {
        this(name, weight, version, attachmentsList);
        if (approver != null) {
            setApprovers(new Approver[] { approver });
        }
    }

    public ApprovalCheck(String name, int weight, int version, List attachmentsList) {
        this();
        this.name = name;
        this.version = version;
        this.weight = weight;
        setAttachments(attachmentsList);
    }


    /**
     * Keeps the history entries whose first user name equals the given one, then reduces to the
     * last match, so the role comes from the latest such entry; returns null when none matches.
     */
    @Nullable
    public String getRolename(String username){
        Optional<AssigneeHistory> optionalAssigneeHistory = getAssigneeHistory().stream()
                .filter(assigneeHistory -> assigneeHistory.getUserNames().size()>0&&assigneeHistory.getUserNames().get(0).equals(username))
                .reduce((a, b) -> b);

        return optionalAssigneeHistory.isPresent()?optionalAssigneeHistory.get().getRolename():null;
    }

    /**
     * Replaces a null array, such as one left by deserialization or setters, with an empty one,
     * and returns the stored array itself rather than a copy.
     */
    public CheckedAttachment[] getAttachments() {
        if (attachments == null) {
            attachments = new CheckedAttachment[0];
        }

        return attachments;
    }

    public void setRequiredApprovers(String[] requiredApprovers) {
        this.requiredApprovers = requiredApprovers;
    }


    /**
     * The duplicate check ignores case, so adding "Alice" when "alice" is present changes nothing
     * and writes no history. A new name is appended and an ASSIGNMENT entry is recorded with the
     * current user.
     */
    public void addRequiredApprover(String requiredApprover, String rolename, String assignmentComment) {
        if (requiredApprovers == null) {
            requiredApprovers = EMPTY_STRING_ARRAY;
        }

        for (String approver : requiredApprovers) {
            if (approver.equalsIgnoreCase(requiredApprover)) {
                // the user is already in the list
                return;
            }
        }

        String[] newUsers = new String[requiredApprovers.length + 1];
        System.arraycopy(requiredApprovers, 0, newUsers, 0, requiredApprovers.length);
        newUsers[requiredApprovers.length] = requiredApprover;
        this.requiredApprovers = newUsers;
        addAssigneeHistory(  requiredApprover,   rolename,   assignmentComment, AssigneeHistoryType.ASSIGNMENT);
    }

    /**
     * Nothing is removed, and no history is written, unless an exact, case-sensitive match exists.
     * The new array is one shorter and keeps every name that does not match while ignoring case;
     * an UNASSIGNMENT entry is then recorded.
     */
    public void removeRequiredApprover(String requiredApprover, String rolename, String assignmentComment) {
    	boolean found = false; 
        for (String approver : requiredApprovers) {
            if (approver.equals(requiredApprover)) {
            	found=true;
            	break;            
            }
        }
        if (!found){
        	//if approver  was not in the list do nothing.     	
        	return  ;       	
        }        
         
        String[] newUsers = new String[requiredApprovers.length - 1];
        int i = 0;
        for (String approver : requiredApprovers) {
            if (!approver.equalsIgnoreCase(requiredApprover)) {                   
                newUsers[i++] = approver;
            }
        }
        
                
        this.requiredApprovers = newUsers;
        addAssigneeHistory(  requiredApprover,   rolename,   assignmentComment, AssigneeHistoryType.UNASSIGNMENT);
    }
    
    
    /**
     * Returns null unless the name is an exact match in the required list. Otherwise it walks the
     * assignment history from newest to oldest and returns the user name of the first entry whose
     * assignee names contain it, or null if there is none.
     */
    public String getAssignerUserName(String requiredApproverName ){
	   	 boolean required = false;
		  	for (String requiredApprover : requiredApprovers) {
		           if (requiredApprover.equals(requiredApproverName)) {
		           	required=true;
		           	break;
		           }
		       }
		 if (!required){
		   	//if user was not in the assigments list - do nothing  
		   	return  null;       	
		   }
	  	
	  	ListIterator< AssigneeHistory> i = assigneeHistory.listIterator(assigneeHistory.size());
	  	while(i.hasPrevious()){
	  		AssigneeHistory assignment = i.previous();
	  		if (assignment.getAssigneesUserNames().contains(requiredApproverName)){
	  			return assignment.getUserName();
	  		}
	  	}
	  	
		return null;
	       
	}

    /**
     * @return the check name
     */
    public String getName() {
        return name;
    }

    /**
     * Checks whether this check has been approved: every required approver's latest check is an approval (or, when
     * there are no required approvers, every approver's latest check is an approval) and the minimum number of
     * approvers has been reached.
     * 
     * @return <code>true</code> if this check has been approved, <code>false</code> otherwise (e.g. no approvers,
     *         rejecting approvers etc)
     */
    public boolean isApproved() {
        // An empty log never counts as approved, even when nothing is required and the minimum is
        // zero.
        if (approvers.length == 0) {
            return false;
        }

        // With no required approvers, each user's latest entry must be an approval and the count
        // of such users must meet the minimum.
        if (requiredApprovers.length == 0) {
            return makeSureNoReqieredApproversHaveAllApproved();
        }

        if (lastApprovalOfRequiredApproversIsReject()) {
            return false;
        }
        
        // The minimum is compared with the number of distinct users whose latest entry is an
        // approval. Example: minimum 2 with [alice reject, alice approve] does not pass.
        return validateMinimimRequieredAppoversCheck();

    }

	/**
	 * Users outside the required list count toward the minimum as long as their latest entry is an
	 * approval.
	 */
	private boolean validateMinimimRequieredAppoversCheck() {
		return minimumApproversRequired == 0 || Arrays.stream(getMostRecentApprovers()).filter(Approver::isApproved).count() >= minimumApproversRequired;
	}

    /**
     * Returns true for a required approver who has no entry yet as well as for one whose latest
     * entry is a rejection. Either case blocks approval.
     */
    private boolean lastApprovalOfRequiredApproversIsReject() {
        // make sure that all required approvers have approved this check
        for (String requiredApprover : requiredApprovers) {
            Approver approver = getLatestApproverCheck(requiredApprover);
            if (approver == null || !approver.isApproved()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: minimum 2 and log [alice approve, bob approve] gives two distinct approving users,
     * so the result is true; [alice approve, bob reject] fails in the loop first.
     */
    private boolean makeSureNoReqieredApproversHaveAllApproved() {
         Approver[] mostRecentApprovers = getMostRecentApprovers();
        for (Approver approver : mostRecentApprovers) {
            if (!approver.isApproved()) {
                return false;
            }
        }
        
        return minimumApproversRequired ==0 ||  mostRecentApprovers.length>=minimumApproversRequired;
    }

    /**
     * Same backward scan as getMostRecentApprover, but it tolerates a null log; user ids are
     * compared with case.
     */
    public Approver getLatestApproverCheck(String userId) {
        if (approvers != null) {
            for (int i = approvers.length - 1; i >= 0; i--) {
                Approver approver = approvers[i];
                if (approver.getUser().equals(userId)) {
                    return approver;
                }
            }
        }

        return null;
    }

    /**
     * Check if one or all of the required approvers for this check rejected it.
     * 
     * @param all if true: all required approvers must reject for this to return true. if false: only one
     *            required approver must reject for this to return true.
     * @return <code>true</code> if the conditions are met for this check to be rejected, <code>false</code> otherwise.
     */
    public boolean isRejected(boolean all) {
        // Without required approvers the flag is ignored: the check counts as rejected only when
        // there is at least one entry and every user's latest entry is a rejection.
        if (requiredApprovers.length == 0) {
            return isRejectedByAnyApprover();
        }

        if (all) {
            return isRejectedByAllRequireApprovers();
        } else {
            return isRejectedByAnyRequiredApprover();
        }
    }

    /**
     * An empty log returns false, so a check with no activity is neither approved nor rejected.
     */
    private boolean isRejectedByAnyApprover() {
        Approver[] mostRecentApprovers = getMostRecentApprovers();
        if (mostRecentApprovers.length > 0) {
            for (int i = 0; i < mostRecentApprovers.length; i++) {
                Approver approver = mostRecentApprovers[i];
                if (approver.isApproved()) {
                    return false;
                }
            }
            return true;

        }
        return false;
    }
    
    /**
     * Comparison ignores case, unlike the case-sensitive log lookups.
     */
    public boolean isRequiredApprover(String userName){
    	for (int i = 0; i < requiredApprovers.length; i++) {
                String requiredApprover = requiredApprovers[i];
                if (requiredApprover.equalsIgnoreCase(userName)) {
                    return true;
                }
            }
    	
        return false;
    }

    /**
     * Scans every log entry, not only those of required users. A rejection counts unless the same
     * user has a later approval: [alice approve, alice reject] returns true, while [alice reject,
     * alice approve] returns false.
     */
    private boolean isRejectedByAnyRequiredApprover() {
        for (int i = 0; i < approvers.length; i++) {
            Approver approver = approvers[i];
            if (!approver.isApproved()) {
                if (!hasApproved(i, approver.getUser())) // an approver may have rejected and then approved it later
                {
                    return true; // one required approver has rejected
                }
            }
        }

        return false;
    }

    /**
     * Every required approver must have an entry and their newest one must be a rejection; one
     * missing or approving user returns false at once.
     */
    private boolean isRejectedByAllRequireApprovers() {
        for (int i = 0; i < requiredApprovers.length; i++) {
            String requiredApprover = requiredApprovers[i];
            boolean found = false;
            for (int j = approvers.length - 1; j >= 0; j--) {
                Approver approver = approvers[j];
                if (approver.getUser().equals(requiredApprover)) {
                    if (approver.isApproved()) {
                        return false; // one required approver has not rejected
                    }
                    found = true;
                    break;
                }
            }

            if (!found) // this required approver has not rejected it.
            {
                return false; // one required approver has not rejected
            }
        }

        return true;
    }

    /**
     * Looks only at entries after index current and returns the approval state of that user's
     * newest one, or false when there is none.
     */
    private boolean hasApproved(int current, String user) {
        for (int i = approvers.length - 1; i > current; i--) {
            Approver approver = approvers[i];
            if (approver.getUser().equals(user)) {
                return approver.isApproved();
            }
        }

        return false;
    }

    /**
     * <p>
     * Returns the pending approvers for this Approval Check. Remember to treat the returned collection as a read-only collection.
     * </p>
     * <p>
     * Notice that if the <code>includeRejectors</code> parameter is set to <code>false</code>, and a given required
     * approver has rejected it, we treat it as an already approved check, hence, the user will not appear in the list
     * of pending approvers.
     * </p>
     * 
     * @param includeRejectors <code>false</code> if the return list should leave out the required approvers that have
     *            rejected the check, <code>true</code> otherwise.
     * 
     * @return a list of pending approvers for this Approval Check.
     */
    public List<String> getPendingApprovers(boolean includeRejectors) {
        // A required approver with no entry is always pending. One whose latest entry is a
        // rejection is pending only when includeRejectors is true, and one whose latest entry is
        // an approval never is.
        List<String> pending = new ArrayList<String>();
        for (int i = 0; i < requiredApprovers.length; i++) {
            String requiredApprover = requiredApprovers[i];
            Approver approver = getMostRecentApprover(requiredApprover);
            if (approver == null) {
                pending.add(requiredApprover);
            } else {
                if (includeRejectors) {
                    if (!approver.isApproved()) {
                        pending.add(requiredApprover);
                    }
                }
            }
        }

        return pending;
    }

    /**
     * The interface view leaves out required approvers whose latest entry is a rejection.
     */
    @Override
	public List<String> getPendingApprovers() {
		return getPendingApprovers(false);
	}

    
    public String[] getPendingApproversArray(boolean includeRejectors ){	
    	return getPendingApprovers( includeRejectors ).toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Append an {@link Approver} to this check. This method will create a new internal array, hence it won't be
     * thread-safe; it tries to prevent duplicate check attempts. For example, if the last check of the same user was
     * also an approval then it won't be added. If no required approver has been set for this check and at most one
     * approver is required, then nothing is added and this will return false.
     * 
     * @param approver the Approver that checked this check.
     * 
     * @return false if no required approver has been set and at most one approver is required, true otherwise.
     */
    public boolean appendApprover(Approver approver) {
        // The method returns before the log is touched, so in this case the approver is not
        // recorded at all.
        if (requiredApprovers.length < 1 && minimumApproversRequired <=1) {
            return false;
        }

        Approver recent = getMostRecentApprover(approver.getUser());
        // An entry is added only for a new user or when it flips that user's last decision.
        // Example: alice approves, then approves again; the second entry is dropped but the call
        // still returns true.
        if (recent == null || recent.isApproved() != approver.isApproved()) {
            Approver[] newApprovers = new Approver[approvers.length + 1];
            System.arraycopy(approvers, 0, newApprovers, 0, approvers.length);
            newApprovers[approvers.length] = approver;
            approvers = newApprovers;
        }

        return true;
    }

    private Approver getMostRecentApprover(String approverName) {
        for (int i = approvers.length - 1; i >= 0; i--) {
            Approver approver = approvers[i];
            if (approver.getUser().equals(approverName)) {
                return approver;
            }
        }

        return null;
    }

    public int getVersion() {
        return version;
    }

    public String getCaption() {
        return caption;
    }

    public String[] getNextApprovers() {
        return nextApprovers;
    }

    public void setNextApprovers(String[] nextApprovers) {
        this.nextApprovers = nextApprovers;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Each attachment is reduced to its id and version. Sorting by id afterwards lets the binary
     * searches find entries; a null list leaves the current array as it is.
     */
    public void setAttachments(List attachmentsList) {
        if (attachmentsList != null) {
            this.attachments = new CheckedAttachment[attachmentsList.size()];
            int i = 0;
            for (Iterator iterator = attachmentsList.iterator(); iterator.hasNext();) {
                Attachment attachment = (Attachment) iterator.next();
                this.attachments[i] = new CheckedAttachment(attachment.getId(), attachment.getVersion());
                i++;
            }

            Arrays.sort(this.attachments);
        }
    }

    /**
     * Replaces the whole log without the dedupe or required-approver rules of appendApprover.
     */
    public void setApprovers(Approver[] approvers) {
        this.approvers = approvers;
    }

    /**
     * Appends without any checks, so repeated identical decisions by one user are all kept.
     */
    public void addApprover(Approver approver) {
        if (approvers == null || approvers.length == 0) {
            setApprovers(new Approver[] { approver });
            return;
        }

        Approver[] newApprovers = new Approver[approvers.length + 1];
        System.arraycopy(approvers, 0, newApprovers, 0, approvers.length);
        newApprovers[approvers.length] = approver;
        approvers = newApprovers;
    }

    public Approver[] getApprovers() {
        return approvers;
    }

    /**
     * The approvers are upcast into a new list, so changes to the list do not affect the log.
     */
    @Override
    public List<com.brineren.workflow.model.Approval> getApprovals() {
        List<com.brineren.workflow.model.Approval> returnList = new ArrayList<com.brineren.workflow.model.Approval>(this.approvers.length);
        for (com.brineren.workflow.model.Approval approval : this.approvers) {
            returnList.add(approval);
        }
        return returnList;
    }

    public List<com.brineren.workflow.model.Approval> getMostRectentApprovals() {
        Approver[] mostRecentApprovers = getMostRecentApprovers();
        List<com.brineren.workflow.model.Approval> returnList = new ArrayList<com.brineren.workflow.model.Approval>(mostRecentApprovers.length);
        for (com.brineren.workflow.model.Approval approval : mostRecentApprovers) {
            returnList.add(approval);
        }
        return returnList;
    }

    /**
     * Scans backwards and keeps the first entry met for each user, inserting at the front so the
     * result stays in log order. Example: [a approve, b reject, a reject] gives [b reject, a
     * reject].
     */
    public Approver[] getMostRecentApprovers() {
        List recentApprovers = new ArrayList(approvers.length);
        HashSet approverNames = new HashSet();
        for (int i = approvers.length - 1; i >= 0; i--) {
            Approver approver = approvers[i];
            if (!approverNames.contains(approver.getUser())) {
                recentApprovers.add(0, approver);
                approverNames.add(approver.getUser());
            }
        }

        return (Approver[]) recentApprovers.toArray(new Approver[recentApprovers.size()]);
    }

    /**
     * Keeps each user's newest entry that has the requested state, not their newest entry overall.
     * Example: [a approve, a reject] with approved=true gives a's approval.
     */
    public List<Approver> getLatestApprovers(boolean approved) {
        List<Approver> recentApprovers = new ArrayList<Approver>(approvers.length);
        HashSet<String> approverNames = new HashSet<String>();
        for (int i = approvers.length - 1; i >= 0; i--) {
            Approver approver = approvers[i];
            if (approved && approver.isApproved() || !approved && !approver.isApproved()) {
                if (!approverNames.contains(approver.getUser())) {
                    recentApprovers.add(0, approver);
                    approverNames.add(approver.getUser());
                }
            }
        }

        return recentApprovers;
    }

    /**
     * The last log entry, of any user; null when the log is empty.
     */
    public Approver getLastApprover() {
        if (approvers != null && approvers.length > 0) {
            return approvers[approvers.length - 1];
        } else {
            return null;
        }
    }

    public String[] getRequiredApprovers() {
        return requiredApprovers;
    }

    /**
     * Check assignees, the same as the required approvers
     */
    @Override
    public List<String> getAssignees() {
        // Arrays.asList wraps the current array. Adding an approver later builds a new array, so
        // an earlier returned list does not show the change.
        return Arrays.asList(requiredApprovers);
    }


    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Get the attachment version for the given attachment bound to this check.
     * 
     * @param attachmentId the id of the attachment whose version we are trying to get
     * @return the referenced attachment version or 0 if the given attachment id is not bound to this check.
     */
    public int getAttachmentVersion(long attachmentId) {
        if (attachments == null) {
            return 0;
        }

        // CheckedAttachment ordering compares ids only, so a probe with version 0 finds the stored
        // entry for that id whatever its version.
        int ix = Arrays.binarySearch(attachments, new CheckedAttachment(attachmentId, 0));
        if (ix < 0) {
            return 0;
        }

        return attachments[ix].version;
    }

    /**
     * Will compare this approval to the other and return true if their version number matches as well as the checked attachments' version.
     * 
     * @param other the another approval
     * @return <code>true</code> is version and attachemnts are the same, <code>false</code> otherwise.
     */
    public boolean isSameVersion(ApprovalCheck other) {
        // Both checks need the same version and the same attachment count. Each of this check's
        // attachments is then looked up by id in the other; a missing id returns 0 and fails
        // unless the stored version is 0.
        if (other == null || version != other.getVersion() || attachments == null || other.attachments == null || attachments.length != other.attachments.length) {
            return false;
        }

        for (int i = 0; i < attachments.length; i++) {
            CheckedAttachment attachment = attachments[i];
            if (other.getAttachmentVersion(attachment.id) != attachment.version) {
                return false;
            }
        }

        return true;
    }


    /**
     * Checks if the given page has been changed (page version differs), the state differs or, when requested, if any
     * of the attached files has been updated (attached file version differs).
     * 
     * @param page the page to check.
     * @return <code>true</code> if this check is up to date with the page, <code>false</code> if the page itself, its
     *         state or an attached file has changed.
     */
    public boolean isCheckUpToDate(AbstractPage page, PageState state, boolean checkAttachments) {
        return isCheckUpToDate(page, state, checkAttachments, null);
    }

    /**
     * As above; the attachments of the page's latest version are read through the attachment
     * manager when one is given.
     */
    public boolean isCheckUpToDate(AbstractPage page, PageState state, boolean checkAttachments, AttachmentManager attachmentManager) {

        // The check is stale as soon as the page version differs from the version recorded here.
        if (page.getVersion() != version) {
            return false;
        }
        // A null state skips the state comparison.
        if (state != null && stateId != state.getId()) {
            return false;
        }
        // When attachments are not checked, the answer depends only on the version and the state.
        if (!checkAttachments) {
            return true;
        }

        // Both sources read the attachments of the page's latest version; the manager is used only
        // when one is passed in.
        List pageAttachments = attachmentManager != null
                ? attachmentManager.getLatestVersionsOfAttachments(page.getLatestVersion())
                : page.getLatestVersion().getLatestVersionsOfAttachments();

        if (attachments == null) {
            return pageAttachments.isEmpty();
        }

        // A differing count means an attachment was added or removed, so the check is stale
        // without any lookups.
        if (pageAttachments.size() != attachments.length) {
            return false;
        }

        // The counts already match here, so an empty array means the page has no attachments
        // either.
        if(attachments.length==0) return true;

        // Each page attachment must be found by id and must have the recorded version. Example: id
        // 7 recorded at version 2 while the page holds version 3 returns false.
        for (Object pageAttachment : pageAttachments) {
            Attachment attachment = (Attachment) pageAttachment;
            int ix = Arrays.binarySearch(attachments, new CheckedAttachment(attachment.getId(), 0));
            if (ix < 0) {
                return false;
            }
            if (attachment.getVersion() != attachments[ix].version) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return "ApprovalCheck{" + "name='" + name + '\'' + ", version=" + version + ", weight=" + weight + ", id=" + id + ", stateId=" + stateId + ", attachments=" + (attachments == null ? null : Arrays.asList(attachments)) + ", approvers=" +  Arrays.asList(approvers)
                + ", requiredApprovers=" + Arrays.asList(requiredApprovers) + ", assigneeHistory=" + assigneeHistory + ", minimumApproversRequired=" + minimumApproversRequired + ", dueDate="+dueDateRecord+", dueDateHistories= "+dueDateHistory+'}';
    }

    public int getWeight() {
        return weight;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getStateId() {
        return stateId;
    }

    /**
     * A null state leaves the current state id unchanged.
     */
    public void setState(PageState pageState) {
        if (pageState != null) {
            this.stateId = pageState.getId();
        }
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    /**
     * The list is stored in the order given, so it must already be in ascending id order for the
     * binary searches to work.
     */
    public void setCheckedAttachments(List checkedAttachments) {
        if (checkedAttachments == null || checkedAttachments.size() == 0) {
            this.attachments = new CheckedAttachment[0];
            return;

        }
        this.attachments = (CheckedAttachment[]) checkedAttachments.toArray(new CheckedAttachment[checkedAttachments.size()]);
    }

    /**
     * CheckedAttachment is an inner class that needs an enclosing ApprovalCheck instance, so code
     * outside the class can create one through this method.
     */
    public CheckedAttachment createCheckedAttachment(long id, int version) {
        return new CheckedAttachment(id, version);
    }

    /**
     * Reports an approval only when the newest log entry is one. It becomes a full completion when
     * the whole check is approved and a partial one otherwise.
     */
    public com.brineren.workflow.model.Approval getLastApproval() {
        Approver approver = getLastApprover();
        if (approver != null && approver.isApproved()) {
            boolean completelyApproved = isApproved();
            if (completelyApproved) { // completely approved
                return new ApprovalCompletion(name, id, approver.getUser(), approver.getDate(), approver.getComment(), approver.getSignatureType());
            } else {
                return new PartialApprovalCompletion(name, id, approver.getUser(), approver.getDate(), approver.getComment(), approver.getSignatureType());
            }
        }
        return null;
    }

    /**
     * Reports a rejection only when the newest log entry is one. It is full when every required
     * approver has rejected, or with none required when every user's latest entry is a rejection,
     * and partial otherwise.
     */
    public Rejection getLastRejection() {
        Approver approver = getLastApprover();
        if (approver != null && !approver.isApproved()) {
            boolean reallyRejected = isRejected(true);
            if (reallyRejected) { // true rejection
                return new RejectionCompletion(name, id, approver.getUser(), approver.getDate(), approver.getComment(), approver.getSignatureType());
            } else {
                return new PartialRejectionCompletion(name, id, approver.getUser(), approver.getDate(), approver.getComment(), approver.getSignatureType());
            }
        }
        return null;
    }

    /**
     * Example: check "Review" with last entry alice approving with comment "ok" gives "Review
     * approved by alice (ok)". The comment is added only when TextUtils.stringSet accepts it, with
     * newlines removed.
     */
    public String lastActivityToString() {
        StringBuffer sb = new StringBuffer(this.name).append(" ");
        Approver approver = getLastApprover();
        if (approver != null) {
            if (approver.isApproved()) {
                sb.append("approved ");
            } else {
                sb.append("rejected ");
            }
            sb.append("by ").append(approver.getUser());
            if (TextUtils.stringSet(approver.getComment())) {
                sb.append(" (").append(approver.getComment().replaceAll("\n", "")).append(")");
            }
        }
        return sb.toString();
    }

    public int getMinimumApproversRequired() {
        return minimumApproversRequired;
    }
    
    public void setMinimumApproversRequired(int minimumApproversRequired) {
        this.minimumApproversRequired = minimumApproversRequired;
    }

    /**
     * Ordering uses the id alone, while equals and hashCode also compare the version, so two
     * entries can sort as equal but not be equal.
     */
    public class CheckedAttachment implements Comparable {
        public long id;
        public int version;

        public CheckedAttachment() {}

        public CheckedAttachment(long id, int version) {
            this.id = id;
            this.version = version;
        }

        public int compareTo(Object o) {
            long id2 = ((CheckedAttachment) o).id;
            if (this.id < id2) {
                return -1;
            } else if (this.id == id2) {
                return 0;
            } else {
                return 1;
            }
        }

        public long getId() {
            return id;
        }

        public int getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "CheckedAttachment{" + "id=" + id + ", version=" + version + '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            CheckedAttachment that = (CheckedAttachment) o;

            if (id != that.id)
                return false;
            if (version != that.version)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into an int with the usual high-word XOR, then mixes in the
            // version.
            int result = (int) (id ^ (id >>> 32));
            result = 31 * result + version;
            return result;
        }
    }

    /**
     * The list is built anew on every call, from the arguments and the approvers the check holds
     * now. Being transient, it is not serialized.
     */
    public List<AssignedApprover> getActualApproversAndRequiredApprovers(String myUserName, SignatureType signature, boolean canMark) {
        // The field is replaced on every call, so it holds only the latest result.
        assignedApprovers = new ArrayList<>();

        // With no required approvers the list stays empty, even if the log has entries.
        if (requiredApprovers.length == 0) {
            return assignedApprovers;
        }
        // remove duplicates
        Set<String> approverNames = new HashSet<String>();
        // Newest first, one entry per user, so each user's latest decision is shown.
        for (int i = approvers.length - 1; i >= 0; i--) {
            if (!approverNames.contains(approvers[i].getUser())) {
                approverNames.add(approvers[i].getUser());
                // Marking is allowed only for the caller's own row, matched while ignoring case,
                // and only when canMark is true.
                assignedApprovers.add(new AssignedApproverImpl(approvers[i], name, signature, canMark && approvers[i].getUser().equalsIgnoreCase(myUserName)));
            }
        }
        // add required approvers that have not checked yet
        for (String requiredApprover : requiredApprovers) {
            // Required approvers with no entry yet come after those who have acted, in their
            // stored order.
            if (!approverNames.contains(requiredApprover)) {
                approverNames.add(requiredApprover);
                assignedApprovers.add(new AssignedApproverImpl(requiredApprover, name, signature, canMark && requiredApprover.equalsIgnoreCase(myUserName)));
            }
        }

        return assignedApprovers;
    }

    /**
     * The assigner is the user logged in on the current thread, and the time is the moment of the
     * call; the list is created on first use.
     */
    protected void addAssigneeHistory(String assignee, String rolename, String comment, AssigneeHistoryType type) {
        AssigneeHistory history = new AssigneeHistory(AuthenticatedUserThreadLocal.getUsername(), new Date(), assignee, rolename, comment, type);
        if (assigneeHistory == null) {
            assigneeHistory = new ArrayList<AssigneeHistory>();
        }
        assigneeHistory.add(history);
    }

    public void setAssigneeHistory(List<AssigneeHistory> history) {
        assigneeHistory = history;
    }

    public List<AssigneeHistory> getAssigneeHistory() {
        return assigneeHistory;
    }

    public List<? extends Assignment> getAssignmentHistory() {
        return assigneeHistory;
    }

    /**
     * A fixed-size view of the current log array, in log order, newest last.
     */
    @Override
    public List<? extends Completion> getCompletions() {
        return Arrays.asList(approvers);
    }


    /**
     * Approval is tested first, so a check that is both approved and rejected reports "approved";
     * null means neither.
     */
    @Override
    public String getOutcome() {
        if (isApproved()) {
            return "approved";
        }
        if (isRejected(true)) {
            return "rejected";
        }
        return null;
    }

    /**
     * Completion means approval only; a fully rejected check is not completed.
     */
    @Override
    public boolean isCompleted() {
        return isApproved();
    }



    @Override
    public Completion getLastCompletion() {
        return getLastApprover();
    }

    @Override
    public String getActivityId() {
        return String.valueOf(id);
    }

    @Override
    public String getUserName() {
        if (getLastApprover() != null) {
            return getLastApprover().getUserName();
        }
        return null;
    }

    @Override
    public String getPerformer() {
        if (getLastApprover() != null) {
            return getLastApprover().getPerformer();
        }
        return null;
    }

    @Override
    public Date getDate() {
        if (getLastApprover() != null) {
            return getLastApprover().getDate();
        }
        return null;
    }

    @Override
    public String getComment() {
        if (getLastApprover() != null) {
            return getLastApprover().getComment();
        }
        return null;
    }

    public static enum AssigneeHistoryType {
        ASSIGNMENT, UNASSIGNMENT
    }

    /**
     * Compares the log, attachments, required approvers, histories and due dates element by
     * element, as well as the scalar fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ApprovalCheck check = (ApprovalCheck) o;

        if (id != check.id)
            return false;
        if (version != check.version)
            return false;
        if (weight != check.weight)
            return false;
        if (stateId != check.stateId)
            return false;
        if (minimumApproversRequired != check.minimumApproversRequired)
            return false;
        if (!Arrays.equals(approvers, check.approvers))
            return false;
        if (!Arrays.equals(attachments, check.attachments))
            return false;
        if (name != null ? !name.equals(check.name) : check.name != null)
            return false;
        if (!Arrays.equals(requiredApprovers, check.requiredApprovers))
            return false;
        if (!assigneeHistory.equals(check.getAssigneeHistory()))
            return false;
        if (dueDateRecord != null ? !dueDateRecord.equals(check.dueDateRecord) : check.dueDateRecord != null)
            return false;
        if (dueDateHistory != null ? !dueDateHistory.equals(check.dueDateHistory) : check.dueDateHistory != null)
            return false;

        return true;
    }

    /**
     * stateId is left out of the hash; equal objects still get equal hashes because equals checks
     * a superset of these fields.
     */
    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + version;
        result = 31 * result + weight;
        result = 31 * result + id;
        result = 31 * result + minimumApproversRequired;
        result = 31 * result + (attachments != null ? Arrays.asList(attachments).hashCode() : 0);
        result = 31 * result + (requiredApprovers != null ? Arrays.asList(requiredApprovers).hashCode() : 0);
        result = 31 * result + (approvers != null ? Arrays.asList(approvers).hashCode() : 0);
        result = 31 * result + (assigneeHistory != null ? assigneeHistory.hashCode() : 0);
        result = 31 * result + (dueDateRecord != null ? dueDateRecord.hashCode() : 0);
        result = 31 * result + (dueDateHistory != null ? dueDateHistory.hashCode() : 0);
        return result;
    }

    /**
     * An Assignment that also records whether the user was assigned or unassigned; the comment is
     * set after the superclass is built.
     */
    public static class AssigneeHistory extends Assignment {
        AssigneeHistoryType type;

        public AssigneeHistory(String user, Date date, String assignee, String rolename, String comment, AssigneeHistoryType type) {
            super(user, date, assignee, rolename, null, null);
            this.type = type;
            setComment(comment);
        }

        /**
         * A null type falls back to the assignment key, as does ASSIGNMENT.
         */
        @Override
        public String getActivityKey() {
            if (AssigneeHistoryType.UNASSIGNMENT.equals(type)) {
                return "approval-unassignment";
            }
            return "approval-assignment";
        }

        public AssigneeHistoryType getType() {
            return type;
        }

        public void setType(AssigneeHistoryType type) {
            this.type = type;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            // The superclass comparison runs first, so the type is compared only when the
            // inherited fields already match.
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            AssigneeHistory other = (AssigneeHistory) obj;
            if (type != other.type) {
                return false;
            }
            return true;
        }

    }

    @Override
    public List<? extends com.brineren.workflow.model.Assignment> getAssignments() {
        return assigneeHistory;
    }

    @Override
    public com.brineren.workflow.model.Assignment getLastAssignment() {
        return getCurrentAssignment();
    }

    /**
     * The newest history entry, whether an assignment or an unassignment; null when the history is
     * empty.
     */
    @Override
    public com.brineren.workflow.model.Assignment getCurrentAssignment() {
        if (assigneeHistory.size() > 0) {
            return assigneeHistory.get(assigneeHistory.size() - 1);
        }
        return null;
    }

    @Override
    public Date getDueDate() {
        if(this.dueDateRecord != null){
            return this.dueDateRecord.getDueDate();
        }
        return null;
    }
    @Override
    public DueDateRecord getCurrentDueDate(){
        return this.dueDateRecord;
    }

    /**
     * Appends to the history without changing the current due date, and returns this check so
     * calls can be chained.
     */
    @Override
    public ApprovalCheck addDueDateHistory(DueDateRecord dueDateRecord){
        this.dueDateHistory.add(dueDateRecord);
        return this;
    }

    @Override
    public void setDueDateHistory(List<DueDateRecord> dueDateHistory){
        this.dueDateHistory=dueDateHistory;
    }


    @Override
    public List<DueDateRecord> getDueDateHistory(){
        return this.dueDateHistory;
    }

    @Override
    public void setCurrentDueDate(DueDateRecord dueDateRecord){
        this.dueDateRecord = dueDateRecord;
    }

}

/*
 * Wraps an approval definition and its recorded check for one page into a view object that
 * templates read for state, labels, action flags and localized info text. The constructors derive
 * a state code, an up-to-date flag and the approve/reject/assign flags from the Approval's status
 * and the ApprovalCheck's recorded approvers. The text getters then turn those values into
 * messages through a shared static decorator. The decorator and selector manager are static fields
 * shared by every instance, so setDecorator and setSelectorManager must be called before instances
 * are built or rendered. The inner DecoratedApprover formats one recorded decision, and switches
 * to linked names and formal dates when the outer instance was built for reporting.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.links.UrlLink;
import com.atlassian.user.Entity;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.workflow.ApprovalCheckDecorator;
import com.brineren.confluence.workflow.SelectorManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.workflow.model.ApprovalAction;
import com.brineren.workflow.model.AssignedApprover;
import com.brineren.workflow.model.Selectable;
import com.brineren.workflow.model.SignatureType;
import com.brineren.workflow.model.StateApproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException for
 * anything that is not a DecoratedApprovalCheck.
 */
public class DecoratedApprovalCheck implements Comparable, ApprovalAction, StateApproval {

    private static final Logger log = LoggerFactory.getLogger(DecoratedApprovalCheck.class);

    /** the approval has at least one assigned approver, all assigned have approved and the number of required approvals is satisfied **/
    public static final int STATE_APPROVED = 0;
    /** the approval has at least one assigned approver, all assigned have rejected and the number of approvals required cannot be reached anymore **/
    public static final int STATE_REJECTED = 1;
    /** the approval is available to approve but has not yet any assignees/approvers **/
    public static final int STATE_AVAILABLE_NEVERAPPROVED = 2;
    /** the approval is not available for this user **/
    public static final int STATE_UNAVAILABLE = 3;
    /** the approval has at least one assigned approver that approved and all other may still approve **/
    public static final int STATE_PARTIALLY_APPROVED = 4;
    /** the approval has at least one rejection but is not yet finally rejected **/
    public static final int STATE_PARTIALLY_REJECTED = 5;

    /**
     * Indexed directly by the STATE_* constants, so the order here must match their values 0 to 5;
     * getStateName reads it with the state as index.
     */
    private static String[] STATE_NAMES = {   
         "approved",         
         "rejected",         
         "available",        
         "unavailable",      
         "partiallyapproved",
         "partiallyrejected"
    };

    private static final String CAN_APPROVE_CSS_CLASS = "can-approve";
    private static final String CAN_REJECT_CSS_CLASS = "can-reject";

    /**
     * Static and shared by all instances; the first constructor calls selectorManager and every
     * text getter calls decorator, so both must be set through the static setters first.
     */
    private static ApprovalCheckDecorator decorator;
    private static SelectorManager selectorManager;

    private String name;
    private Approval approval;
    private ApprovalCheck approvalCheck; // may be null
    private ApprovalStatus approvalStatus;
    private Selectable.Selector selector;
    private ValueStore valueStore;

    private int state;

    // is approval check up-to-date? (no changes since last approval)
    private boolean upToDate;
    /**
     * True only for instances built by the check-only constructor; it makes the info text skip the
     * selector hint and ignore the up-to-date flag, and it changes how DecoratedApprover formats
     * names and dates.
     */
    private boolean forReporting;

    private boolean canApprove;
    private boolean canAssign;
    private boolean canReject;

    /**
     * recentApprovers keeps every recent decision in the order the check returns them;
     * decoratedApprovers and decoratedRejectors split the same objects by their approved flag.
     */
    private List<DecoratedApprover> recentApprovers;
    private DecoratedApprover[] decoratedApprovers;
    private DecoratedApprover[] decoratedRejectors;

    private int weight;

    private SignatureType signatureType;

    private AttachmentManager attachmentManager;

    public DecoratedApprovalCheck(ValueStore valueStore, ApprovalCheck approvalCheck, 
            Approval approval, boolean publishView, 
            boolean releaseViewAction, AttachmentManager attachmentManager) throws WorkflowException {

        this.approvalCheck = approvalCheck;
        this.valueStore = valueStore;
        this.attachmentManager = attachmentManager;

        // When approval is null, approvalCheck must be non-null because its name is used in the
        // else branch.
        if (approval != null) {
            this.approval = approval;
            this.name = approval.getName();
            this.approvalStatus = approval.getStatus(valueStore, approvalCheck);
            this.weight = approval.getWeight();
            this.signatureType = approval.getCredentials();
            // in most cases we want to show the latest selector
            if (approval.isAssignable() && approvalStatus.isAllowedToAssign()) {
                this.selector = selectorManager.makeUiSelector(
                        com.brineren.confluence.workflow.model.Selector.DEFAULT_SELECTOR, valueStore);    
            } else if (!approval.isAssignable() && !approvalStatus.isAllowedToAssign() 
                    && approvalStatus.getPossibleApprovers().size() > 0) {
                // in case the approval is already approved or cancelled and 
                // showed as read only the approvers must get from approval
                // status instead of configuration
                this.selector = selectorManager.makeUiSelector(
                        null, valueStore);    
            } else {
                this.selector = selectorManager.makeUiSelector(
                        approval.getSelector(), valueStore);
            }
        } else {
            // a summary is being rendered that has no corresponding central approval def
            this.name = approvalCheck.getName();
            this.approvalStatus = ApprovalStatus.NOT_READY;
        }

        // Clears can-approve on the status object itself before the flags are computed, so
        // setPossibleActionFlags then leaves both approve and reject false.
        if (publishView) {
            this.approvalStatus.setCanApprove(false);
        }

        if (approvalCheck != null) {
            setState(approvalCheck);
            // A recorded check's weight replaces the weight taken from the approval definition.
            this.weight = approvalCheck.getWeight();
            makeDecoratedApprovers(approvalCheck.getMostRecentApprovers());
            // The latest-version argument is true only outside the release view and only when the
            // page is its latest version.
            this.upToDate = approvalCheck.isCheckUpToDate(valueStore.getPage(), 
                    valueStore.getPageState(), !releaseViewAction && valueStore.getPage().isLatestVersion(), attachmentManager);
        } else {
            this.recentApprovers = Collections.emptyList();
            // With no recorded check nothing has been decided, so the state reflects only whether
            // the current user may approve, and the view counts as up to date.
            this.state = approvalStatus.isCanApprove() ? STATE_AVAILABLE_NEVERAPPROVED : STATE_UNAVAILABLE;
            this.upToDate = true;
        }
        // Must run last because it reads approvalStatus, approvalCheck and upToDate, which are all
        // set above.
        setPossibleActionFlags();        
    }

    @Override
    public boolean isRolesEnabled() {
        // Reads the approval definition, so it needs an instance built with a non-null approval.
        return this.approval.isRoles();
    }

    public DecoratedApprovalCheck(ValueStore valueStore, Approval approval, AttachmentManager attachmentManager) throws WorkflowException {
        // Builds a view for an approval with no recorded check: the state becomes available or
        // unavailable, and the recent approver list is empty.
        this(valueStore, null, approval, false, false, attachmentManager);
    }

    /**
     * @param check
     */
    public DecoratedApprovalCheck(ValueStore valueStore, ApprovalCheck check, AttachmentManager attachmentManager) {
        // Reporting view of a stored check: status is NOT_READY, and there is no approval or
        // selector; setPossibleActionFlags is not called, so all action flags stay false.
        this.name = check.getName();
        this.approvalCheck = check;
        this.valueStore = valueStore;
        this.attachmentManager = attachmentManager;
        this.approvalStatus = ApprovalStatus.NOT_READY;        
        // Provisional state only; setState at the end replaces it with the full four-way
        // classification.
        this.state = check.isApproved() ? STATE_APPROVED : STATE_REJECTED;
        makeDecoratedApprovers(check.getMostRecentApprovers());
        // Passes a null page state, unlike the first constructor, which passes the value store's
        // page state.
        this.upToDate = check.isCheckUpToDate(valueStore.getPage(), null, 
                valueStore.getPage().isLatestVersion(), attachmentManager);
        this.forReporting = true;
        setState(check);        
    }

    public DecoratedApprovalCheck(String name, int state, boolean upToDate, 
    		boolean canApprove, boolean canAssign, boolean canReject, 
    		ApprovalStatus approvalStatus) {
    	
    	// Sets fields directly and leaves approval, approvalCheck, selector and the approver lists
    	// null, so getters that read those need the other constructors.
    	this.name = name;
    	this.approvalStatus = approvalStatus;
    	this.state = state;
    	this.upToDate = upToDate;
    	this.canApprove = canApprove;
    	this.canAssign = canAssign;
    	this.canReject = canReject;
    }
    
    /**
     * Order matters: an approved check wins; isRejected(true) is tested before isRejected(false),
     * so a check for which both hold becomes STATE_REJECTED; a check with none of these, even one
     * nobody has decided yet, becomes STATE_PARTIALLY_APPROVED.
     */
    private void setState(ApprovalCheck c) {
        if (c.isApproved())
            state = STATE_APPROVED;
        else if (c.isRejected(true))
            state = STATE_REJECTED;
        else if (c.isRejected(false)) 
            state = STATE_PARTIALLY_REJECTED;          
        else  {
            // as it is partly approved, we can not determine yet if it's rejected
            state = STATE_PARTIALLY_APPROVED;
        }
    }

	@Nullable
    public String getRolename(String username){
        // Without a recorded check there is no role assignment, so the result is null.
        if (approvalCheck != null) {
            return approvalCheck.getRolename(username);
        } else {
        	return null;
        }
    }

    /**
     * Worked cases for an up-to-date check: if the user's latest decision was approve, only reject
     * is offered; if it was reject, only approve is offered; with no decision yet, reject is
     * offered and approve only while the check is unapproved. A missing or outdated check offers
     * both.
     */
    private void setPossibleActionFlags() {
        if (approvalStatus.isCanApprove()) {
            // need to check also approvalcheck.isApproved as an group approval may have triggered state changes after assignment but
            // before confirmation. If approvalcheck is approved now and the last checker is not the current user is must not be allowed to
            // confirm again
            if (approvalCheck != null && upToDate) {
                String username=AuthenticatedUserThreadLocal.getUsername();
                Approver latestApprover=approvalCheck.getLatestApproverCheck(username);
                // if current user is already reassigned the flags have to be set according to the assignment
                if (latestApprover!=null) {
                    if (latestApprover.isApproved()) {
                        canApprove = false;
                        canReject = true;
                    }
                    else {
                        canApprove = true;
                        canReject = false;
                    }
                } else {
                    // current user has not decided yet; approving is only possible while the check is not approved
                    canReject = true;
                    canApprove = !approvalCheck.isApproved();
                }
            } else {
                canApprove = true;
                canReject = true;
            }
        } else {
            canApprove = false;
            canReject = false;
        }
        // approval is dereferenced only when the status allows assignment, because of the
        // short-circuit &&.
        canAssign = approvalStatus.isAllowedToAssign() && approval.isAssignable();
    }

    /**
     * An approver whose approved flag is false counts as a rejector. For A approved, B rejected, C
     * approved: decoratedApprovers is [A, C], decoratedRejectors is [B], and recentApprovers is
     * [A, B, C].
     */
    private void makeDecoratedApprovers(Approver[] approverList) {
        recentApprovers = new ArrayList<>(approverList.length);
        List<DecoratedApprover> approvers = new ArrayList<>(approverList.length);
        List<DecoratedApprover> rejectors = new ArrayList<>(approverList.length);
        for (Approver approver : approverList) {
            DecoratedApprover decoratedApprover = new DecoratedApprover(approver);
            recentApprovers.add(decoratedApprover);
            if (approver.isApproved()) {
                approvers.add(decoratedApprover);
            } else {
                rejectors.add(decoratedApprover);
            }
        }
        this.decoratedApprovers = approvers.toArray(new DecoratedApprover[approvers.size()]);
        this.decoratedRejectors = rejectors.toArray(new DecoratedApprover[rejectors.size()]);
    }

    public String getHint() {
        return getApprovalInformation();
    }

    /**
     * Priority order: the selector hint first (outside reporting), then a decision summary when up
     * to date or reporting, then readiness text. An outdated check with a stored approved state
     * therefore falls through to the readiness messages.
     */
    @HtmlSafe
    public String getApprovalInformation() {
        String info;
        if (!forReporting) {
            info = getSelectorMessage();    
            if (info != null) return info;
        }
        if (upToDate || forReporting) {
            if (state == STATE_APPROVED) {
                return decorator.getText("approvalsworkflow.approvals.info.approved", makeApproversList(decoratedApprovers));
            } else if (state == STATE_REJECTED) {
                return decorator.getText("approvalsworkflow.approvals.info.rejected", makeApproversList(decoratedRejectors));
            } else if (state == STATE_PARTIALLY_REJECTED) {
                // A partial rejection without any approvals only needs the rejectors and the
                // pending approvers.
                if (decoratedApprovers.length == 0) {
                    return decorator.getText("approvalsworkflow.approvals.info.rejected.pending", new String[]{
                            makeApproversList(decoratedRejectors),
                            decorator.makeUserNamesList(approvalCheck.getPendingApproversArray(false), false, forReporting)
                        });                	
                } else {
                	String[] pendingApprovers = approvalCheck.getPendingApproversArray(false);
                	String textKey;
        			// The key differs depending on whether anyone is pending, but the pending list
        			// is passed as the third argument in both cases.
        			if (pendingApprovers.length > 0) {
        				textKey = "approvalsworkflow.approvals.info.rejected.partial.pending";
        			} else {
        				textKey = "approvalsworkflow.approvals.info.rejected.partial";
        			}
                    return decorator.getText(textKey, new String[]{
                            makeApproversList(decoratedApprovers),
                            makeApproversList(decoratedRejectors),
                            decorator.makeUserNamesList(approvalCheck.getPendingApproversArray(false), false, forReporting)
                        });                	
                }
            } else if (state == STATE_PARTIALLY_APPROVED) {
                // No approvals yet means only assignees exist, so the message lists the pending
                // approvers computed with argument true.
                if (decoratedApprovers.length == 0) {
                    return decorator.getText("approvalsworkflow.approvals.info.assigned", 
                            decorator.makeUserNamesList(approvalCheck.getPendingApproversArray(true), false, forReporting));
                } else {
                    return decorator.getText("approvalsworkflow.approvals.info.approved.partial", new String[]{
                        makeApproversList(decoratedApprovers),
                        decorator.makeUserNamesList(approvalCheck.getPendingApproversArray(true), false, forReporting)
                    });
                }
            }
        }
        // Also reached by up-to-date checks whose state matched none of the branches above, such
        // as STATE_UNAVAILABLE. Explicitly required approvers are listed in preference to possible
        // users and groups.
        if (((state == STATE_AVAILABLE_NEVERAPPROVED) || approvalStatus.isReady())) {
            String[] required = approvalStatus.getRequiredApprovers();
            if (required.length > 0) {
                return decorator.getText("approvalsworkflow.approvals.info.ready", 
                        decorator.makeUserNamesList(required, false, forReporting));
            } else {
                Collection<Entity> possible = approvalStatus.getPossibleApprovers();
                if (possible.size() > 0) {
                    return decorator.getText("approvalsworkflow.approvals.info.ready",
                            decorator.makeUsersAndGroupsList(possible, true, forReporting));
                } else {
                    return decorator.getText("approvalsworkflow.approvals.info.waiting-for-approval");
                }    
            }            
        } else {
            // A non-null list of preceding approval names means this approval waits for others,
            // which the message names.
            if (approvalStatus.getPrecedingApprovalsNames() != null) {
                return decorator.getText("approvalsworkflow.approvals.info.requires-other-approval", 
                    approvalStatus.getPrecedingApprovalsNames());
            } else {
                return decorator.getText("approvalsworkflow.approvals.info.not-ready");
            }
        }
    }

    private String getSelectorMessage() {
        // Applies only to selectors that are not fixed and need more than one assignee. Example
        // with minimum 3: no required approvers gives the total text with "3", one gives "more"
        // with "2", two gives "one-more", and three or more gives null.
        if (selector != null && !selector.isFixed() 
                && selector.getMinAssignees() > 1 && approvalCheck != null) {
            int n = approvalCheck.getRequiredApprovers().length;
            if (n >= selector.getMinAssignees())
                return null; 
            if (n == 0) {
                return decorator.getText("approvalsworkflow.approvals.info.requiredapprovers.total", 
                    Integer.toString(selector.getMinAssignees())
                );
            }
            int diff = selector.getMinAssignees() - n;
            if (diff == 1) { // one more
                return decorator.getText("approvalsworkflow.approvals.info.requiredapprovers.one-more");
            } else { // more than 1    
                return decorator.getText("approvalsworkflow.approvals.info.requiredapprovers.more", 
                    Integer.toString(diff)
                );
            }
        } else {
            return null;   
        }
    }

    private String makeApproversList(DecoratedApprover[] list) {
        // Joins with commas and the localized "and" before the last entry, for example "A, B and
        // C". A single entry is formatted without parentheses, and an empty array yields "".
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list.length; i++) {
            final DecoratedApprover approver = list[i];
            if (i > 0) {
                if (i == list.length - 1)
                    s.append(' ').append(decorator.getText("and.word")).append(' ');
                else
                    s.append(", ");
            }
            s.append(approver.toString(list.length == 1));
        }
        return s.toString();
    }

    public String getVersionInformation() {
        // Reads the stored check's version, so it needs a non-null approvalCheck.
        String version = Integer.toString(approvalCheck.getVersion());
        if (state == STATE_APPROVED)
            return decorator.getText("approvalsworkflow.approvals.info.was-approved", new String[] {
                version, makeApproversList(decoratedApprovers)
            });
        else if (state == STATE_REJECTED || state == STATE_PARTIALLY_REJECTED) {
        	// A partial rejection is reported like a final rejection; when approvals also exist,
        	// both approvers and rejectors are listed. Any other state yields "".
        	if (decoratedApprovers.length > 0) {
            return decorator.getText("approvalsworkflow.approvals.info.was-rejected.multiple", new String[] {
        						version, 
        						makeApproversList(decoratedApprovers),
        						makeApproversList(decoratedRejectors)
        					});        		
        	} else {
        		return decorator.getText("approvalsworkflow.approvals.info.was-rejected", new String[] {
        				version, makeApproversList(decoratedRejectors)
        				});
        	}                
        }
        return "";
    }

    public String getFilterUsers() {
        // The filter values are joined with bare commas, for example ["a", "b"] gives "a,b".
        return asCommaSeparated(approvalStatus.getPossibleUserApproverNameStrings());
    }

    public String getFilterGroups() {
        return asCommaSeparated(approvalStatus.getPossibleGroupApproverNameStrings());
    }

    public String getFilterExcludedUsers() {
        return asCommaSeparated(approvalStatus.getExcludedUserApproversNameStrings());
    }

    public String getApproveLabel() {
        return approval.getApproveLabel();
    }

    public String getRejectLabel() {
        return approval.getRejectLabel();
    }

    private String asCommaSeparated(Collection<String> list) {
        // An empty collection yields "".
        StringBuffer s = new StringBuffer();
        boolean first = true;
        for (String value : list) {            
            if (!first) s.append(",");
            s.append(value);
            first = false;
        }
        return s.toString();
    }

    public List<DecoratedApprover> getRecentApprovers() {        
        return recentApprovers;
    }

    public boolean isApproved() {
        // if approval has changed
        if (isUpToDate())
            return state == STATE_APPROVED;
        else { 
            return false;
        }
    }

    public boolean isRejected() {
        if (isUpToDate())
            return state == STATE_REJECTED;
        else {
            return false;
        }
    }

    public boolean isUpToDate() {
        return this.upToDate;
    }    

    public boolean isCanApprove() {
        return this.canApprove;
    }

    public boolean isCanReject() {
        return this.canReject;
    }

    public boolean canApprove() {
        return this.canApprove;
    }

    public boolean canAssign() {
        return this.canAssign;    	
    }
    
    public boolean canReject() {
        return this.canReject;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

	@Override
	public List<com.brineren.workflow.model.Approval> getApprovals() {
		// Recorded approvals are exposed only for an up-to-date check; otherwise an empty
		// immutable list is returned.
		if (approvalCheck != null && isUpToDate()) {
			return approvalCheck.getApprovals();
		} 
		return Collections.emptyList();
	}
	
	@Override
	public List<com.brineren.workflow.model.Approval> getMostRecentApprovalsOnly() {
		if (approvalCheck != null && isUpToDate()) {
			return approvalCheck.getMostRectentApprovals();
		} 
		return Collections.emptyList();
	}
	
	public List<Approver> getUpdatedFinishedApprovers(boolean approved) {
		List<Approver> finishedApprovers = new ArrayList<>();
		// Re-tests freshness with the current page state and the latest-version flag forced to
		// true, independently of the upToDate field; otherwise the result is an empty list.
		if (approvalCheck != null &&
				approvalCheck.isCheckUpToDate(valueStore.getPage(), 
                    valueStore.getPageState(), true, this.attachmentManager)) {
			finishedApprovers = approvalCheck.getLatestApprovers(approved);
		}
		return finishedApprovers;
	}
	
    @Override
	public List<AssignedApprover> getAssignments() {
    	if (approvalCheck != null) {
    		// Up to date: the check's own assignments are used. Outdated: a new check holding just
    		// the name and the stored required approvers is used. Without any check, the status's
    		// required approvers are used the same way.
    		if (approvalCheck.isCheckUpToDate(valueStore.getPage(), 
                    valueStore.getPageState(), true, this.attachmentManager)) {
                return approvalCheck.getActualApproversAndRequiredApprovers(AuthenticatedUserThreadLocal.getUsername(), signatureType, approvalStatus.isCanApprove());
            } else {
            	ApprovalCheck dummyCheck = new ApprovalCheck(name);
            	dummyCheck.setRequiredApprovers(approvalCheck.getRequiredApprovers());
            	return dummyCheck.getActualApproversAndRequiredApprovers(AuthenticatedUserThreadLocal.getUsername(), signatureType, approvalStatus.isCanApprove());
            }
    	} else {
        	ApprovalCheck dummyCheck = new ApprovalCheck(name);
        	dummyCheck.setRequiredApprovers(approvalStatus.getRequiredApprovers());
        	return dummyCheck.getActualApproversAndRequiredApprovers(AuthenticatedUserThreadLocal.getUsername(), signatureType, approvalStatus.isCanApprove());
    	}
    }

    @Override
    public List<AssignedApprover> getPendingAssignments() {
        // Each call recomputes getAssignments; pending assignments are those neither approved nor
        // rejected, and getCompletedAssignments returns exactly the rest.
        return getAssignments().stream()
            .filter(assignment -> !assignment.isApproved() && !assignment.isRejected())
            .collect(Collectors.toList());
    }

    @Override
    public List<AssignedApprover> getCompletedAssignments() {
        return getAssignments().stream()
            .filter(assignment -> assignment.isApproved() || assignment.isRejected())
            .collect(Collectors.toList());
    }
    
	@Override
	public int getMinimumApprovers() {
		// Precedence: the recorded check, then the approval's setting as a plain digit string,
		// then as an expression evaluated by the value store. An evaluated "2.7" becomes 2 through
		// truncation, and an evaluation or parse failure is logged and gives 0.
		if (approvalCheck != null) {
			return approvalCheck.getMinimumApproversRequired();
		} else if (approval != null) {
			if (StringUtils.isNumeric(approval.getMinRequiredApprovers())) {
				return Integer.parseInt(approval.getMinRequiredApprovers());
			} else {
				String value = null;
				try {
					value = valueStore.getValue(approval.getMinRequiredApprovers());
					return Double.valueOf(value).intValue();
				} catch (Exception e) {
					log.error("MinRequiredValue expression cannot be evaluated. Expression: '"
							+ approval.getMinRequiredApprovers() 
							+ "'. Value: '" + value + "'.", e);
					return 0;
				}
			}
		} else {
			return 0;
		}
	}

	public ApprovalCheck getApprovalCheck() {
		return approvalCheck;
	}

    @Override
    public String getAssignerUserName(final String approverUserName) {
        if (approvalCheck != null)
            return approvalCheck.getAssignerUserName(approverUserName);
        else
            return null;
    }

    public Selectable.Selector getSelector() {
        return this.selector;
    }

    public boolean canExecute() {
        // True when either action flag is set; assignment alone does not count.
        return this.canApprove || this.canReject;
    }

    public String getPossibleActions() {
        // Returns the CSS classes, each with a leading space, for example " can-approve
        // can-reject", or "" when the status forbids approving.
        if (isReadOnly()) return "";
        StringBuffer s = new StringBuffer();   
        if (canApprove) s.append(' ').append(CAN_APPROVE_CSS_CLASS);
        if (canReject) s.append(' ').append(CAN_REJECT_CSS_CLASS);
        return s.toString();        
    }

    public int getWeight() {
        return weight;
    }

    public String getName() {
        return name;
    }

    public Approval getApproval() {
        return approval;
    }

    public int getState() {
        return state;
    }

    public String getStateName() {
        // A partially approved check the current user can still approve gets the suffix, for
        // example "partiallyapproved-available".
        String strState = STATE_NAMES[state];
        if (state == STATE_PARTIALLY_APPROVED && approvalStatus.isCanApprove()) {
        	return strState + "-available";
        }
        return strState;
    }
    
    public String getNiceDate() {
        // Guards the missing check case here because getDate dereferences the check without a
        // check of its own.
        if (approvalCheck == null) return "";         
        return decorator.decorateDatePretty(getDate());
    }

    public String getTimeDate() {
        if (approvalCheck == null) return "";        
        return decorator.decorateTimeDate(getDate());
    }
    
    public Date getDate() {
    	// Needs a check with a last approver.
    	return approvalCheck.getLastApprover().getDate();    	
    }

    public boolean isReadOnly() {
        return !approvalStatus.isCanApprove();
    }

    public Date getTime() {
       // Takes the date of the first recent approver, or null when there is none.
       if (recentApprovers.size() == 0) return null;
       return recentApprovers.get(0).getApprover().getDate();
    }

    public UrlLink getApprovedPageLink() {
        if (approvalCheck != null) {
            // Passes upToDate so the decorator can mark whether the linked version still matches.
            return decorator.decorateMarkedVersion(valueStore.getPage(), approvalCheck.getVersion(), approvalCheck.getId(), upToDate);
        }
        return null;
    }

    public int getCredentials() {        
        // Only the two password-based types keep their own id; every other type, including a null
        // signatureType, maps to the id of NONE.
        if (Arrays.asList(SignatureType.PASSWORD, SignatureType.USERID_AND_PASSWORD).contains(signatureType)) {
            return signatureType.getId();
        } else {
            return SignatureType.NONE.getId();
        }
    }

    public String getId() {
        // The decimal hash of the name, so equal names give equal ids across instances, and the
        // value can be negative.
        return Integer.toString(name.hashCode());
    }

    public static void setDecorator(ApprovalCheckDecorator decorator) {
        DecoratedApprovalCheck.decorator = decorator;
    }

    public static void setSelectorManager(SelectorManager manager) {
        DecoratedApprovalCheck.selectorManager = manager;
    }

    public int compareTo(Object o) {
        DecoratedApprovalCheck c = (DecoratedApprovalCheck) o;
        // Equal names compare as 0 before anything else. When states differ, final states
        // (approved or rejected) sort before all others. Then lower weight comes first, and the
        // name breaks ties. Example: state 1 with weight 5 versus state 4 with weight 1 gives -1.
        if (name.equals(c.getName())) return 0;
        if (state != c.getState()) {
            if (state <= STATE_REJECTED) {
                if (c.getState() > STATE_REJECTED) return -1;
            } else if (c.getState() <= STATE_REJECTED) {
                return 1;
            }
        } 
        if (weight < c.getWeight()) return -1;
        if (weight > c.getWeight()) return 1;
        // finally sort by name
        return name.compareTo(c.getName());
    }

    @Override
    public boolean equals(final Object o) {
        // hashCode uses a subset of the fields compared here (name, status, state, upToDate), so
        // equal objects always share a hash code.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DecoratedApprovalCheck that = (DecoratedApprovalCheck) o;
        if (state != that.state) return false;
        if (upToDate != that.upToDate) return false;
        if (canApprove != that.canApprove) return false;
        if (canReject != that.canReject) return false;
        if (!Objects.equals(approvalStatus, that.approvalStatus)) return false;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (approvalStatus != null ? approvalStatus.hashCode() : 0);
        result = 31 * result + state;
        result = 31 * result + (upToDate ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("name", name)
            .append("state", getStateName())
            .append("uptodate", upToDate)
            .append("canApprove", canApprove)
            .append("canReject", canReject)
            .append(approvalStatus)
            .toString();
    }

    /** The due date of the underlying approval check; null without a check or a due date. */
    @Override
    public java.util.Date getDueDate() {
        return approvalCheck != null ? approvalCheck.getDueDate() : null;
    }

    /**
     * A non-static inner class, so it reads the outer instance's forReporting flag and the shared
     * decorator.
     */
    public class DecoratedApprover {

        Approver approver;

        public DecoratedApprover(Approver approver) {
            this.approver = approver;            
        }

        public String getUserLink() {                    
            return decorator.decorateUser(approver.getUser());
        }

        public String getDate() {
            return decorator.decorateTimeDate(approver.getDate());
        }

        public String getFullName() {
            return decorator.getUserFullName(approver.getUser());
        }

        public String getUserName() {
            return approver.getUser();
        }

        public String toString(boolean single) {
            // Report mode uses the linked user and a formal date; otherwise it uses the full name
            // and a pretty date. For several entries, the date and comment go in parentheses, for
            // example "Full Name (date - comment)". The comment is HTML-escaped.
            String fullName;
            if (forReporting)
                fullName = decorator.decorateUser(approver.getUser());
            else
                fullName = decorator.getUserFullName(approver.getUser());
            StringBuffer s = new StringBuffer(fullName);
            s.append(' ');
            if (!single) s.append("(");
            if (forReporting)
                s.append(decorator.decorateDateTimeFormal(approver.getDate()));
            else
                s.append(decorator.decorateDatePretty(approver.getDate()));
            final String comment = approver.getComment();
            if (StringUtils.isNotBlank(comment))
                s.append(" - ").append(StringEscapeUtils.escapeHtml4(comment));
            if (!single) s.append(")");
            return s.toString();
        }
        
        public String getComment() {
            final String comment = approver.getComment();
            // A null comment becomes "" so templates can print it directly.
            return comment != null ? comment : "";
        }
        
        public String getCommentInBraces() {
            final String comment = approver.getComment();
            // A blank comment gives "", otherwise it is wrapped in parentheses, for example "ok"
            // becomes "(ok)".
            return StringUtils.isNotBlank(comment) ? "(" + comment + ")" : "";
        }

		public Approver getApprover() {
			return approver;
		}
    }

	@Override
	public List<String> getAssignees() {
		// Without a recorded check, this returns a new empty mutable list.
		return approvalCheck != null ? approvalCheck.getAssignees() : new ArrayList<>();
	}

	@Override
	public List<String> getPendingApprovers() {
        return approvalCheck != null ? approvalCheck.getPendingApprovers() : new ArrayList<>();
	}
}

/*
 * Carries one approval step as a JAXB-annotated REST model: its name, whether it is approved or
 * rejected, whether the caller may approve or reject, and the actions offered. The full
 * constructor derives all the dependent values in one pass: a truncated shortName, a status mark,
 * a signature type string, the action list with its default, and an id built from the name.
 * Subclasses add further actions through addAction, which keeps the first action added as the
 * default. With FIELD access, the stored field values are what gets serialized.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.brineren.workflow.model.SignatureType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(value = XmlAccessType.FIELD)
public class AbstractApproval
{
    /**
     * Cut-off for shortName. Names longer than this many characters are truncated and get a "..."
     * suffix.
     */
    public static final int MAX_NAME_LENGTH = 30;

    private String name;
    /**
     * Derived from name only in the constructor. setName leaves it unchanged.
     */
    private String shortName;

    /**
     * Protected so subclasses can read or replace the derived id. setId overwrites it as well.
     */
    protected String id;

    private boolean approved;
    private boolean rejected;
    private boolean canApprove;
    private boolean canReject;
    /**
     * One of "approved", "rejected" or the empty string, chosen in the constructor.
     */
    private String mark;
    private String signatureType;
    /**
     * The first action passed to addAction, unless setDefaultAction replaces it.
     */
    private ValidActions defaultAction;
    
    protected List<ValidActions> actions;

    
    public AbstractApproval() {
    }

    public AbstractApproval(String name, boolean approved, boolean rejected, boolean canApprove, boolean canReject, SignatureType signatureType)
    {
        this.name = name;
        // name must be non-null because length() is called on it. A 35-character name keeps its
        // first 30 characters plus "...", 33 characters in all. A name of exactly 30 characters is
        // kept whole.
        if(name.length() > MAX_NAME_LENGTH)
            this.shortName = name.substring(0, MAX_NAME_LENGTH) + "...";
        else
            this.shortName = name;

        this.approved = approved;
        this.rejected = rejected;
        this.canApprove = canApprove;
        this.canReject = canReject;

        // Approved wins over rejected. If both flags are true, the mark is still "approved".
        if (approved) {
            this.mark = "approved";
        } else if (rejected) {
            this.mark = "rejected";
        } else {
            this.mark = "";
        }
        
        // A null type and NONE both become the empty string, so clients test a single value for no
        // signature. Any other type is sent as its enum constant name.
        if(signatureType == null || signatureType == SignatureType.NONE) 
            this.signatureType = "";
        else
            this.signatureType = signatureType.name();

        // Order matters: APPROVE goes in before REJECT, so when both are allowed APPROVE becomes
        // the default action. If only reject is allowed, REJECT is the default.
        actions = new ArrayList<ValidActions>();
        if (canApprove)
            addAction(ValidActions.APPROVE);
        if (canReject)
            addAction(ValidActions.REJECT);
            
        // The id depends only on the name, so approvals with equal names get equal ids. For
        // example, the name "a" has hashCode 97, which gives "approvalv2-97".
        id = "approvalv2-" + name.hashCode();
    }

    public String getName()
    {
        return name;
    }

    public boolean isCanApprove()
    {
        return canApprove;
    }

    public boolean isCanReject()
    {
        return canReject;
    }

    public boolean isApproved()
    {
        return approved;
    }
    
    public boolean isRejected() {
        return rejected;
    }

    public String getMark()
    {
        return mark;
    }

    public String getSignatureType()
    {
        return signatureType;
    }


    public void setName(final String name)
    {
        this.name = name;
    }

    public void setApproved(final boolean approved)
    {
        this.approved = approved;
    }

    public void setRejected(final boolean rejected)
    {
        this.rejected = rejected;
    }

    public void setCanApprove(final boolean canApprove)
    {
        this.canApprove = canApprove;
    }

    public void setCanReject(final boolean canReject)
    {
        this.canReject = canReject;
    }

    public void setMark(final String mark)
    {
        this.mark = mark;
    }

    public void setSignatureType(final String signatureType)
    {
        this.signatureType = signatureType;
    }

    public String getId() {
        return id;
    }

    /**
     * An action as sent to the client: an id plus a caption. PROPERTY access means JAXB goes
     * through the getters, so the serialized caption is the resolved text, not the stored message
     * key.
     */
    @XmlAccessorType(XmlAccessType.PROPERTY)
    public static class ValidActions {
        
        /**
         * These constants are single shared instances. Calling setId or setCaption on one changes
         * it for every approval that uses it.
         */
        public final static ValidActions APPROVE = new ValidActions("approve", "approvalsworkflow.approval.approve");
        public final static ValidActions REJECT = new ValidActions("reject", "approvalsworkflow.approval.reject");
        public final static ValidActions ASSIGN = new ValidActions("assign", "approvalsworkflow.approval.assign");
        public final static ValidActions UNASSIGN = new ValidActions("unassign", "approvalsworkflow.approval.unassign");
        public final static ValidActions DELETE = new ValidActions("delete", "approvalsworkflow.approval.delete");
        
        private String caption;
        private String id;

        ValidActions(){};

        ValidActions(String id, String key) {
            this.id = id;
            this.caption = key;
        }

        /**
         * The field holds a message key. Each call looks it up through Confluence's static text
         * lookup, so the text follows the current locale.
         */
        public String getCaption() {
            return ConfluenceActionSupport.getTextStatic(this.caption);
        }
        
        public String getId() {
            return id;
        }
        
        public void setCaption(String caption) {
            this.caption = caption;
        }
        
        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * The default is set only while it is still null. Later calls just append, so the first action
     * added stays the default.
     */
    public void addAction(ValidActions action) {
        if(defaultAction == null) {
            defaultAction = action;
        }
        this.actions.add(action);
    }

    public List<ValidActions> getActions() {
        return actions;
    }

	public String getShortName() {
		return shortName;
	}
	
	public void setId(String id) {
		this.id = id;
	}

    public ValidActions getDefaultAction() {
        return defaultAction;
    }

    public void setDefaultAction(ValidActions defaultAction) {
        this.defaultAction = defaultAction;
    }

    /**
     * Replaces the list but leaves defaultAction as it was. The default may therefore point to an
     * action that is no longer in the list.
     */
    public void setActions(List<ValidActions> actions) {
        this.actions = actions;
    }
}

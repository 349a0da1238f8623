/*
 * Records one user's approve-or-reject decision with role, date, comment and signature details,
 * and exposes it through the Approval interface. Outcome, performer and activity id are worked out
 * from the stored fields rather than kept separately. Signature type and e-signature credentials
 * fall back to defaults the first time they are read while unset. Ordering looks only at who
 * decided and which way, while equality also weighs role, date, comment and the signature fields.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.SignatureType;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Contains all information about the approval by a single user.
 * It is also a view into the approval, having no notion of "next approvers"
 */
public class Approver implements Serializable, Comparable, Approval {

    /**
     * Fixes the serialized form's version so that stored instances stay readable while the field
     * layout is unchanged.
     */
    private static final long serialVersionUID = -1212350387002109104L;

    /**
     * Value returned by getOutcome for an approved record; REJECTED below covers every other
     * record.
     */
    public static final String APPROVED = "approved";

    public static final String REJECTED = "rejected";

    private String user;

    private String role;

    private Date date;

    private String comment;

    private boolean approved;

	private SignatureType signatureType;

	private ESignatureCredentials.Credentials eSignature;
   
    /**
     * Transient, so Java serialization does not write it; a deserialized instance returns null
     * from getName.
     */
    private transient String name;

    public Approver() {

    }

    /**
     * The name is kept only in the transient field, so it lives in memory but not in the
     * serialized form.
     */
    public Approver(String name, String user, String role, Date date, String comment, boolean approved, SignatureType signatureType, ESignatureCredentials.Credentials eSignature) {
        this.user = user;
        this.role = role;
        this.date = date;
        this.comment = comment;
        this.approved = approved;
        this.name = name;
		this.signatureType = signatureType;
		this.eSignature = eSignature;
    }

    /**
     * @param user A username
     */
    public void setUser(final String user) {
        this.user = user;
    }

    public void setApproved(final boolean approved) {
        this.approved = approved;
    }

    public String getName() {
        return name;
    }


    /**
     * Maps the boolean to one of the two outcome constants, so a record built with the no-argument
     * constructor (approved defaults to false) reads as rejected.
     */
    public String getOutcome() {
        if (approved)
            return APPROVED;
        else
            return REJECTED;
    }

    /**
     * Always the empty string, so the record carries no activity id.
     */
    public String getActivityId() {
        return "";
    }

    public String getPerformer() {
        return getUserName();
    }

    public String getUserName() {
        return user;
    }

    /**
     * Role, date and comment play no part in ordering, so two records that differ only there
     * compare as 0 even though equals tells them apart.
     */
    public int compareTo(Object o) {
        // Only compares "who's approved" rather than "who approved when and why":
        // first based on the user, and then whether approved or not
        if (!(o instanceof Approver)) {
            // A bare String is compared against the username, so a sorted collection can be
            // searched by name; this record ranks before any other kind of object.
            if (o instanceof String)
                return user.compareTo((String) o);
            else
                return -1;
        }
        Approver that = (Approver) o;
        int result = this.user.compareTo(that.user);
        if (result != 0)
            return result;
        else {
            // With equal users a rejected record ranks before an approved one: ("bob", false)
            // against ("bob", true) gives -1.
            if (approved == that.approved)
                return 0;
            else if (approved)
                return 1;
            else
                return -1;
        }
    }

    /**
     * Approvals are equal if the fields <code>user</code>, <code>role</code>, <code>date</code>, <code>comment</code>,
     * <code>approved</code>, <code>signatureType</code> and <code>eSignature</code> are equal.
     * @param o the object to compare
     * @return true if o is equal to this.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Approver approver = (Approver) o;

        if (approved != approver.approved) return false;
        if (comment != null ? !comment.equals(approver.comment) : approver.comment != null) return false;
        if (date != null ? !date.equals(approver.date) : approver.date != null) return false;
        if (user != null ? !user.equals(approver.user) : approver.user != null) return false;
        if (role != null ? !role.equals(approver.role) : approver.role != null) return false;
        if (signatureType != null ? !signatureType.equals(approver.signatureType) : approver.signatureType != null) return false;
        if (eSignature != null ? !eSignature.equals(approver.eSignature) : approver.eSignature != null) return false;

        return true;
    }

    /**
     * Hashes only user, date, comment and approved; equals checks each of these too, so equal
     * objects still share a hash.
     */
    @Override
    public int hashCode() {
        int result = (user != null ? user.hashCode() : 0);
        result = 31 * result + (date != null ? date.hashCode() : 0);
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        result = 31 * result + (approved ? 1 : 0);
        return result;
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }


    public Date getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Gives callers an empty string in place of a null comment.
     */
    public String getCommentNotNull() {
        if (comment == null)
            return "";
        else
            return comment;
    }


    public boolean isApproved() {
        return approved;
    }

    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

	@Override
	public SignatureType getSignatureType() {
		// Writes the NONE default back into the field, so equals and toString afterwards see NONE
		// rather than null.
		if (signatureType==null) signatureType=SignatureType.NONE;
		return signatureType;
	}

	public ESignatureCredentials.Credentials getESignature(){
		// Same lazy default as the signature type, here with the CONFLUENCE credentials.
		if (eSignature==null) eSignature= ESignatureCredentials.Credentials.CONFLUENCE;
		return eSignature;
	}

	public void setESignature(ESignatureCredentials.Credentials newESignature){
		eSignature=newESignature;
	}

    public void setComment(final String comment) {
        this.comment = comment;
    }


    public void setDate(final Date date) {
        this.date = date;
    }
	
    
}

/*
 * Wraps one approver's decision on an approval check as an Activity. The user, date and comment
 * are taken from the Approver. getAttributes exposes the check's name and the approved flag as
 * strings. getSignatureMode picks a localized label in two steps: first by e-signature kind
 * (Confluence or OTP), then by signature type (password, or user id and password). Any other
 * combination yields an empty string.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.SignatureType;

import java.util.HashMap;
import java.util.Map;

public class ApprovalActivity extends Activity {
  private Approver approver;
  private ApprovalCheck approvalCheck;

  /**
   * approver must not be null, because its user and date are read before any field is set.
   */
  public ApprovalActivity(ApprovalCheck approvalCheck, Approver approver) {
    super(approver.getUser(), approver.getDate());
    setComment(approver.getComment());
    this.approver = approver;
    this.approvalCheck = approvalCheck;
  }

  /**
   * Builds a new map on each call; "approved" holds "true" or "false" from Boolean.toString.
   */
  public Map<String, String> getAttributes() {
    Map<String, String> attributes = new HashMap<>();
    attributes.put("approvalName", approvalCheck.getName());
    attributes.put("approved", Boolean.toString(approver.isApproved()));
    return attributes;
  }

  public Approver getApprover() {
    return approver;
  }

  public ApprovalCheck getApprovalCheck() {
    return approvalCheck;
  }

  @Override
  public String getActivityId() {
    return "";
  }

  @Override
  public String getActivityKey() {
    return "approval";
  }

  @Override
  public String getSignatureMode() {
    // Example: an OTP signature with USERID_AND_PASSWORD ends at the text for the "esig.otp.user"
    // key; a kind other than CONFLUENCE or OTP returns "" without checking the type.
    switch (approver.getESignature()) {
      case CONFLUENCE :
        return getConfluenceSignatureMode(approver.getSignatureType());
      case OTP :
        return getOTPSignatureMode(approver.getSignatureType());
      default :
        return "";
    }
  }

  /**
   * The i18n bean is fetched on each call rather than held in a field.
   */
  private String getConfluenceSignatureMode(SignatureType signatureType) {
    ComalaI18nBean i18nBean = ComalaI18nBean.getComalaI18nBean();
    switch (signatureType) {
      case PASSWORD :
        return i18nBean.getText("com.brineren.activity.report.approval.esig.password");
      case USERID_AND_PASSWORD :
        return i18nBean.getText("com.brineren.activity.report.approval.esig.user");
      default :
        return "";
    }
  }
  private String getOTPSignatureMode(SignatureType signatureType) {
    ComalaI18nBean i18nBean = ComalaI18nBean.getComalaI18nBean();
    switch (signatureType) {
      case PASSWORD :
        return i18nBean.getText("com.brineren.activity.report.approval.esig.otp.password");
      case USERID_AND_PASSWORD :
        return i18nBean.getText("com.brineren.activity.report.approval.esig.otp.user");
      default :
        return "";
    }
  }
}

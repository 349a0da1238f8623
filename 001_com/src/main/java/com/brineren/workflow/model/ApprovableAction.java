/*
 * Assignable action reporting whether it can be approved or rejected, its outcome and its
 * SignatureType.
 */
package com.brineren.workflow.model;

public interface ApprovableAction extends Action, Assignable
{
    boolean canApprove();

    boolean canReject();

    boolean isApproved();

    boolean isRejected();

    SignatureType getSignatureType();
}

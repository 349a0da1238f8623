/*
 * Completed approval activity, adding a name, an approved flag and SignatureType to Completion's
 * outcome.
 */
package com.brineren.workflow.model;

public interface Approval extends Completion
{
    String getName();

    boolean isApproved();

    SignatureType getSignatureType();
}

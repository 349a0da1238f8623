/*
 * Approval activity for an approval given, carrying an eSignature flag that stays false unless
 * set.
 */
package com.brineren.confluence.cloud.migration.entity.domain.activity.approval;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApprovalApproved extends ApprovalActivity
{
    /**
     * Jackson 2 and Jackson 1 annotations both fix the JSON key as eSignature, which the getter
     * name isESignature alone would not give.
     */
    @JsonProperty("eSignature")
    @org.codehaus.jackson.annotate.JsonProperty("eSignature")
    private boolean eSignature;

    public boolean isESignature()
    {
        return eSignature;
    }

    @JsonProperty("eSignature")
    public void setESignature(boolean eSignature)
    {
        this.eSignature = eSignature;
    }
}

package com.brineren.confluence.workflow.esignatures.ao;

import lombok.Data;

/**
 * Which signing token records to delete.
 */
@Data
public class SigningRecordDeleteCriteria {
    private String userKey;
}

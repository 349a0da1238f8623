package com.brineren.confluence.documentActivity.ao;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Activity records of one approval of a content, with one of the given subtypes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApprovalActivitySearchCriteria {
    private Long contentId;
    private String approvalName;
    private List<String> actionSubType;
}

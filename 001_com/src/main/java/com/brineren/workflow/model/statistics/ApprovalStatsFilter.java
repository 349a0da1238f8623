/*
 * Query object for the approval statistics methods; it adds an approval name and an assignee to
 * the inherited space, state and date criteria.
 */
package com.brineren.workflow.model.statistics;

import io.swagger.annotations.ApiModel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@ApiModel(description = "Query object to search for approval stats")
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class ApprovalStatsFilter extends StatsFilter {
    @Setter @Getter
    private String approvalName;
    @Setter @Getter
    private String assignee;
}

/*
 * Mutable holder for statistics search filters, built through a Lombok builder whose toBuilder
 * lets callers copy an instance and change some fields.
 */
package com.brineren.confluence.documentActivity.statistics.accessor.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Getter
@Setter
public class WorkflowStatsSearchCriteria {
  private String actionType;
  private String actionSubType;
  private String stateName;
  private List<Long> spaceIds;
  private Long fromDate;
  private Long toDate;
  private String detailType;
  private String approvalName;
  private String assignee;
}

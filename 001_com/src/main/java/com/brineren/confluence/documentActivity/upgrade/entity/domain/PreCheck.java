/*
 * Holds the state of one pre-check as mutable data; Lombok generates accessors, equality and
 * toString, plus an empty and an all-fields constructor.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreCheck {

    private PreCheckStatus status;
    private Long startedAt;
    private String duration;
    private String longRunningTaskId;
    private Integer progress;
    private Integer numErrors;
    private String support;
}

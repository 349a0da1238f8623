package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A state a page was in, with the activities that happened in it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StateHistory {
    private State state;
    private List<Activity> activities;
}

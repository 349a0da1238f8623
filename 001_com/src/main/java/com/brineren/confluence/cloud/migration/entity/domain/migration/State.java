/*
 * Mutable bean for one workflow state of a content item: its user, version fields, approvals and
 * recorded activities, with Lombok getters and setters.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.serializer.StateActivitySerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Getter
@Setter
public class State {
    private String name;
    private String comment;
    private Actor user;
    private String expires;
    private Integer contentVersion;
    private String contentId;
    private String colour;
    private boolean isFinal;
    private Integer approvedVersion;
    private List<Approval> approvals;
    private List<String> approvers;
    /**
     * Each activity element is written by StateActivitySerializer, while the list itself stays a
     * plain JSON array.
     */
    @JsonSerialize(contentUsing = StateActivitySerializer.class)
    private List<Activity> activities = new ArrayList<>();
    /**
     * A set, so recording the same state name twice keeps one entry.
     */
    private Set<String> visitedStates = new HashSet<>();
}

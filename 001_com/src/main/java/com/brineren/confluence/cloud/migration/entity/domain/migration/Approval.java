/*
 * Holds one approval's settings as a Lombok @Data bean; Jackson serializes every field except the
 * approvers list.
 */
package com.brineren.confluence.cloud.migration.entity.domain.migration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.util.List;

@Data
public class Approval {
    private String name;
    private boolean assignable;
    private String credentials;
    private Integer minimum;
    private String approveLabel;
    private String rejectLabel;
    @JsonIgnore
    private List<String> approvers;
}

/*
 * Carries one pre-check's state as a REST model built from a domain PreCheck. Lombok generates the
 * accessors and the no-argument constructor, and Jackson reads fields directly, writing spaceKey
 * under "key".
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import com.brineren.confluence.documentActivity.upgrade.entity.domain.PreCheck;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@Data
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RestPreCheck {
    /**
     * The JSON name differs from the field name.
     */
    @JsonProperty("key")
    private String spaceKey;
    private String status;
    private Long startedAt;
    private String duration;
    private Integer progress;
    private Integer numErrors;
    private String support;

    public RestPreCheck(PreCheck preCheck) {
        setStartedAt(preCheck.getStartedAt());
        setDuration(preCheck.getDuration());
        // Status is sent as its string value, and a missing status stays null instead of failing.
        setStatus(preCheck.getStatus() != null? preCheck.getStatus().getValue() : null);
        setProgress(preCheck.getProgress());
        setNumErrors(preCheck.getNumErrors());
        setSupport(preCheck.getSupport());
    }
}

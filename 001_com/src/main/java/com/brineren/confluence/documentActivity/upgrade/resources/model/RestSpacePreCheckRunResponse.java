/*
 * Wraps the pre-check entries for a run response, which Jackson serializes as a list under
 * "spacesPreChecks".
 */
package com.brineren.confluence.documentActivity.upgrade.resources.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class RestSpacePreCheckRunResponse {
    @JsonProperty("spacesPreChecks")
    List<RestPreCheck> preChecks;

    public List<RestPreCheck> getPreChecks() {
        return preChecks;
    }

    public void setPreChecks(List<RestPreCheck> preChecks) {
        this.preChecks = preChecks;
    }
}

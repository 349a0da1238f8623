/*
 * Checks that incoming activity requests carry the minimum scope needed for a query, and throws
 * IllegalArgumentException when they do not.
 */
package com.brineren.confluence.documentActivity.rest.validator;

import com.brineren.confluence.documentActivity.rest.model.DocumentActivityReportRequest;
import com.brineren.confluence.documentActivity.rest.model.DocumentActivityRequest;
import com.brineren.confluence.documentActivity.service.model.DocumentActivityQueryScope;

import java.util.Objects;

public class RequestValidator {

    /**
     * A null request, missing filters, or a scope with neither page ids nor space keys is refused;
     * both request types share this rule.
     */
    public void validateTarget(DocumentActivityReportRequest query) {
        if (query == null || query.getFilters() == null) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory scope");
        }
        validateBasicFilters(query.getFilters().getScope());
    }

    public void validateTarget(DocumentActivityRequest query) {
        if (query == null || query.getFilters() == null) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory scope");
        }
        validateBasicFilters(query.getFilters().getScope());
    }

    private static void validateBasicFilters(DocumentActivityQueryScope scope) {
        // Only null is tested, so a scope with an empty page id list and null space keys still
        // passes.
        if (Objects.isNull(scope) || (Objects.isNull(scope.getPageIds()) && Objects.isNull(scope.getSpaceKeys()))) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory scope");
        }
    }

    /**
     * Narrower than validateTarget: page ids are mandatory here even when space keys are present.
     */
    public void validatePages(DocumentActivityQueryScope scope) {
        if (Objects.isNull(scope.getPageIds())) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory pageIds");
        }
    }

    public void validateSpaces(DocumentActivityQueryScope scope) {
        if (Objects.isNull(scope.getSpaceKeys())) {
            throw new IllegalArgumentException("Invalid query data received. No filters or no mandatory spaceKeys");
        }
    }

}

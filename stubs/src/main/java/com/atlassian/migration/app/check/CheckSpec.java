// Stand-in for the host type com.atlassian.migration.app.check.CheckSpec (App Migration Platform): a
// pre-migration check an app offers: id, title and the HTML of the steps to resolve, by key.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckSpec {
    private final String checkId;
    private final String title;
    private final Map<String, String> stepsToResolve;

    public CheckSpec(String checkId, String title, Map<String, String> stepsToResolve) {
        this.checkId = checkId;
        this.title = title;
        this.stepsToResolve = stepsToResolve;
    }

    public String getTitle() {
        return title;
    }

    /** The problems of the spec: a missing id or title, or no steps to resolve. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (checkId == null || checkId.isBlank()) errors.add("checkId is required");
        if (title == null || title.isBlank()) errors.add("title is required");
        if (stepsToResolve == null || stepsToResolve.isEmpty()) errors.add("stepsToResolve is required");
        return errors;
    }
}

/*
 * Keeps the set of workflow names as one comma-separated string under a single Bandana key in the
 * Brineren context. Reads split and trim that string back into a list. Adds read the current list,
 * merge the new name in and write the whole string again. Clearing deletes the key.
 */
package com.brineren.confluence.workflow.workflowNamesRepository;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class WorkflowNamesRepositoryImpl implements WorkflowNamesRepository {

    private static final String WORKFLOW_NAMES_KEY = "com.brineren.workflow.workflownames";

    private final BandanaManager bandanaManager;

    public WorkflowNamesRepositoryImpl(final @ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public void addWorkflowName(final String name) {
        final List<String> names = this.getWorkflowNames();

        // Skips duplicates and empty names, so the stored string changes only when a new non-empty
        // name arrives.
        if (!names.contains(name) && !name.isEmpty()) {
            this.bandanaManager.setValue(
                    BrinerenBandanaContext.BRINEREN_CONTEXT,
                    WORKFLOW_NAMES_KEY,
                    appendWorkflowname(name, names));
        }
    }

    @Override
    public List<String> getWorkflowNames() {
        final Object stateNames = this.bandanaManager.getValue(
                BrinerenBandanaContext.BRINEREN_CONTEXT, WORKFLOW_NAMES_KEY
        );

        if(stateNames == null)
            return Collections.emptyList();

        // Trimming strips the space that the ", " separator leaves, so a stored "a, b" reads back
        // as [a, b].
        return Arrays.stream(stateNames.toString().split(",")).map(String::trim).collect(Collectors.toList());
    }

    @Override
    public void removeAllNames() {
        this.bandanaManager.removeValue(BrinerenBandanaContext.BRINEREN_CONTEXT, WORKFLOW_NAMES_KEY);
    }

    private String appendWorkflowname(final String workflowName, final List<String> bandanaNames) {
        // A HashSet merges the names, so the written order is not insertion order: adding c to [a,
        // b] may store "b, c, a".
        final Set<String> names = new HashSet<>();

        names.add(workflowName);

        if (!bandanaNames.isEmpty()) {
            final Set<String> bandanaNamesSet = bandanaNames.stream()
                    .map(String::trim)
                    .collect(Collectors.toSet());

            names.addAll(bandanaNamesSet);
        }

        return String.join(", ", names);
    }
}

/*
 * Keeps workflow state names as one comma-separated string in Bandana under a single key. A null
 * space key selects the plugin's own context, which holds the instance-level entry; any other key
 * selects that space's Confluence context. Each write merges the incoming names with those already
 * stored rather than replacing them, so an entry only grows until a remove call deletes it. Reads
 * split the stored string back into trimmed names. The instance-level methods delegate to the
 * space methods with a null key.
 */
package com.brineren.confluence.workflow.stateRepository;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class WorkflowStateRepositoryImpl implements WorkflowStateRepository {
    /**
     * The same key is used in every context; only the context separates instance data from
     * per-space data.
     */
    private static final String STATE_NAMES_KEY = "com.brineren.workflow.state.names";

    private final BandanaManager bandanaManager;

    public WorkflowStateRepositoryImpl(@ComponentImport BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    @Override
    public void setInstanceStateNames(StatesContainer statesContainer) {
        this.setSpaceKeyStateNames(statesContainer, null);
    }

    @Override
    public void setSpaceKeyStateNames(StatesContainer statesContainer, String spaceKey) {
        // Only null selects the shared plugin context; any non-null key, even an empty one, builds
        // a space context.
        BandanaContext context = spaceKey == null ? BrinerenBandanaContext.BRINEREN_CONTEXT
                : new ConfluenceBandanaContext(spaceKey);

        Object stateNames = bandanaManager.getValue(context, STATE_NAMES_KEY);
        // With nothing stored yet, merging with an empty string stores just the incoming names.
        if (stateNames == null) {
            bandanaManager.setValue(context, STATE_NAMES_KEY, appendStateNames(statesContainer.getStates(), ""));
        } else {
            bandanaManager.setValue(context, STATE_NAMES_KEY,
                    appendStateNames(statesContainer.getStates(), stateNames.toString()));
        }
    }

    @Override
    public List<String> getStateNames(String spaceKey) {
        BandanaContext context = spaceKey == null ? BrinerenBandanaContext.BRINEREN_CONTEXT
                : new ConfluenceBandanaContext(spaceKey);

        Object stateNames = bandanaManager.getValue(context, STATE_NAMES_KEY);

        // An absent or empty value returns an immutable empty list. Otherwise a stored value such
        // as "Draft, Review" splits into the list Draft, Review after trimming.
        if (stateNames == null || stateNames.toString().isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(stateNames.toString().split(","))
                .map(String::trim)
                .collect(Collectors.toList());
    }

    @Override
    public void removeInstanceStateNames() {
        this.removeSpaceStateNames(null);
    }

    @Override
    public void removeSpaceStateNames(String spaceKey) {
        BandanaContext context = spaceKey == null ? BrinerenBandanaContext.BRINEREN_CONTEXT
                : new ConfluenceBandanaContext(spaceKey);

        bandanaManager.removeValue(context, STATE_NAMES_KEY);
    }

    //Appending States to those from Bandana
    private String appendStateNames(List<State> states, String bandanaString) {
        // A HashSet drops duplicate names but keeps no order, so the stored order can change from
        // one write to the next.
        Set<String> names = new HashSet<>();
        for (State state : states) {
            names.add(state.getName());
        }

        // A blank stored string is skipped so that no empty name enters the set.
        if (StringUtils.isNotBlank(bandanaString)) {
            Set<String> bandanaStateNames = Arrays.stream(bandanaString.split(","))
                    .map(String::trim)
                    .collect(Collectors.toSet());
            names.addAll(bandanaStateNames);
        }
        // Names are joined with ", ". For example, incoming Draft merged with stored "Review,
        // Draft" gives "Draft, Review" in some order. A name that itself contains a comma comes
        // back as two names on the next read.
        return String.join(", ", names);
    }
}

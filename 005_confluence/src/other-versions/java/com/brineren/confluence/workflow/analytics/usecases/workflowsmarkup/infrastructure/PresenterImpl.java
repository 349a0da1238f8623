/*
 * Turns each entry of the stats map into a StatField whose supplier returns that entry's value.
 * The usesSupplier key is reduced to a single string.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure;

import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.Presenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PresenterImpl implements Presenter {

    @Override
    public List<StatField> present(final Map<String, Object> stats) {
        List<StatField> statFields = new ArrayList<>();
        // A null map gives an empty list.
        if (stats != null) {
            stats.forEach((key, value) -> {
                if (key.equals("usesSupplier")) {
                    // Expects a list of strings and keeps only its first element; an empty list
                    // becomes "false".
                    String supplierValue = ((List<String>) value).stream().findFirst().orElse(Boolean.FALSE.toString());
                    statFields.add(new StatField(key, () -> supplierValue));
                } else {
                    statFields.add(new StatField(key, () -> value));
                }

            });
        }
        return statFields;
    }
}

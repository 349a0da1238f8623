/*
 * Builds one StatField per entry of the stats map, each wrapping that entry's value in a supplier,
 * and returns an empty list for null input.
 */
package com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.infrastructure;

import com.brineren.confluence.analytics.StatField;
import com.brineren.confluence.workflow.analytics.usecases.workflowsmarkup.contracts.Presenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PresenterImpl implements Presenter {
    @Override
    public List<StatField> present(Map<String, Object> stats) {
        List<StatField> statFields = new ArrayList<>();
        if (stats != null) {
            stats.forEach((key, value) -> {
                if (key.equals("usesSupplier")) {
                    // The value under "usesSupplier" must be a List of strings, and only its first
                    // element is kept. For example, ["true","x"] gives "true", and an empty list
                    // gives "false".
                    String supplierValue = ((List<String>) value).stream().findFirst().orElse("false");
                    statFields.add(new StatField(key, () -> supplierValue));
                } else {
                    statFields.add(new StatField(key, () -> value));
                }

            });
        }
        return statFields;
    }
}

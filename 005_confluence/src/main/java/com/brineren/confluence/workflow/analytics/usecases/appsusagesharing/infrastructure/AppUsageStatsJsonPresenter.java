/*
 * Serialises a usage statistics map to a JSON string with a Jackson ObjectMapper. It returns an
 * empty string for a null map, or when writing throws an IOException, instead of passing the error
 * on.
 */
package com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.infrastructure;

import com.brineren.confluence.workflow.analytics.usecases.appsusagesharing.contracts.Presenter;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUsageStatsJsonPresenter implements Presenter<String> {

    private static final Logger log = LoggerFactory.getLogger(AppUsageStatsJsonPresenter.class);
    private final ObjectMapper objectMapper;

    public AppUsageStatsJsonPresenter() {
        // One mapper is created per presenter and reused for every call.
        this.objectMapper = new ObjectMapper();
    }

    @Override
    public String present(Map<String, Object> stats) {
        if (stats == null) {
            return "";
        }

        try {
            return objectMapper.writeValueAsString(stats);
        } catch (IOException e) {
            // The failure is only logged, and control falls through to the empty-string return
            // below.
            log.warn("Error converting usage stats into json :-( ", e);
        }

        return "";
    }

}

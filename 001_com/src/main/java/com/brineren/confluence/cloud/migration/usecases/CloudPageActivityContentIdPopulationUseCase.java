/*
 * Swaps a workflow state's server content id for its cloud id. The mapping is keyed by the raw
 * content id, with no namespace prefix. When the id is missing or has no mapping, an error is
 * logged and the state comes back unchanged.
 */
package com.brineren.confluence.cloud.migration.usecases;

import com.brineren.confluence.cloud.migration.entity.domain.migration.State;
import com.brineren.confluence.cloud.migration.usecases.contracts.CloudPopulationData;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component("cloudPageActivityContentIdPopulationUseCase")
public class CloudPageActivityContentIdPopulationUseCase implements CloudPopulationData<State> {
    @Override
    public State populateCloudData(State state, Map<String, String> contentMapping) {
        String serverContentId = state.getContentId();
        if (serverContentId == null) {
            log.error("There is no content id for the state {}", state.getName());
            return state;
        }
        // containsKey is checked first, so an unmapped id is never replaced with null.
        if (contentMapping.containsKey(serverContentId)) {
            state.setContentId(contentMapping.get(serverContentId));
        } else {
            log.error("There is not any cloud mapping id for the server content id {}", serverContentId);
        }
        return state;
    }
}

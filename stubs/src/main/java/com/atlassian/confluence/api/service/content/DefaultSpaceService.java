// Stand-in for the host's space API (behind SpaceService): finds the spaces of the site by key.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@standin.HostService({"apiSpaceService", "spaceService"})
public class DefaultSpaceService implements SpaceService {

    private final SpaceManager spaceManager;

    public DefaultSpaceService(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    @Override
    public SpaceFinder find(Expansion... expansions) {
        return new SpaceFinder() {
            private List<String> keys = List.of();

            @Override
            public SpaceFinder withKeys(String... keys) {
                this.keys = Arrays.asList(keys);
                return this;
            }

            @Override
            public Optional<Space> fetch() {
                return keys.stream().map(spaceManager::getSpace).filter(Objects::nonNull)
                        .map(s -> new Space(s.getId(), s.getKey(), s.getName())).findFirst();
            }
        };
    }
}

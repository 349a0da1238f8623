// Stand-in for the host type com.atlassian.confluence.api.service.content.SpaceService: finds spaces (API model).
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;

import java.util.Optional;

public interface SpaceService {

    SpaceFinder find(Expansion... expansions);

    interface SpaceFinder {
        SpaceFinder withKeys(String... keys);

        Optional<Space> fetch();
    }
}

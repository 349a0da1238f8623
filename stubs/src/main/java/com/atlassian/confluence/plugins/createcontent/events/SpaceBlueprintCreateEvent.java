// Stand-in for the host type com.atlassian.confluence.plugins.createcontent.events.SpaceBlueprintCreateEvent: a space
// was created from a space blueprint.
package com.atlassian.confluence.plugins.createcontent.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.spaces.Space;

public class SpaceBlueprintCreateEvent extends ConfluenceEvent {
    private final Space space;
    private final SpaceBlueprint spaceBlueprint;

    public SpaceBlueprintCreateEvent(Object source, Space space, SpaceBlueprint spaceBlueprint) {
        super(source);
        this.space = space;
        this.spaceBlueprint = spaceBlueprint;
    }

    public Space getSpace() { return space; }

    public SpaceBlueprint getSpaceBlueprint() { return spaceBlueprint; }
}

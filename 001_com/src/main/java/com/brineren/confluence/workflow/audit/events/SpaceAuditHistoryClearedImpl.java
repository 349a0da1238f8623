/*
 * Carries the space whose audit history was cleared, set once at construction and returned
 * unchanged by getSpace.
 */
package com.brineren.confluence.workflow.audit.events;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceAuditHistoryClearedEvent;

/**
 * An event fired that happens in a space context.
 */
public class SpaceAuditHistoryClearedImpl implements SpaceAuditHistoryClearedEvent
{
    /**
     * Final, and the constructor stores its argument without checks, so a null space is kept as
     * given.
     */
    protected final Space space;

    public SpaceAuditHistoryClearedImpl(Space space)
    {
        this.space = space;
    }

    @Override
    public Space getSpace()
    {
        return space;
    }
}

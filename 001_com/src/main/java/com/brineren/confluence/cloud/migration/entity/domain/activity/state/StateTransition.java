/*
 * Activity for a state transition, holding a colour string and the Actor involved, both set
 * through plain setters.
 */
package com.brineren.confluence.cloud.migration.entity.domain.activity.state;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;

public class StateTransition extends Activity
{
    /**
     * The colour is a free-form string; nothing here checks its format.
     */
    private String colour;

    private Actor user;

    public String getColour()
    {
        return colour;
    }

    public Actor getUser()
    {
        return user;
    }

    public void setColour(String colour)
    {
        this.colour = colour;
    }

    public void setUser(Actor user)
    {
        this.user = user;
    }
}

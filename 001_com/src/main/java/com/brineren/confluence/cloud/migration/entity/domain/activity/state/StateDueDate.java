/*
 * Activity that carries a due date and the Actor linked to it.
 */
package com.brineren.confluence.cloud.migration.entity.domain.activity.state;

import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;

public class StateDueDate extends Activity {
    /**
     * The fields are package-private, and the due date stays an unparsed string, so any format
     * passes through unchanged.
     */
    String dueDate;
    Actor user;

    public String getDueDate()
    {
        return dueDate;
    }

    public Actor getUser()
    {
        return user;
    }

    public void setDueDate(String dueDate)
    {
        this.dueDate = dueDate;
    }

    public void setUser(Actor user)
    {
        this.user = user;
    }
}

package com.brineren.confluence.adhoc.notification.model;

/**
 * The kinds of workflow notification that can be switched on or off, globally and per space.
 * The names are those of the configuration forms.
 */
public enum NotificationType
{
    TASK_ASSIGNMENT("taskAssigned"),
    TASK_PAGEWATCHER("taskPageWatcher"),
    APPROVAL_ASSIGNMENT("approvalAssigned"),
    STATE_ASSIGNMENT("stateAssigned"),
    STATE_EXPIRED("stateExpired"),
    READ_CONFIRMATION("readConfirmation"),
    SLACK_NOTIFICATION("slackNotification");

    private final String name;

    NotificationType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The type of the given name, or null when there is none.
     */
    public static NotificationType getByName(String name)
    {
        for (NotificationType type : values())
        {
            if (type.name.equals(name))
            {
                return type;
            }
        }
        return null;
    }
}

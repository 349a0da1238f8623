package com.brineren.confluence.tasks.model;

/**
 * What happens to the open tasks of a state when the page moves to another state: they are reset
 * (dropped) or moved to the new state. DEFAULT on a space means "as the global setting says".
 */
public enum StateTasksMode
{
    DEFAULT, RESET, MOVE;

    /**
     * The mode of the given name; a missing or unknown name gives DEFAULT.
     */
    public static StateTasksMode parse(String name)
    {
        if (name != null)
        {
            for (StateTasksMode mode : values())
            {
                if (mode.name().equalsIgnoreCase(name.trim()))
                {
                    return mode;
                }
            }
        }
        return DEFAULT;
    }
}

/*
 * Category value with a fixed id and name and a settable description. Equality and hash use only
 * the id, so two categories with the same id but different names collapse into one in a set. That
 * happens, for example, when RemoteWorkflow.addCategories merges into a repository-wide set.
 */
package com.brineren.confluence.workflowcontainer.model;

import java.util.Objects;

/**
 * A category of the remote workflow repository. Categories are equal when their ids are.
 */
public class RemoteWorkflowCategory
{
    private final String id;
    private final String name;
    private String description;

    public RemoteWorkflowCategory(String id, String name, String description)
    {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    @Override
    public boolean equals(Object o)
    {
        // Two categories with null ids also count as equal.
        return o instanceof RemoteWorkflowCategory && Objects.equals(id, ((RemoteWorkflowCategory) o).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }
}

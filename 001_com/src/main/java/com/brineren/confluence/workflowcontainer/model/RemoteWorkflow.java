package com.brineren.confluence.workflowcontainer.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A workflow offered by the remote workflow repository: its markup (body) with name, description,
 * links and categories.
 */
public class RemoteWorkflow
{
    /**
     * A category as listed inside a workflow of the repository.
     */
    public static class Category extends RemoteWorkflowCategory
    {
        public Category(String id, String name, String description)
        {
            super(id, name, description);
        }
    }

    private final String id;
    private final String name;
    private final int version;
    private final String workflowUrl;
    private final String chartUrl;
    private String description;
    private String body;
    private final List<Category> categories = new ArrayList<>();

    public RemoteWorkflow(String id, String name, int version, String workflowUrl, String chartUrl)
    {
        this.id = id;
        this.name = name;
        this.version = version;
        this.workflowUrl = workflowUrl;
        this.chartUrl = chartUrl;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public int getVersion() { return version; }
    public String getWorkflowUrl() { return workflowUrl; }
    public String getChartUrl() { return chartUrl; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public List<Category> getCategories() { return categories; }

    public void addCategory(Category category)
    {
        categories.add(category);
    }

    public boolean hasCategory(String categoryId)
    {
        for (Category category : categories)
        {
            if (category.getId().equals(categoryId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds this workflow's categories to the given set (the categories of the whole repository).
     */
    public void addCategories(Set<Category> all)
    {
        all.addAll(categories);
    }
}

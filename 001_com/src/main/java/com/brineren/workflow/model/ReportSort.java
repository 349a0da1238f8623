package com.brineren.workflow.model;

/**
 * Sort field and order ("asc"/"desc") of a workflow report.
 */
public class ReportSort
{
    private final String sort;
    private final String order;

    public ReportSort(String sort, String order)
    {
        this.sort = sort;
        this.order = order;
    }

    public String getSort()
    {
        return sort;
    }

    public String getOrder()
    {
        return order;
    }
}

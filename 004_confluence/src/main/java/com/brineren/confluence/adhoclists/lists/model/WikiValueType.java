/*
 * Holds a wiki markup body, given at construction and returned unchanged.
 */
package com.brineren.confluence.adhoclists.lists.model;

public class WikiValueType implements ValueType
{

    private String body;

    public WikiValueType(String value)
    {
        this.body = value;
    }

    public String getBody()
    {
        return body;
    }
}

/*
 * Holds the name of a metadata value, given at construction and returned unchanged.
 */
package com.brineren.confluence.adhoclists.lists.model;

public class MetadataValueType implements ValueType
{
    String valueName;

    public MetadataValueType(String value)
    {
        valueName = value;

    }

    public String getValueName()
    {
        return valueName;
    }
}

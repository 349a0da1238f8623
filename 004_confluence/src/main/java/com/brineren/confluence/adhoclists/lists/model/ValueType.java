/*
 * A marker interface for the value description that each Column returns from getValueType.
 */
package com.brineren.confluence.adhoclists.lists.model;

public interface ValueType
{

}

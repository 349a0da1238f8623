/*
 * A marker value type for task columns; it carries no data.
 */
package com.brineren.confluence.adhoclists.lists.model;

public class TaskValueType implements ValueType {

    public TaskValueType(){
	    }
}

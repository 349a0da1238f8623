/*
 * Pairs an untyped content object with its Task.
 */
package com.brineren.workflow.model;

public interface ContentTask
{

    Object getContent();

    Task getTask();
}

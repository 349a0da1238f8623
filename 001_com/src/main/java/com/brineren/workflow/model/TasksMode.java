/*
 * Enum of three named constants with no fields or methods of its own.
 */
package com.brineren.workflow.model;

public enum TasksMode
{
    DEFAULT, STRICT, LENIENT
}

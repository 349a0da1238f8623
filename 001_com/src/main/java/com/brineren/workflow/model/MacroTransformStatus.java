/*
 * Three-state setting for macro transformation: a default plus explicit enabled and disabled
 * values.
 */
package com.brineren.workflow.model;

public enum MacroTransformStatus
{
    DEFAULT, ENABLED, DISABLED
}

/*
 * An Activity that finished with an outcome string.
 */
package com.brineren.workflow.model;

public interface Completion extends Activity
{
    String getOutcome();
}

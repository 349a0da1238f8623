/*
 * Supplies the holder for the workflow state service.
 */
package com.brineren.confluence.publishing.awp;

public interface StateServiceAccessor {

    StateServiceHolder getStateService();
}

/*
 * Defines the checked error thrown when a canvas macro is given a parameter value it does not
 * support.
 */
package com.brineren.confluence.adhoccanvas;

import com.atlassian.confluence.macro.MacroExecutionException;

/**
 * Extends MacroExecutionException, so code that already handles macro failures also catches this
 * error without any change.
 */
public class UnsupportedFeatureException extends MacroExecutionException {
    public UnsupportedFeatureException(String message) {
        super(message);
    }
}

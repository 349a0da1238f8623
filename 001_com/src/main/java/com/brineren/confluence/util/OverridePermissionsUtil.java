package com.brineren.confluence.util;

import java.util.concurrent.Callable;

/**
 * A helper that can be used to execute a bit of code with elevated permissions.
 */
public interface OverridePermissionsUtil {
    /**
     * Executes a bit of code with elevated permissions.
     */
    public <T> T executeWithExemption(Callable<T> actions);
}

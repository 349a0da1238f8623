/*
 * Abstracts the read-only check and running a callable exempt from read-only mode.
 */
package com.brineren.confluence.compatibility.readonlymode;

import java.util.concurrent.Callable;

public interface AccessModeServiceWrapper {

    boolean isReadOnlyAccessModeEnabled();

    <T> T withReadOnlyAccessExemption(Callable<T> callable);
}

// Stand-in for the host type com.atlassian.confluence.api.service.accessmode.AccessModeService: whether the site
// is read-only, and running work exempt from it.
package com.atlassian.confluence.api.service.accessmode;

import java.util.concurrent.Callable;

public interface AccessModeService {

    boolean isReadOnlyAccessModeEnabled();

    <T> T withReadOnlyAccessExemption(Callable<T> callable);
}

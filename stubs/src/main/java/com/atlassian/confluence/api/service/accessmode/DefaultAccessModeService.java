// Stand-in for the host's access mode (behind AccessModeService): the site is never read-only here; exempt work
// just runs.
package com.atlassian.confluence.api.service.accessmode;

import java.util.concurrent.Callable;

@standin.HostService({"accessModeService"})
public class DefaultAccessModeService implements AccessModeService {

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return false;
    }

    @Override
    public <T> T withReadOnlyAccessExemption(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.brineren.confluence.util;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs background work (scheduled jobs) exempt from the read-only access mode and from permission checks. A failing callable is logged and
 * gives null, which callers take as a failed run.
 */
@Component
public class DefaultOverridePermissionsUtil implements OverridePermissionsUtil {

    private static final Logger log = LoggerFactory.getLogger(DefaultOverridePermissionsUtil.class);

    private final AccessModeService accessModeService;
    private final PermissionManager permissionManager;

    public DefaultOverridePermissionsUtil(@ComponentImport AccessModeService accessModeService, @ComponentImport PermissionManager permissionManager) {
        this.accessModeService = accessModeService;
        this.permissionManager = permissionManager;
    }

    @Override
    public <T> T executeWithExemption(Callable<T> actions) {
        try {
            // exempt from permission checks too, so a job without a user sees every content
            java.util.concurrent.atomic.AtomicReference<T> result = new java.util.concurrent.atomic.AtomicReference<>();
            permissionManager.withExemption(() -> result.set(accessModeService.withReadOnlyAccessExemption(actions)));
            return result.get();
        } catch (RuntimeException e) {
            log.error("Error while executing with permission exemption", e);
            return null;
        }
    }
}

package com.brineren.confluence.util;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs background work (scheduled jobs) exempt from the read-only access mode. A failing callable is logged and
 * gives null, which callers take as a failed run.
 */
@Component
public class DefaultOverridePermissionsUtil implements OverridePermissionsUtil {

    private static final Logger log = LoggerFactory.getLogger(DefaultOverridePermissionsUtil.class);

    private final AccessModeService accessModeService;

    public DefaultOverridePermissionsUtil(@ComponentImport AccessModeService accessModeService) {
        this.accessModeService = accessModeService;
    }

    @Override
    public <T> T executeWithExemption(Callable<T> actions) {
        try {
            return accessModeService.withReadOnlyAccessExemption(actions);
        } catch (RuntimeException e) {
            log.error("Error while executing with permission exemption", e);
            return null;
        }
    }
}

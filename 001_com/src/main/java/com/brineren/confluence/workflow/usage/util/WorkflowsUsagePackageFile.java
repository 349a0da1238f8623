/*
 * Builds report locations under the shared base path. The zip directory is
 * base/comala/workflows/report, and each report type gets its own subdirectory beneath it.
 */
package com.brineren.confluence.workflow.usage.util;

import com.brineren.confluence.util.BasePathUtil;
import com.brineren.confluence.util.PackageFileUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

public class WorkflowsUsagePackageFile extends PackageFileUtil {

    /**
     * Has one %s slot, so formatting it with "X" gives "X_WORKFLOWS_USAGE_REPORT".
     */
    public static final String WORKFLOWS_USAGE_ZIP_FILE_PREFIX_NAME = "%s_WORKFLOWS_USAGE_REPORT";

    public static Path getWorkflowsUsageBasePath(String type) {
        // Appends the type to the report path, so type "a" gives <base>/comala/workflows/report/a.
        return Paths.get(BasePathUtil.getBasePath(), "comala/workflows/report/" + type);
    }

    public static Path getWorkflowsUsageZipPath() {
        return Paths.get(BasePathUtil.getBasePath(), "comala/workflows/report");
    }
}

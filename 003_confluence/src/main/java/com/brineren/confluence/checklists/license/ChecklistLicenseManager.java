/*
 * Extends the license-state queries with an HTML license message and a development-mode flag.
 */
package com.brineren.confluence.checklists.license;

public interface ChecklistLicenseManager extends PluginLicenseAware {

    String getLicenseMessageHtml();

    boolean isDevelopmentMode();
}

/*
 * Lets an implementing object hand out its AdhocLicenseManager instance.
 */
package com.brineren.confluence.adhoclists.license;

public interface PluginLicenseAware {

	AdhocLicenseManager getLicenseManager();
}

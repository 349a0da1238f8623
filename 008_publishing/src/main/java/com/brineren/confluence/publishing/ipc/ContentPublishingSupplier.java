package com.brineren.confluence.publishing.ipc;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginAccessor;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;

import org.randombits.confluence.supplier.Supplier;
import org.randombits.confluence.supplier.SupplierException;
import org.randombits.confluence.supplier.UnsupportedContextException;

/**
 * Supplies values in the form of ${publishing:&lt;key&gt;}.
 * <p>
 * It supports the 'destination'/'public' and 'source'/'draft' supplier keys which respectively return configured
 * destination and source spaces for the target space, and 'key' and 'name' when the Reporting plugin is not enabled.
 * </p>
 */
public class ContentPublishingSupplier implements Supplier {

    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    private final PluginAccessor pluginAccessor;

    /**
     * Cached Reporting plugin state; null means it has not been looked up since creation or the
     * last reset.
     */
    private Boolean reportingPluginInstalled;

    public ContentPublishingSupplier(final InternalPublishingConfigurationManager publishingConfigurationManager,
            final PluginAccessor pluginAccessor) {
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean supportsPrefix(final String prefix) {
        // A null prefix is accepted, so unprefixed keys are also offered to this supplier.
        return prefix == null || "publishing".equals(prefix);
    }

    @Override
    public boolean supportsContext(Object context) {
        return context instanceof SpaceContentEntityObject || context instanceof Space;
    }

    @Override
    public Object getValue(Object context, String key) throws UnsupportedContextException, SupplierException {
        // Content is reduced to its space so both supported context types share the branch below.
        if (context instanceof SpaceContentEntityObject) {
            context = ((SpaceContentEntityObject) context).getSpace();
        }

        if (context instanceof Space) {
            final Space space = (Space) context;
            // The source/draft and destination/public keys match case-sensitively, while key and
            // name ignore case.
            if ("source".equals(key) || "draft".equals(key)) {
                return publishingConfigurationManager.getSourceSpace(space);
            } else if ("destination".equals(key) || "public".equals(key)) {
                return publishingConfigurationManager.getPublicSpace(space);
            }
            // key and name are only supplied when the Reporting plugin is not enabled
            else if ("key".equalsIgnoreCase(key) && !isReportingPluginInstalled()) {
                return space.getKey();
            } else if ("name".equalsIgnoreCase(key) && !isReportingPluginInstalled()) {
                return space.getName();
            }
        }
        // Unknown keys, unsupported contexts, and key or name while Reporting is enabled all yield
        // null.
        return null;
    }

    /**
     * Returns an indicator if Reporting plugin is enabled or not
     * 
     * @return indicator which represents if Reporting plugin is enabled in the system
     */
    private boolean isReportingPluginInstalled() {
        // Only the first call after a reset queries the plugin accessor; later calls reuse the
        // cached answer.
        if (reportingPluginInstalled != null) {
            return reportingPluginInstalled;
        }

        reportingPluginInstalled = pluginAccessor.isPluginEnabled("net.customware.confluence.plugin.reporting");
        return reportingPluginInstalled;
    }

    /**
     * Called whenever a plugin is installed, uninstalled, enabled or disabled to re-check the presence of Reporting
     * plugin in the system
     */
    public void resetReportingPluginInstalledFlag() {
        reportingPluginInstalled = null;
    }
}

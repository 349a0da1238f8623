package com.brineren.confluence.license;

/**
 * Names the app this instance runs as: its plug-in key, version and short app info.
 */
public interface ComalaDocumentAppManager
{
    String getPluginKey();

    String getVersionNumber();

    String getAppInfo();
}

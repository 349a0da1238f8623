/*
 * Identifies this plugin to the notification service: the package of this class, a fixed plugin
 * id, and ID as the application name.
 */
package com.brineren.confluence.adhoclists.mywork;

import com.atlassian.mywork.service.RegistrationProvider;

public class AdhocCanvasRegistrationProvider implements RegistrationProvider {
    public static final String ID = "com.brineren.adhoccanvas.mywork";

    @Override
    public String getPackage() {
        return getClass().getPackage().getName();
    }

    @Override
    public String getPluginId() {
        return "com.brineren.adhoccanvas";
    }

    @Override
    public String getApplication() {
        return ID;
    }
}

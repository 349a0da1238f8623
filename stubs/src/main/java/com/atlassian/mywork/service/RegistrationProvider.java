// Stand-in for the host type com.atlassian.mywork.service.RegistrationProvider: an application that posts to
// My Work registers itself with this.
package com.atlassian.mywork.service;

public interface RegistrationProvider {

    String getPackage();

    String getPluginId();

    String getApplication();
}

/*
 * Handles the space administration screens for remote publishing configurations: listing, adding,
 * removing and testing them for the current space. Request parameters arrive through the setters
 * and fill the configuration fields. addSpaceConfiguration validates those fields, builds either
 * application-link or user credentials, and stores the result through the configuration manager
 * under the space key and name. Testing loads a stored configuration by name and hands it to the
 * application-link or REST publishing manager, depending on its credential kind and the
 * application-link dark feature; REST configurations are first probed with a HEAD request.
 * Failures become testErrorMessage or field errors for the view to show.
 */
package com.brineren.confluence.remotepublishing.config;

import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessAllowed;
import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseProtocolException;
import com.atlassian.sal.api.net.ResponseTransportException;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.remotepublishing.ApplinkRemotePublishingManager;
import com.brineren.confluence.remotepublishing.RemotePublishingException;
import com.brineren.confluence.remotepublishing.RestRemotePublishingManager;
import com.brineren.confluence.remotepublishing.applink.ConfluenceRemotePublishingAppLinkService;
import com.brineren.confluence.remotepublishing.credentials.models.AppLinkCredentials;
import com.brineren.confluence.remotepublishing.credentials.models.UserCredentials;
import com.brineren.confluence.remotepublishing.license.RemotePublishingLicenseManager;
import com.brineren.confluence.remotepublishing.utils.enums.DarkFeatureKey;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceConfigurationAction extends SpaceAdminAction {
    private static final Logger log = LoggerFactory.getLogger(SpaceConfigurationAction.class);
    /**
     * Values of configurationType that pick the credential kind; any value other than APPLINK
     * takes the user credential path.
     */
    public static final String APPLINK = "applink";
    public static final String USER_CREDENTIALS = "user";

    /**
     * These collaborators are filled through the public setters at the end of the class;
     * requestFactory and darkFeatureManager are also marked as imported components.
     */
    private RemotePublishingConfigurationManager remotePublishingConfigurationManager;

    private RestRemotePublishingManager restRemotePublishingManager;

    private ApplinkRemotePublishingManager applinkRemotePublishingManager;

    private ConfluenceRemotePublishingAppLinkService appLinkService;

    private RemotePublishingLicenseManager licenseManager;

    @ComponentImport
    private RequestFactory<?> requestFactory;

    @ComponentImport
    private DarkFeatureManager darkFeatureManager;

    private String configurationName;
    private String configurationUrl;
    private String configurationUser;
    private String configurationPassword;
    private String configurationSpace;
    private String configurationEntityLinkKey;
    /**
     * Defaults to user credentials, so a form that sends no type parameter is validated and built
     * as a user credential configuration.
     */
    private String configurationType = USER_CREDENTIALS;
    private String testConfigName;
    /**
     * Set by checkCredentials only when a check fails and left untouched on success; the view
     * reads it through getTestErrorMessage.
     */
    private String testErrorMessage;
    private String editConfigName;

    /**
     * Only renders the view, whose lists come from the getters below; the read-only annotation
     * lets it run while the instance is in read-only mode.
     */
    @ReadOnlyAccessAllowed
    public String viewSpaceConfiguration() {
        return SUCCESS;
    }

    public String removeSpaceConfiguration() {
        // Removes by the submitted configurationName within the current space, with no validation
        // of that name beforehand.
        remotePublishingConfigurationManager.removeSpaceConfiguration(getSpaceKey(), configurationName);
        return SUCCESS;
    }

    public String addSpaceConfiguration() throws TypeNotInstalledException {

        // Returning INPUT redisplays the form together with the field errors collected during
        // validation.
        if (!validateNewConfigurationParameters()) {
            return INPUT;
        }

        // Only the name is set here; credentials are attached below according to the chosen kind.
        RemotePublishingConfiguration config = RemotePublishingConfiguration
                .builder()
                .name(configurationName)
                .build();

        if (isAppLinkConfiguration()) {
            // Resolves the selected entity link for this space; the link's key fills both the
            // remote space key and the entity link key.
            EntityLink entityLink = appLinkService.getEntityLink(configurationEntityLinkKey, getSpaceKey());

            config.setCredentials(AppLinkCredentials.builder()
                    .remoteSpaceKey(entityLink.getKey())
                    .entityLinkName(entityLink.getName())
                    .entityLinkKey(entityLink.getKey())
                    .build());
        } else {
            // The one submitted user value becomes both the login user name and the remote user
            // name.
            config.setCredentials(UserCredentials.builder()
                    .url(configurationUrl)
                    .loginUserName(configurationUser)
                    .password(configurationPassword)
                    .remoteSpaceKey(configurationSpace)
                    .remoteUserName(configurationUser)
                    .build());
        }

        try {
            remotePublishingConfigurationManager.putSpaceConfiguration(getSpaceKey(), config);
        } catch (Exception e) {
            // Logs the underlying cause when there is one, otherwise the exception itself.
            log.error(e.getMessage(), e.getCause() != null ? e.getCause() : e);
            // Storage failures are shown under the unexpectedError field, using the exception's
            // message.
            addFieldError("unexpectedError", e.getMessage());
            return INPUT;
        }

        return SUCCESS;
    }

    @ReadOnlyAccessAllowed
    public String testSpaceConfiguration() {
        // The boolean result is discarded; the outcome reaches the view only through
        // testErrorMessage.
        checkCredentials(testConfigName);
        return SUCCESS;
    }

    /**
     * Returns true when the named configuration exists and its check passes, and false when it is
     * missing or a handled exception occurs. Example: for a REST configuration whose host refuses
     * the HEAD request, checkUrl throws, so the REST manager is never called and false is
     * returned.
     */
    private boolean checkCredentials(String configName) {
        String spaceKey = getSpaceKey();
        RemotePublishingConfiguration config = remotePublishingConfigurationManager.getSpaceConfiguration(spaceKey, configName);
        if (config != null) {
            try {
                // A stored application-link configuration is checked the REST way when the dark
                // feature is off.
                if (isAppLinkConfiguration(config)) {
                    applinkRemotePublishingManager.checkCredentials(config, spaceKey);
                } else {
                    checkUrl(config);
                    restRemotePublishingManager.checkCredentials(config, spaceKey);
                }
                return true;
            } catch (ResponseTransportException | ResponseProtocolException e) {
                testErrorMessage = getText("remotepublishing.space.config.test.malformedUrl", new Object[]{config.getUserCredentials().getUrl(), e.getMessage()});
                log.error(testErrorMessage, e.getCause() != null ? e.getCause() : e);
                return false;
            } catch (ResponseException e) {
                // Any other response failure produces the cannot-connect message.
                testErrorMessage = getText("remotepublishing.space.config.test.urlCannotConnect", new Object[]{config.getUserCredentials().getUrl(), e.getMessage()});
                log.error(testErrorMessage, e.getCause() != null ? e.getCause() : e);
                return false;
            } catch (RemotePublishingException e) {
                // Publishing errors carry their own message, which is shown as is.
                testErrorMessage = e.getMessage();
                log.error(testErrorMessage, e.getCause() != null ? e.getCause() : e);
                return false;
            }
        }
        return false;
    }

    private void checkUrl(RemotePublishingConfiguration config) throws ResponseException {
        // Sends a HEAD request to the stored URL only to confirm it answers; the handler just logs
        // the response, and failures reach checkCredentials as ResponseException.
        Request<?, ?> request = requestFactory.createRequest(Request.MethodType.HEAD, config.getUserCredentials().getUrl());
        request.execute(response -> {
            log.info("CheckUrl response {}", response);
        });
    }

    /**
     * Runs the checks for the selected kind, then passes only if there are no action or field
     * errors, including any recorded earlier in the same request.
     */
    protected boolean validateNewConfigurationParameters() {
        if (isAppLinkConfiguration()) {
            validateApplinkCredentialsInputs();
        } else {
            validateUserCredentialsInputs();
        }

        return !hasActionErrors() && !hasFieldErrors();
    }

    private void validateApplinkCredentialsInputs() {
        // On the application-link path, only the entity link key is required.
        if (StringUtils.isBlank(configurationEntityLinkKey)) {
            addFieldError("configurationEntityLinkKey", getText("remotepublishing.space.config.applinkname.emptyError"));
        }
    }

    private void validateUserCredentialsInputs() {
        if (StringUtils.isBlank(configurationName)) {
            addFieldError("configurationName", getText("remotepublishing.space.config.name.emptyError"));
        } else {
            // The name is trimmed in place, so the trimmed value is the one stored. Example: "
            // docs " becomes "docs" and passes, while " my docs " becomes "my docs" and gets the
            // spaces error.
            configurationName = configurationName.trim();
            if (configurationName.contains(" ")) {
                addFieldError("configurationName", getText("remotepublishing.space.config.name.containsSpacesError"));
            }
        }

        // Each empty field adds its own error, so every missing value is reported at once instead
        // of stopping at the first.
        if (StringUtils.isBlank(configurationUrl)) {
            addFieldError("configurationUrl", getText("remotepublishing.space.config.url.emptyError"));
        }

        if (StringUtils.isBlank(configurationUser)) {
            addFieldError("configurationUser", getText("remotepublishing.space.config.user.emptyError"));
        }

        if (StringUtils.isBlank(configurationPassword)) {
            addFieldError("configurationPassword", getText("remotepublishing.space.config.password.emptyError"));
        }
    }

    /**
     * Re-reads the space's configurations on every call and keeps those without application-link
     * credentials, whatever the dark feature state.
     */
    public List<RemotePublishingConfiguration> getUserConfigurations() {
        return remotePublishingConfigurationManager.getSpaceConfigurations(getSpaceKey())
                .stream()
                .filter(conf -> !conf.isAppLinkCredential())
                .collect(Collectors.toList());
    }

    /**
     * The complement of getUserConfigurations, taken from the same fresh read of the space's
     * configurations.
     */
    public List<RemotePublishingConfiguration> getAppLinkConfigurations() {
        return remotePublishingConfigurationManager.getSpaceConfigurations(getSpaceKey())
                .stream()
                .filter(RemotePublishingConfiguration::isAppLinkCredential)
                .collect(Collectors.toList());
    }

    /**
     * Runs a full credential check on every call, including remote requests; a failure also
     * overwrites testErrorMessage.
     */
    public boolean isActiveApplinkConnectionToSpace(String configName) {
        return checkCredentials(configName);
    }

    /**
     * Converts the library's entity links for this space into the plugin's own name and key model.
     */
    public List<com.brineren.confluence.remotepublishing.model.EntityLink> getEntityLinks() {
        List<EntityLink> entityLinks = appLinkService.getEntityLinks(getSpaceKey());
        return entityLinks.stream()
                .map(e -> new com.brineren.confluence.remotepublishing.model.EntityLink(e.getName(), e.getKey()))
                .collect(Collectors.toList());
    }

    public boolean isAppLinkDarkFeatureEnabled() {
        // When the feature manager gives no answer, the feature counts as disabled.
        return darkFeatureManager.isEnabledForAllUsers(DarkFeatureKey.APP_LINK.getKey()).orElse(false);
    }

    private boolean isAppLinkConfiguration(RemotePublishingConfiguration config) {
        // Both the feature flag and the stored credential kind must agree before the
        // application-link path is taken.
        return isAppLinkDarkFeatureEnabled() && config.isAppLinkCredential();
    }

    private boolean isAppLinkConfiguration() {
        // Example: type "applink" with the feature disabled returns false, so user credential
        // validation and the user credential builder are used.
        return configurationType.equals(APPLINK) && isAppLinkDarkFeatureEnabled();
    }

    /**
     * The action framework binds request parameters to the form fields through these setters.
     */
    @ParameterSafe
    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }

    @ParameterSafe
    public void setConfigurationUrl(String configurationUrl) {
        this.configurationUrl = configurationUrl;
    }

    @ParameterSafe
    public void setConfigurationUser(String configurationUser) {
        this.configurationUser = configurationUser;
    }

    @ParameterSafe
    public void setConfigurationPassword(String configurationPassword) {
        this.configurationPassword = configurationPassword;
    }

    @ParameterSafe
    public void setConfigurationEntityLinkKey(String configurationEntityLinkKey) {
        this.configurationEntityLinkKey = configurationEntityLinkKey;
    }

    @ParameterSafe
    public void setConfigurationType(String configurationType) {
        this.configurationType = configurationType;
    }

    @ParameterSafe
    public void setConfigurationSpace(String configurationSpace) {
        this.configurationSpace = configurationSpace;
    }

    @ParameterSafe
    public void setTestConfigName(String testConfigName) {
        this.testConfigName = testConfigName;
    }

    @ParameterSafe
    public void setEditConfigName(String editConfigName) {
        this.editConfigName = editConfigName;
    }

    /**
     * These getters expose the collaborators and the form state to the view; the password getter
     * returns the submitted value as it was received.
     */
    public RemotePublishingConfigurationManager getRemotePublishingConfigurationManager() {
        return remotePublishingConfigurationManager;
    }

    public RestRemotePublishingManager getRestRemotePublishingManager() {
        return restRemotePublishingManager;
    }

    public ApplinkRemotePublishingManager getApplinkRemotePublishingManager() {
        return applinkRemotePublishingManager;
    }

    public ConfluenceRemotePublishingAppLinkService getAppLinkService() {
        return appLinkService;
    }

    public RemotePublishingLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public RequestFactory<?> getRequestFactory() {
        return requestFactory;
    }

    public DarkFeatureManager getDarkFeatureManager() {
        return darkFeatureManager;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public String getConfigurationUrl() {
        return configurationUrl;
    }

    public String getConfigurationUser() {
        return configurationUser;
    }

    public String getConfigurationPassword() {
        return configurationPassword;
    }

    public String getConfigurationSpace() {
        return configurationSpace;
    }

    public String getConfigurationEntityLinkKey() {
        return configurationEntityLinkKey;
    }

    public String getConfigurationType() {
        return configurationType;
    }

    public String getTestConfigName() {
        return testConfigName;
    }

    public String getTestErrorMessage() {
        return testErrorMessage;
    }

    public String getEditConfigName() {
        return editConfigName;
    }

    /**
     * Setter injection points; the action methods call these collaborators without null checks, so
     * the ones a method uses must be set before it runs.
     */
    public void setRemotePublishingConfigurationManager(RemotePublishingConfigurationManager remotePublishingConfigurationManager) {
        this.remotePublishingConfigurationManager = remotePublishingConfigurationManager;
    }

    public void setRestRemotePublishingManager(RestRemotePublishingManager restRemotePublishingManager) {
        this.restRemotePublishingManager = restRemotePublishingManager;
    }

    public void setApplinkRemotePublishingManager(ApplinkRemotePublishingManager applinkRemotePublishingManager) {
        this.applinkRemotePublishingManager = applinkRemotePublishingManager;
    }

    public void setAppLinkService(ConfluenceRemotePublishingAppLinkService appLinkService) {
        this.appLinkService = appLinkService;
    }

    public void setLicenseManager(RemotePublishingLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setRequestFactory(RequestFactory<?> requestFactory) {
        this.requestFactory = requestFactory;
    }

    public void setDarkFeatureManager(DarkFeatureManager darkFeatureManager) {
        this.darkFeatureManager = darkFeatureManager;
    }
}

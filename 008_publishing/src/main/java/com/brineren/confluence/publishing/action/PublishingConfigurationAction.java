/*
 * Admin screen for the publishing plugin's global settings. view checks the license and
 * administrator rights and copies the stored settings into fields; edit does the same with
 * editMode on. save writes the bound fields back and then reloads them through view. The group
 * names, space list, property prefixes and label go to the configuration manager, and the
 * statistics flag goes to the statistics manager.
 */
package com.brineren.confluence.publishing.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.publishing.InternalPublishingConfigurationManager;
import com.brineren.confluence.publishing.PublishingUserException;
import com.brineren.confluence.publishing.license.AdhocPublishingLicenseManager;
import com.brineren.confluence.publishing.stats.PublishingStatisticsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishingConfigurationAction extends ConfluenceActionSupport {
    private static final Logger log = LoggerFactory.getLogger(PublishingConfigurationAction.class);
    private static final String SPACE_DISPLAY_PATH = "/display/";
    private static final String LICENSE_ERROR = "LICENSEERROR";
    private InternalPublishingConfigurationManager publishingConfigurationManager;
    private PublishingStatisticsManager publishingStatisticsManager;
    private SpaceManager spaceManager;
    private AdhocPublishingLicenseManager licenseManager;
    private String publishersGroup;
    private String copiersGroup;
    private String publishingSpacesAsString;
    private String errorMessage;
    private boolean editMode;
    private String propertiesPrefixes;
    private String publishingSpacesAsLinks;
    private String propertiesLabel;
    private boolean statsEnabled;

    public String view() {
        if(!isLicensed()) {
            return LICENSE_ERROR;
        }

        // Non-administrators get a RuntimeException here instead of an error result.
        checkPermissions();
        propertiesPrefixes = publishingConfigurationManager.getPropertiesPrefixesAsString();
        copiersGroup = publishingConfigurationManager.getCopiersGroup();
        publishersGroup = publishingConfigurationManager.getPublishersGroup();
        publishingSpacesAsString = publishingConfigurationManager.getPublishingSpacesAsString();
        // The link HTML is built from the space array, while the raw text shown in the edit field
        // comes separately from the manager.
        publishingSpacesAsLinks = makeSpacesList(publishingConfigurationManager.getPublishingSpaces());
        propertiesLabel = publishingConfigurationManager.getPublishingLabel();
        return SUCCESS;
    }

    private void checkPermissions() {
        if (!permissionManager.isConfluenceAdministrator(getAuthenticatedUser())) {
            throw new RuntimeException("cannot access configuration");
        }

    }

    public String edit() {
        // editMode is set before calling view, and view never resets it, so the form opens for
        // editing.
        editMode = true;

        return view();
    }

    public String save() {
        if(!isLicensed()) {
            return LICENSE_ERROR;
        }


        checkPermissions();
        // editMode is turned on first and cleared only after every write succeeds, so a failed
        // save shows the form again in edit mode. The writes run in order, so an exception stops
        // at that step and leaves the earlier settings stored.
        editMode = true;
        try {
            publishingConfigurationManager.setPropertiesPrefixes(propertiesPrefixes);
            publishingConfigurationManager.setPublishersGroup(publishersGroup);
            publishingConfigurationManager.setCopiersGroup(copiersGroup);
            publishingConfigurationManager.setPublishingSpaces(publishingSpacesAsString);
            publishingConfigurationManager.setPublishingLabel(propertiesLabel);
            publishingStatisticsManager.enableStats(statsEnabled);

            editMode = false;
        } catch (PublishingUserException e) {
            // User-facing errors are added as action errors; the errorMessage field is not set
            // here.
            addActionError(e.getMessage());
        } catch (Exception e) {
            log.error("", e);
            addActionError("Could not save the configuration: " + e.getMessage());
        }

        // view reloads every field from the managers, so the page shows the stored values rather
        // than the submitted ones, even after a failed write.
        return view();
    }

    public String getPublishingSpacesAsLinksHtml() {
        return publishingSpacesAsLinks;
    }

    /**
     * Joins links to each existing space under the web app context path plus /display/, with the
     * space name HTML-encoded. For example, with context /wiki and keys [A, X, B] where X is
     * unknown, it gives two links, to /wiki/display/A and /wiki/display/B, separated by ", ".
     */
    private String makeSpacesList(String[] spaceKeys) {
        String spaceLinkPrefix = getBootstrapManager().getWebAppContextPath() + SPACE_DISPLAY_PATH;
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String spaceKey : spaceKeys) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space != null) {
                // first becomes false only once a link is written, so skipped keys never leave a
                // leading or doubled separator.
                if (!first) {
                    sb.append(", ");
                }

                first = false;
                sb.append("<a href='").append(spaceLinkPrefix).append(space.getKey()).append("'>");
                sb.append(HtmlUtil.htmlEncode(space.getName())).append("</a>");
            }
        }
        return sb.toString();
    }

    /**
     * Checks ADMINISTER on the whole application, which is a separate test from the administrator
     * check that view and save enforce.
     */
    public boolean isPermitted() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPublishersGroup() {
        return publishersGroup;
    }

    @ParameterSafe
    public void setPublishersGroup(String publishersGroup) {
        this.publishersGroup = publishersGroup;
    }

    public String getPublishingSpacesAsString() {
        return publishingSpacesAsString;
    }

    @ParameterSafe
    public void setPublishingSpacesAsString(String publishingSpacesAsString) {
        this.publishingSpacesAsString = publishingSpacesAsString;
    }

    public String getPropertiesPrefixes() {
        return propertiesPrefixes;
    }

    @ParameterSafe
    public void setPropertiesPrefixes(String propertiesPrefixes) {
        this.propertiesPrefixes = propertiesPrefixes;
    }

    public String getPropertiesLabel() {
        return propertiesLabel;
    }

    @ParameterSafe
    public void setPropertiesLabel(String propertiesLabel) {
        this.propertiesLabel = propertiesLabel;
    }

    public boolean isPublishAnySpace() {
        return publishingConfigurationManager.isPublishAnySpace();
    }

    /**
     * True when the manager's configured space array has no entries.
     */
    public boolean isNoPublishingSpaces() {
        return publishingConfigurationManager.getPublishingSpaces().length == 0;
    }


    public void setPublishingConfigurationManager(InternalPublishingConfigurationManager publishingConfigurationManager) {
        this.publishingConfigurationManager = publishingConfigurationManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public String getCopiersGroup() {
        return copiersGroup;
    }

    @ParameterSafe
    public void setCopiersGroup(String copiersGroup) {
        this.copiersGroup = copiersGroup;
    }

    public boolean isStatsEnabled() {
        // statistics are always reported as disabled
        return false;
    }

    @ParameterSafe
    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    public void setLicenseManager(AdhocPublishingLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public AdhocPublishingLicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setPublishingStatisticsManager(PublishingStatisticsManager publishingStatisticsManager) {
        this.publishingStatisticsManager = publishingStatisticsManager;
    }

    public PublishingStatisticsManager getPublishingStatisticsManager() {
        return publishingStatisticsManager;
    }

    private boolean isLicensed() {
        // Needs the manager's licensed flag plus a present and valid license, so an absent license
        // fails here.
        return licenseManager.isLicensed() && (licenseManager.getLicense().isPresent() && ((PluginLicense) licenseManager.getLicense().get()).isValid());
    }
}

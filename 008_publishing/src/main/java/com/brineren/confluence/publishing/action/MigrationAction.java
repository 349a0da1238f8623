/*
 * Produces a JSON debug view of cloud-migration data for a comma-separated list of space keys.
 * execute gathers sync data for those spaces, turns it into a PublishingMigration and renders it
 * with the JSON presenter into migrationStr, which the view reads through getMigrationStr. The
 * collaborators are injected through setters and must be set before execute runs. isPermitted
 * reports whether the current user is a Confluence administrator.
 */
package com.brineren.confluence.publishing.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.publishing.cloud.migration.entity.domain.PublishingMigration;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.GenerateCloudMigration;
import com.brineren.confluence.publishing.cloud.migration.usecases.contracts.GeneratePublishingMigrationData;
import com.brineren.confluence.publishing.cloud.migration.usecases.infrastructure.JsonPresenter;
import com.brineren.confluence.publishing.license.AdhocPublishingLicenseManager;
import com.brineren.confluence.publishing.model.PublishingSpaceSyncData;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationAction extends ConfluenceActionSupport
{
    private static final Logger log = LoggerFactory.getLogger(MigrationAction.class);

    private GenerateCloudMigration generateCloudMigration;
    private GeneratePublishingMigrationData generatePublishingMigrationData;
    private AdhocPublishingLicenseManager licenseManager;
    private JsonPresenter jsonPresenter;
    private String migrationStr;

    private String spaceKeys;

    @Override
    public String execute()
    {
        // When unlicensed, the result is still SUCCESS, with this text shown in place of the JSON.
        if (!isLicensed())
        {
            migrationStr = "Invalid license";
            return SUCCESS;
        }

        // spaceKeys must be non-null. It is split on commas without trimming, so "A,B" gives [A,
        // B] but "A, B" gives [A, " B"]. Arrays.asList returns a fixed-size list.
        List<String> spaceList = Arrays.asList(spaceKeys.split(","));

        try
        {
            // A failure in any of the three steps is wrapped in a RuntimeException, and
            // migrationStr keeps its earlier value.
            final List<PublishingSpaceSyncData> publishingSpaceSyncDataList = generatePublishingMigrationData.generatePublishingSyncDataForSpaces(spaceList);
            PublishingMigration migration = generateCloudMigration.generateMigrationDebugData(publishingSpaceSyncDataList);
            migrationStr = jsonPresenter.present(migration);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        return SUCCESS;
    }

    public boolean isPermitted()
    {
        return permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    public void setGenerateCloudMigration(GenerateCloudMigration generateCloudMigration)
    {
        this.generateCloudMigration = generateCloudMigration;
    }

    public void setGeneratePublishingMigrationData(GeneratePublishingMigrationData generatePublishingMigrationData)
    {
        this.generatePublishingMigrationData = generatePublishingMigrationData;
    }

    public void setJsonPresenter(JsonPresenter jsonPresenter)
    {
        this.jsonPresenter = jsonPresenter;
    }

    public String getMigrationStr()
    {
        return migrationStr;
    }

    @ParameterSafe
    public void setMigrationStr(String migrationStr)
    {
        this.migrationStr = migrationStr;
    }

    public String getSpaceKeys()
    {
        return spaceKeys;
    }

    @ParameterSafe
    public void setSpaceKeys(String spaceKeys)
    {
        this.spaceKeys = spaceKeys;
    }

    public void setLicenseManager(AdhocPublishingLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Licensed when the manager says so and either no license object is present or the present one
     * is valid. For example, a licensed flag with an absent license passes here.
     */
    private boolean isLicensed() {
        return licenseManager.isLicensed() && (!licenseManager.getLicense().isPresent() || ((PluginLicense) licenseManager.getLicense().get()).isValid());
    }
}

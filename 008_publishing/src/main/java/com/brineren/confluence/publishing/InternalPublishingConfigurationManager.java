package com.brineren.confluence.publishing;

import com.atlassian.confluence.spaces.Space;
import com.brineren.confluence.publishing.api.PublishingConfigurationManager;
import com.brineren.confluence.publishing.model.PublishingOption;

import java.util.Map;

/**
 * Space-scoped settings are looked up by the source space passed as spaceToPublish. Key getters
 * return an empty string rather than null when nothing is set up, and callers test them with
 * isNotBlank.
 */
public interface InternalPublishingConfigurationManager
        extends PublishingConfigurationManager
{

    /**
     * Get name of group, allowed publish or copy.
     *
     * @return Name of group.
     */
    String getPublishersGroup();

    /**
     * Set name of group, allowed publish or copy.
     *
     * @param publishersGroup Valid name of the group.
     * @throws PublishingException Invalid group name.
     */
    void setPublishersGroup(String publishersGroup)
            throws PublishingException;

    /**
     * Get the set of spaces that can be published.
     *
     * @return Array of space keys.
     */
    String[] getPublishingSpaces();

    /**
     * Get the set of spaces that can be published as a comma delimited string.
     *
     * @return Comma delimited string of space keys.
     */
    String getPublishingSpacesAsString();

    /**
     * Returns if every space can be published.
     *
     * @return True, if every space can be published, false otherwise.
     */
    boolean isPublishAnySpace();

    /**
     * Define the list of spaces that can be published. Every space can be
     * published if null or empty list is given.
     *
     * @param keys Comma delimited list of space keys.
     * @throws PublishingUserException At least, one of spaces doesn't exist.
     */
    void setPublishingSpaces(String keys)
            throws PublishingUserException;

    /**
     * Get the set of prefixes of properties that are copied to destination
     * space.
     *
     * @return Array of prefixes.
     */
    String[] getPropertiesPrefixes();

    /**
     * Get the set of prefixes of properties that are copied to destination
     * space as a comma delimited string.
     *
     * @return Comma delimited string of prefixes.
     */
    String getPropertiesPrefixesAsString();

    /**
     * Define the list of prefixes of properties that are copied to destination
     * space.
     *
     * @param prefixes Comma delimited list of prefixes.
     */
    void setPropertiesPrefixes(String prefixes);

    /**
     * Define destination space for spaceToPublish.
     *
     * @param spaceToPublish     Source space.
     * @param destinationSpace Destination space.
     * @throws PublishingException Some of spaces doesn't valid.
     */
    void setPublicSpace(Space spaceToPublish, Space destinationSpace)
            throws PublishingException;

    /**
     * Get destination space for spaceToPublish.
     *
     * @param spaceToPublish Source space.
     * @return Destination space or null, if space isn't set up.
     */
    Space getPublicSpace(Space spaceToPublish);

    /**
     * Get key of destination space for spaceToPublish.
     *
     * @param spaceToPublish Source space.
     * @return Key of destination space or empty string, if space isn't set up.
     */
    String getPublicSpaceKey(Space spaceToPublish);

    /**
     * Define key of destination space for spaceToPublish.
     *
     * @param spaceToPublish Source space.
     * @param spaceKey         Key of destination space.
     * @throws PublishingUserException Some of spaces doesn't exist.
     */
    void setPublicSpaceKey(Space spaceToPublish, String spaceKey)
            throws PublishingUserException;

    /**
     * Get source space for destinationSpace.
     *
     * @param destinationSpace Destination space.
     * @return Source space or null, if space isn't set up.
     */
    Space getSourceSpace(Space destinationSpace);

    /**
     * Get key of source space for destinationSpace.
     *
     * @param destinationSpace Destination space.
     * @return Key of source space or empty string, if space isn't set up.
     */
    String getSourceSpaceKey(Space destinationSpace);

    /**
     * Define key of source space for destinationSpace.
     *
     * @param destinationSpace Destination space.
     * @param spaceKey         Key of source space.
     * @throws PublishingUserException Some of spaces doesn't exist.
     */
    void setSourceSpaceKey(Space destinationSpace, String spaceKey)
            throws PublishingUserException;

    /**
     * Checks, if space has the flag option set.
     *
     * @param spaceToPublish Source space.
     * @param option           The option.
     * @return True, if space has the flag option set, otherwise false.
     */
    boolean isOption(Space spaceToPublish, PublishingOption option);

    /**
     * Set the flag option for spaceToPublish.
     *
     * @param spaceToPublish Source space.
     * @param option           The option.
     * @param isSet            True sets the flag option, false removes it.
     */
    void setOption(Space spaceToPublish, PublishingOption option, boolean isSet);

    /**
     * Get preset publishing settings for spaceToPublish.
     *
     * @param spaceToPublish Source space.
     * @return Map where key is the option and value is a boolean value of this
     * option.
     */
    Map<PublishingOption, Boolean> getSpacePublishingOptions(Space spaceToPublish);

    /**
     * Returns the maximum size of batch. Size is number of page updates in one
     * publishing operation.
     *
     * @param spaceToPublish Source space.
     * @return Size of batch, which equals to maximum page updates allowed in one
     * publishing operation.
     */
    int getMaxBatchSize(Space spaceToPublish);

    /**
     * Check, if the number of page updates does not exceeded the maximum number
     * of updates in one batch.
     *
     * @param numberOfPageUpdates Number of page updates to check.
     * @return True, if the given number exceeded the maximum, otherwise false.
     */
    boolean isLargeAmountOfPageUpdates(int numberOfPageUpdates);

    /**
     * Set the maximum size of batch. Size is number of page updates in one
     * publishing operation.
     *
     * @param spaceToPublish  Source space.
     * @param maxBatchSize Size of batch, which equals to maximum page updates
     *                     allowed in one publishing operation.
     */
    void setMaxBatchSize(Space spaceToPublish, int maxBatchSize);

    /**
     * Per-space flag, read and written as a pair with setSinglePagePublishing.
     */
    boolean isSinglePagePublishing(Space spaceToPublish);

    void setSinglePagePublishing(Space spaceToPublish, boolean singlePagePublishing);

    /**
     * A single global label: unlike the neighbouring settings it takes no Space.
     */
    void setPublishingLabel(String label);

    /**
     * Returns the value stored by setPublishingLabel.
     */
    String getPublishingLabel();

    /**
     * Copy batches have their own per-space limit, separate from getMaxBatchSize.
     */
    int getMaxCopyBatchSize(Space spaceToPublish);

    /**
     * Returns the group allowed to cpy pages to selected space.
     *
     * @return The group.
     */
    String getCopiersGroup();

    /**
     * copy tells a copy apart from a publish. The two stored group settings are the publishers
     * group and the copiers group.
     */
    String getAllowedGroupName(boolean copy);

    /**
     * Sets the group allowed to cpy pages to selected space.
     *
     * @param copiersGroup The group name.
     * @throws PublishingException Caused by wrong group name.
     */
    void setCopiersGroup(String copiersGroup)
            throws PublishingException;

    /**
     * Per-space watermark flag. The settings context provider reads it only for a space with a
     * destination key, so it has no effect on the page fragment elsewhere.
     */
    void setDraftWatermark(Space spaceToPublish, boolean setWatermark);

    boolean isDraftWatermark(Space spaceToPublish);

    /**
     * Per-space flag, read and written as a pair with setDisplayPublishingLozenge.
     */
    boolean isDisplayPublishingLozenge(Space spaceToPublish);

    void setDisplayPublishingLozenge(Space spaceToPublish, boolean setPublishingLozenge);

    /**
     * The availability checks take no space, so each answer applies to the whole instance.
     */
    boolean isScaffoldingAppAvailable();
    
    boolean isComalaDocumentManagementAppAvailable();
}

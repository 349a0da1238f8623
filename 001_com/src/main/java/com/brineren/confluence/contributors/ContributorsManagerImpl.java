/*
 * Keeps each page's contributors as a comma-separated list of user keys in one content property.
 * The list is ordered from oldest to most recent and capped at MAX_SIZE entries. addContributor
 * resolves a user name to its key and moves that key to the end of the list. getContributors reads
 * the keys, drops the viewing user and maps the rest back to user names. Every read first checks
 * whether the property is stored with the string type and, on certain build numbers, rewrites it
 * as a text property before reading it as text.
 */
package com.brineren.confluence.contributors;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.dataextractor.DefaultComalaPropertiesSetManager;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ContributorsManagerImpl implements ContributorsManager {

    private static final Logger log = LoggerFactory.getLogger(ContributorsManagerImpl.class);
    /**
     * After any addContributor the stored list holds at most this many keys; the oldest are
     * dropped from the front.
     */
    private static final int MAX_SIZE = 15;
    /**
     * Single content property key used for reading, writing and deleting the list.
     */
    private static final String CONTRIBUTORS_CONTENT_PROPERTY_KEY = "com.brineren.workflows.contributors";
    protected final UserAccessor userAccessor;
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final ApplicationProperties applicationProperties;
    /**
     * Build-number bounds that getContributorsProperty uses to decide whether to convert a
     * string-typed property to text.
     */
    private static final int CONFLUENCE_7_4_5_MARKETPLACE_BUILD_NUMBER = 11921;
    private static final int CONFLUENCE_7_4_6_MARKETPLACE_BUILD_NUMBER = 11923;
    private static final int CONFLUENCE_7_4_14_MARKETPLACE_BUILD_NUMBER = 11948;
    private static final int CONFLUENCE_7_5_0_MARKETPLACE_BUILD_NUMBER = 12447;
    private static final int CONFLUENCE_7_8_0_MARKETPLACE_BUILD_NUMBER = 13337;

    public ContributorsManagerImpl(@ComponentImport UserAccessor userAccessor, ComalaPropertiesSetManager contentPropertyManager,
                                   @ComponentImport ApplicationProperties applicationProperties)
    {
        this.userAccessor = userAccessor;
        this.contentPropertyManager = contentPropertyManager;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void addContributor(final AbstractPage page, final String user)
    {
        // A name with no matching user stores nothing and returns silently.
        final ConfluenceUser confluenceUser = userAccessor.getUserByName(user);
        if (confluenceUser == null)
        {
            return;
        }
        List<String> contributorsKeys = getContributorsProperty(page);
        final String key = confluenceUser.getKey().toString();
        // Removing before adding moves an existing key to the end instead of duplicating it. For
        // example, [a,b,c] plus b becomes [a,c,b].
        contributorsKeys.remove(key);
        contributorsKeys.add(key);
        // With 16 keys, subList(1, 16) keeps the last 15 and drops only the oldest.
        if (contributorsKeys.size() > MAX_SIZE)
        {
            // keep the most recent contributors, which are at the end of the list
            contributorsKeys = contributorsKeys.subList(contributorsKeys.size() - MAX_SIZE, contributorsKeys.size());
        }
        setContributorsProperty(page, contributorsKeys);
    }

    @Override
    public String getContributors(final AbstractPage page)
    {
        final List<String> contributorsKeys = getContributorsProperty(page);
        // Requires an authenticated user on the thread, because its key is dereferenced directly.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        final String key = user.getKey().toString();
        // The viewer is excluded, so the result lists only other contributors. For example, keys
        // [k1,k2,k3] read by the user with k2 give the names for k1 and k3 joined as "n1,n3".
        contributorsKeys.remove(key);
        return String.join(",", getUserNamesFromUserKeysAsString(contributorsKeys));
    }

    private List<String> getUserNamesFromUserKeysAsString(final List<String> userKeys)
    {
        // Keys whose users no longer exist resolve to null and are filtered out, so deleted users
        // silently disappear from the result without being removed from storage.
        return userKeys.stream().map(userKey -> userAccessor.getExistingUserByKey(new UserKey(userKey))).filter(Objects::nonNull).map(Principal::getName).collect(Collectors.toList());
    }

    @Override
    public void deleteContributors(final AbstractPage page)
    {
        // Removes the whole property; a later read returns an empty list.
        contentPropertyManager.removeProperty(page, CONTRIBUTORS_CONTENT_PROPERTY_KEY);
    }

    private List<String> getContributorsProperty(final AbstractPage page)
    {

        // Conversion is considered only when the property's stored type is the string type;
        // text-typed or absent properties skip straight to the text read.
        Integer type = contentPropertyManager.getTypeProperty(page, CONTRIBUTORS_CONTENT_PROPERTY_KEY);
        if (type != null && type.equals(DefaultComalaPropertiesSetManager.STRING_VAL_TYPE))
        {
            String buildNumber = applicationProperties.getBuildNumber();
            if (buildNumber != null)
            {
                // Any exception, including NumberFormatException from a non-numeric build number,
                // is only logged. The text read below still runs either way.
                try
                {
                    int marketplaceBuildNumber = Integer.parseInt(buildNumber);
                    // Converts when the build is ≤ 11921 or ≥ 12447, and also < 13337. For
                    // example, 12000 and 13400 are skipped and 12500 is converted. The string
                    // value is read, the property removed, then rewritten as text so the
                    // getTextProperty call below finds it.
                    if ((marketplaceBuildNumber <= CONFLUENCE_7_4_5_MARKETPLACE_BUILD_NUMBER
                            || marketplaceBuildNumber >= CONFLUENCE_7_5_0_MARKETPLACE_BUILD_NUMBER)
                            && marketplaceBuildNumber < CONFLUENCE_7_8_0_MARKETPLACE_BUILD_NUMBER)
                    {
                        String oldContributors = contentPropertyManager.getStringProperty(page, CONTRIBUTORS_CONTENT_PROPERTY_KEY);
                        contentPropertyManager.removeProperty(page, CONTRIBUTORS_CONTENT_PROPERTY_KEY);
                        contentPropertyManager.setTextProperty(page, CONTRIBUTORS_CONTENT_PROPERTY_KEY, oldContributors);
                    }
                }
                catch (Exception ex)
                {
                    log.error("Error converting old type of contributors content property: " + ex.getMessage());
                }
            }
        }
        final String contributorsKeys  = contentPropertyManager.getTextProperty(page, CONTRIBUTORS_CONTENT_PROPERTY_KEY);
        // A null, empty or whitespace-only property yields an empty list rather than a list
        // holding one empty key.
        if (!StringUtils.isNotBlank(contributorsKeys))
        {
            return new ArrayList<>();
        }
        // A new list is built on every call, so callers may edit it; changes reach storage only
        // through setContributorsProperty.
        return Arrays.stream(contributorsKeys.split(",")).collect(Collectors.toList());
    }

    private void setContributorsProperty(final AbstractPage page, final List<String> list)
    {
        // An empty list is stored as an empty string, which getContributorsProperty reads back as
        // an empty list.
        contentPropertyManager.setTextProperty(page, CONTRIBUTORS_CONTENT_PROPERTY_KEY, String.join(",", list));
    }
}

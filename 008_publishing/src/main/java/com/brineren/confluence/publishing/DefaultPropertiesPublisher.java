/*
 * Copies and compares content properties whose keys start with one of the configured prefixes,
 * from a source content object to a destination. Two stores are handled: the property set, where
 * only STRING and TEXT values are copied, and JSON content properties reached through
 * jsonContentPropertyHelper. The JSON work needs a user with the right permission; when no user is
 * bound to the thread, the destination's last modifier is set as the current user and the previous
 * one is restored in a finally block. arePropertiesCopied combines both comparisons, and only when
 * the destination is the current version.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.core.ConfluencePropertySetManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.publishing.utils.JsonContentPropertyHelper;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPropertiesPublisher implements PropertiesPublisher {

    private static final Logger log = LoggerFactory.getLogger(DefaultPropertiesPublisher.class);

    private final JsonContentPropertyHelper jsonContentPropertyHelper;

    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    private final ContentPropertyManager contentPropertyManager;

    private final ConfluencePropertySetManager propertySetManager;

    private final PermissionManager permissionManager;

    public DefaultPropertiesPublisher(
            JsonContentPropertyHelper jsonContentPropertyHelper,
            InternalPublishingConfigurationManager publishingConfigurationManager,
            ContentPropertyManager contentPropertyManager,
            ConfluencePropertySetManager propertySetManager,
            PermissionManager permissionManager) {

        this.jsonContentPropertyHelper = jsonContentPropertyHelper;
        this.publishingConfigurationManager = publishingConfigurationManager;
        this.contentPropertyManager = contentPropertyManager;
        this.propertySetManager = propertySetManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public void copyProperties(ContentEntityObject source, ContentEntityObject destination) {
        // Property-set values are written first, then JSON properties; the JSON step can be
        // skipped with only a warning on deletion or missing permission, while the first step
        // always runs.
        copyContentProperties(source, destination);
        copyJsonContentProperties(source, destination);
    }

    @Override
    public boolean arePropertiesCopied(ContentEntityObject source, ContentEntityObject destination) {
        // A destination that is not the current version is reported as copied without any
        // comparison.
        if (destination.isCurrent()) {
            // Both comparisons run even when the first fails, since both results are computed
            // before the AND.
            boolean contentPropertiesCopied = areContentPropertiesCopied(source, destination);
            boolean jsonContentPropertiesCopied = areJsonContentPropertiesCopied(source, destination);

            return contentPropertiesCopied && jsonContentPropertiesCopied;
        }
        return true;
    }

    /*
     * Json Content Properties
     */
    private void copyJsonContentProperties(ContentEntityObject source, ContentEntityObject target) {
        // The original thread user is kept so the finally block restores it exactly, including
        // putting back null when nobody was logged in.
        ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
        ConfluenceUser user = previousUser;

        if (log.isDebugEnabled())
            log.debug("copyJsonContentProperties replacing json content properties of " + target.getTitle() + "(" + target.getId() + ")" +
                    ", with properties from  " + source.getTitle() + "(" + source.getId() + ")" +
                    ", prefixes: " + Arrays.toString(getPropertiesPrefixes()));

        try {
            // With no thread user, the target's last modifier stands in, both for the permission
            // check through user and for anything the helper reads from the thread-local.
            if (user == null) {
                log.info("Current user Null, Impersonating to last modifier {} of the target {}", target.getLastModifier(), target.getId());
                user = target.getLastModifier();
                AuthenticatedUserThreadLocal.set(target.getLastModifier());
            }
            // Copying needs a target that is not deleted and EDIT permission on it; the source is
            // read here without any permission check.
            if (isPageAccessible(target) && hasUserEditPermissionsOverContent(user, target)) {
                Map<String, JsonContentProperty> sourceProperties = getJsonContentProperties(source);
                // sourceProperties is already filtered to prefixed keys, so only those reach the
                // helper.
                jsonContentPropertyHelper.copyJsonPropertiesToTarget(sourceProperties, target);
            } else {
                log.warn("Not possible to copy JSON properties on {}", target.getId());
            }
        } finally {
            AuthenticatedUserThreadLocal.set(previousUser);
        }
    }

    private boolean areJsonContentPropertiesCopied(ContentEntityObject source, ContentEntityObject target) {
        ConfluenceUser previousUser = AuthenticatedUserThreadLocal.get();
        ConfluenceUser user = previousUser;
        try {
            // Same impersonation as in copyJsonContentProperties; previousUser and user are still
            // equal at this point.
            if (previousUser == null) {
                log.info("Current user Null, Impersonating to last modifier {} of the target {}", target.getLastModifier(), target.getId());
                user = target.getLastModifier();
                AuthenticatedUserThreadLocal.set(target.getLastModifier());
            }
            // Both pages must be not deleted and viewable by the effective user.
            boolean isSourcePageAvailable = isPageAccessible(source) && hasUserViewPermissionsOverContent(user, source);
            boolean isTargetPageAvailable = isPageAccessible(target) && hasUserViewPermissionsOverContent(user, target);
            if (!isTargetPageAvailable || !isSourcePageAvailable) {
                log.error("JSON Properties of source('{}' / deleted:{} / current:{} / available:{}) or destination('{}' / deleted:{} / current:{} / available:{}) pages are not accessible by current user ('{}') for lack of permissions or because they are deleted.",
                        source.getId(), source.isDeleted(), source.isCurrent(), isSourcePageAvailable,
                        target.getId(), target.isDeleted(), target.isCurrent(), isTargetPageAvailable,
                        AuthenticatedUserThreadLocal.getUsername());
                // Inaccessible pages are reported as copied, so the combined result then rests
                // only on the property-set comparison.
                return true;
            }

            Map<String, JsonContentProperty> sourceProperties = getJsonContentProperties(source);
            Map<String, JsonContentProperty> destinationProperties = getJsonContentProperties(target);
            if (log.isDebugEnabled()) {
                log.debug("arePropertiesCopied (source/destination):" + sourceProperties.size() +
                        "/" + destinationProperties.size() + ", prefixes: " + Arrays.toString(getPropertiesPrefixes()));
            }

            // compare the values of properties...
            if (!sourceProperties.keySet().equals(destinationProperties.keySet())) {
                return false;
            } else {
                // Key sets are equal here, so the destination lookup always finds an entry; e.g.
                // keys {p.a, p.b} on both sides reach this loop, while {p.a} against {p.a, p.b}
                // has already returned false.
                for (Map.Entry<String, JsonContentProperty> propertyEntry : sourceProperties.entrySet()) {
                    JsonContentProperty property = propertyEntry.getValue();
                    JsonString destPropValue = destinationProperties.get(property.getKey()).getValue();
                    // Only the JSON values are compared; other fields of the property take no
                    // part.
                    if (!property.getValue().equals(destPropValue)) {
                        return false;
                    }
                }
                return true;
            }
        } finally {
            AuthenticatedUserThreadLocal.set(previousUser);
        }
    }

    /*
     * Content Properties
     */
    private void copyContentProperties(ContentEntityObject source, ContentEntityObject destination) {
        // Only source keys are iterated, so destination keys absent from the source are neither
        // removed nor changed.
        PropertySet propertySet = propertySetManager.getPropertySet(source);

        for (Object o : propertySet.getKeys()) {
            String key = (String) o;
            if (matchesPrefix(key)) {
                int type = propertySet.getType(key);
                // STRING and TEXT values keep their own type on the destination; any other type is
                // skipped with only a debug message.
                if (type == PropertySet.STRING) {
                    if (log.isDebugEnabled()) log.debug("Property Set Manager of type STRING copy");
                    contentPropertyManager.setStringProperty(destination, key, propertySet.getString(key));
                } else if (type == PropertySet.TEXT) {
                    if (log.isDebugEnabled()) log.debug("Property Set Manager of type TEXT copy");
                    contentPropertyManager.setTextProperty(destination, key, propertySet.getText(key));
                } else {
                    if (log.isDebugEnabled()) log.debug("Property Set Manager cannot copy this type: " + type);
                }
            }
        }
    }

    /**
     * Walks prefixed source keys only, so extra destination keys never cause a mismatch; the first
     * missing or differing key returns false.
     */
    private boolean areContentPropertiesCopied(ContentEntityObject source, ContentEntityObject destination) {
        PropertySet sourcePropertySet = propertySetManager.getPropertySet(source);
        PropertySet destPropertySet = propertySetManager.getPropertySet(destination);

        for (Object o : sourcePropertySet.getKeys()) {
            String key = (String) o;
            if (matchesPrefix(key)) {
                // A prefixed source key missing on the destination returns false at once, whatever
                // its type.
                if (destPropertySet.exists(key)) {
                    int sourceType = sourcePropertySet.getType(key);
                    int destinationType = destPropertySet.getType(key);
                    // The three flags together mean the values differ with two nulls counted as
                    // equal: null vs null matches, while "x" vs "y" and null vs "y" both fail.
                    if (sourceType == PropertySet.STRING && destinationType == PropertySet.STRING) {
                        boolean isDifferentValue = Objects.nonNull(sourcePropertySet.getString(key)) && !sourcePropertySet.getString(key).equals(destPropertySet.getString(key));
                        boolean isNullValueSource = Objects.isNull(sourcePropertySet.getString(key)) && Objects.nonNull(destPropertySet.getString(key));
                        boolean isNullValueDestination = Objects.isNull(destPropertySet.getString(key)) && Objects.nonNull(sourcePropertySet.getString(key));

                        if (isDifferentValue || isNullValueSource || isNullValueDestination) {
                            if (log.isDebugEnabled())
                                log.debug("Property Set Manager of type STRING:'" + key + "' don't match in sourceId/destinationId " + source.getContentId() + "/" + destination.getContentId());
                            return false;
                        }
                    } else if (sourceType == PropertySet.TEXT && destinationType == PropertySet.TEXT) {
                        boolean isDifferentValue = Objects.nonNull(sourcePropertySet.getText(key)) && !sourcePropertySet.getText(key).equals(destPropertySet.getText(key));
                        boolean isNullValueSource = Objects.isNull(sourcePropertySet.getText(key)) && Objects.nonNull(destPropertySet.getText(key));
                        boolean isNullValueDestination = Objects.isNull(destPropertySet.getText(key)) && Objects.nonNull(sourcePropertySet.getText(key));

                        if (isDifferentValue || isNullValueSource || isNullValueDestination) {
                            if (log.isDebugEnabled())
                                log.debug("Property Set Manager of type TEXT:'" + key + "' don't match in sourceId/destinationId " + source.getContentId() + "/" + destination.getContentId());
                            return false;
                        }
                    } else if (sourceType != destinationType && (sourceType == PropertySet.STRING || sourceType == PropertySet.TEXT)) {
                        String sourceValue;
                        if (sourceType == PropertySet.TEXT) {
                            sourceValue = sourcePropertySet.getText(key);
                        } else {
                            sourceValue = sourcePropertySet.getString(key);
                        }
                        String destinationValue = null;
                        if (destinationType == PropertySet.TEXT) {
                            destinationValue = destPropertySet.getText(key);
                        } else if (destinationType == PropertySet.STRING) {
                            destinationValue = destPropertySet.getString(key);
                        }
                        if ((sourceValue != null && !sourceValue.equals(destinationValue)) || (sourceValue == null && destinationValue != null)) {
                            if (log.isDebugEnabled())
                                log.debug("Source Property Set Manager of type " + sourceType + ":'" + key +
                                        "' and Destination Property Set Manager of type " + destinationType + " don't match in sourceId/destinationId " + source.getContentId() + "/" + destination.getContentId() +
                                        ", values: " + sourceValue + "/" + destinationValue);
                            return false;
                        }
                    } else {
                        // Source types other than STRING and TEXT are not checked, matching
                        // copyContentProperties, which never copies them.
                        if (log.isDebugEnabled()) log.debug("Property Set Manager cannot check properties of this type: " + sourceType);
                    }
                } else
                    return false;
            }
        }
        return true;
    }

    private Map<String, JsonContentProperty> getJsonContentProperties(ContentEntityObject ceo) {
        if (log.isDebugEnabled())
            log.debug("getJsonContentProperties for " + ceo.getTitle() + "(" + ceo.getId() + ")" + ", prefixes:" +
                    Arrays.toString(getPropertiesPrefixes()));

        // Keyed by property key, so if the helper returns two entries with the same key the later
        // one replaces the earlier.
        List<JsonContentProperty> results = jsonContentPropertyHelper.getListOfJsonContentProperties(ceo);

        Map<String, JsonContentProperty> filteredResults = new HashMap<>();
        for (JsonContentProperty property : results) {
            if (matchesPrefix(property.getKey())) {
                filteredResults.put(property.getKey(), property);
            }
        }
        return filteredResults;
    }

    /**
     * Plain startsWith per prefix: an empty prefix array matches no key, while an empty-string
     * prefix matches every key.
     */
    private boolean matchesPrefix(String key) {
        for (String prefix : getPropertiesPrefixes()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the deleted flag is checked, so a non-current version still counts as accessible.
     */
    private boolean isPageAccessible(ContentEntityObject content) {
        if (content.isDeleted()) {
            log.error("page not available (page is deleted: {})", content.getId());
            return false;
        }
        return true;
    }

    /**
     * A null user is denied without logging; a denied non-null user is logged at error level with
     * the permission and page.
     */
    private boolean userHasPermission(ConfluenceUser user, ContentEntityObject content, Permission permission) {
        if (user == null) {
            return false;
        }
        boolean hasPermission = permissionManager.hasPermission(user, permission, content);
        if (!hasPermission) {
            log.error("No permissions {} in page '{}'({}) for user '{}'",
                    permission, content.getTitle(), content.getId(), user.getName());
            return false;
        }
        return true;
    }

    private boolean hasUserEditPermissionsOverContent(ConfluenceUser user, ContentEntityObject content) {
        return userHasPermission(user, content, Permission.EDIT);
    }

    private boolean hasUserViewPermissionsOverContent(ConfluenceUser user, ContentEntityObject content) {
        return userHasPermission(user, content, Permission.VIEW);
    }

    /**
     * Read from configuration on each call, so matchesPrefix fetches the prefixes again for every
     * key it tests.
     */
    private String[] getPropertiesPrefixes() {
        return publishingConfigurationManager.getPropertiesPrefixes();
    }
}

/*
 * Saves each global setting as its own Bandana value and reads them back into one GlobalConfig,
 * which is then cached. Every Bandana key, and the cache name, is the list manager's Bandana key
 * plus BANDANA_SUFFIX plus a per-setting suffix. storeGlobalConfig empties the cache before
 * writing, inside a transaction. The next loadGlobalConfig therefore misses and rebuilds the
 * object from storage through ConfigBuilder. That builder fills missing show/hide entries, the
 * accessor type and both flags with defaults, and leaves row limits at whatever a new GlobalConfig
 * holds.
 */
package com.brineren.confluence.adhoclists.module;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.brineren.confluence.adhoclists.model.GlobalConfig;
import com.brineren.confluence.adhoclists.storage.AdhocListManager;
import com.google.common.collect.Maps;
import com.opensymphony.util.TextUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

@SuppressWarnings("unused")
public class GlobalConfigManagerImpl implements GlobalConfigManager {

    static final String BANDANA_SUFFIX = ".checklistConfig";
    static final String MAX_BOARD_ROWS = ".maxboardrows";
    static final String MAX_LIST_ROWS = ".maxrows";
    static final String NOTIFY_OWN_ACTIONS = ".notifyownactions";
    static final String NO_STATS = ".nostats";
    static final String SHOW_HIDE = ".showhide";
    static final String METADATA_ACCESSOR = ".metadataaccessor";
    static final String METADATA_ACCESSOR_NAME = ".metadataaccessorname";

    /**
     * Keys inside the stored show/hide map, not Bandana keys; any entry that is missing or empty
     * gets a default on load.
     */
    public static final String SHOW_BOARD_SPACES = ".showBoardSpaces";
    public static final String HIDE_BOARD_SPACES = ".hideBoardSpaces";
    public static final String SHOW_LIST_SPACES = ".showListSpaces";
    public static final String HIDE_LIST_SPACES = ".hideListSpaces";

    /**
     * The cache holds one entry, the fully assembled config, under this key.
     */
    public static final String GLOBAL_CONFIG_CACHE_KEY = "globalConfig";

    private final AdhocListManager adhocListManager;
    private final BandanaManager bandanaManager;
    private final TransactionTemplate transactionTemplate;
    private final Cache cache;

    /**
     * The global Bandana context, not a space context, is used for every read and write here.
     */
    private final ConfluenceBandanaContext confluenceBandanaContext = new ConfluenceBandanaContext();

    public GlobalConfigManagerImpl(AdhocListManager adhocListManager, BandanaManager bandanaManager,
            @Qualifier("cacheFactory") CacheFactory cacheFactory,
            TransactionTemplate transactionTemplate) { // NOSONAR A Constructor should not call overridden methods - false positive
        this.adhocListManager = adhocListManager;
        this.bandanaManager = bandanaManager;
        this.transactionTemplate = transactionTemplate;
        // getBandanaKey reads adhocListManager, so this call must stay after that field is
        // assigned.
        this.cache = cacheFactory.getCache(getBandanaKey(".cache"));
    }

    @Override
    public void storeGlobalConfig(final GlobalConfig config) {
        transactionTemplate.execute(() -> {
            // The cache is cleared before the writes, so the next load cannot return the object
            // built from the old values.
            cache.removeAll();

            bandanaManager.setValue(confluenceBandanaContext, getBandanaKey(MAX_BOARD_ROWS), config.getMaxBoardRows());
            bandanaManager.setValue(confluenceBandanaContext, getBandanaKey(MAX_LIST_ROWS), config.getMaxListRows());
            bandanaManager.setValue(confluenceBandanaContext, getBandanaKey(NOTIFY_OWN_ACTIONS), config.isNotifyOwnChanges());
            bandanaManager.setValue(confluenceBandanaContext, getBandanaKey(NO_STATS), config.isNoStats());
            // The whole map is stored as one Bandana value under a single key.
            bandanaManager.setValue(confluenceBandanaContext, getBandanaKey(SHOW_HIDE), config.getShowHideMap());
            // The enum is stored by name and read back with valueOf, so renaming a constant makes
            // old stored values throw IllegalArgumentException on load; the accessor type must not
            // be null here.
            bandanaManager.setValue(confluenceBandanaContext, getBandanaKey(METADATA_ACCESSOR_NAME), config.getMetadataAccessorType().name());
            return null;
        });
    }

    @Override
    public GlobalConfig loadGlobalConfig() {
        // A miss returns null, which fails the instanceof test just like an entry of a foreign
        // type would.
        Object cached = cache.get(GLOBAL_CONFIG_CACHE_KEY);
        if (cached instanceof GlobalConfig) {
            return (GlobalConfig) cached;
        }

        // The cast fixes the callback's generic type so execute returns a GlobalConfig; the
        // freshly read config is cached before it is returned.
        return transactionTemplate.execute((TransactionCallback<GlobalConfig>) () -> {
            GlobalConfig config = buildNewConfiguration();
            cache.put(GLOBAL_CONFIG_CACHE_KEY, config);
            return config;
        });
    }

    /**
     * With K as the list manager's key, MAX_LIST_ROWS maps to K + ".checklistConfig" + ".maxrows".
     */
    private String getBandanaKey(String element) {
        return adhocListManager.getBandanaKey() + BANDANA_SUFFIX + element;
    }

    /**
     * Each setter touches only its own field, so the order of the chain does not change the
     * result.
     */
    private GlobalConfig buildNewConfiguration() {
        ConfigBuilder builder = new ConfigBuilder();
        builder
                .setMaxBoardRows()
                .setMaxListRows()
                .setShowHideMap()
                .setMetadataAccessor()
                .setNotifyOwnActions()
                .setNoStats();
        return builder.build();
    }

    /**
     * This inner class is non-static so it can use the outer bandanaManager, context and
     * getBandanaKey; each instance fills one new GlobalConfig.
     */
    private class ConfigBuilder {
        private final GlobalConfig config;

        public ConfigBuilder() {
            this.config = new GlobalConfig();
        }

        public ConfigBuilder setMaxBoardRows() {
            // A null value means the setting was never stored, so the GlobalConfig's initial value
            // is kept.
            Integer maxBoardRows = (Integer) bandanaManager.getValue(confluenceBandanaContext, getBandanaKey(MAX_BOARD_ROWS));
            if (maxBoardRows != null) {
                config.setMaxBoardRows(maxBoardRows);
            }

            return this;
        }

        public ConfigBuilder setMaxListRows() {
            Integer maxListRows = (Integer) bandanaManager.getValue(confluenceBandanaContext, getBandanaKey(MAX_LIST_ROWS));
            if (maxListRows != null) {
                config.setMaxListRows(maxListRows);
            }

            return this;
        }

        public ConfigBuilder setShowHideMap() {
            @SuppressWarnings("unchecked") Map<String, String> showHideMap = (Map) bandanaManager
                    .getValue(confluenceBandanaContext, getBandanaKey(SHOW_HIDE));
            // When no map was ever stored, an empty one is created, and all four defaults below
            // are then added to it.
            if (showHideMap == null) {
                showHideMap = Maps.newHashMap();
            }

            // stringSet is false for null or an empty string; for example, a stored map holding
            // only an empty show-board entry ends up with "ANY", "NONE", "ANY", "NONE".
            if (!TextUtils.stringSet(showHideMap.get(SHOW_BOARD_SPACES))) {
                showHideMap.put(SHOW_BOARD_SPACES, "ANY");
            }

            if (!TextUtils.stringSet(showHideMap.get(HIDE_BOARD_SPACES))) {
                showHideMap.put(HIDE_BOARD_SPACES, "NONE");
            }

            if (!TextUtils.stringSet(showHideMap.get(SHOW_LIST_SPACES))) {
                showHideMap.put(SHOW_LIST_SPACES, "ANY");
            }

            if (!TextUtils.stringSet(showHideMap.get(HIDE_LIST_SPACES))) {
                showHideMap.put(HIDE_LIST_SPACES, "NONE");
            }
            config.setShowHideMap(showHideMap);

            return this;
        }

        public ConfigBuilder setMetadataAccessor() {
            String metadataAccessorType = (String) bandanaManager
                    .getValue(confluenceBandanaContext, getBandanaKey(METADATA_ACCESSOR_NAME));
            if (metadataAccessorType != null) {
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                config.setMetadataAccessorType(GlobalConfig.MetadataAccessorType.valueOf(metadataAccessorType));
            } else {
                config.setMetadataAccessorType(GlobalConfig.MetadataAccessorType.Default);
            }

            return this;
        }

        /**
         * Returns the same instance the setters filled, not a copy.
         */
        public GlobalConfig build() {
            return this.config;
        }

        public ConfigBuilder setNotifyOwnActions() {
            Boolean notify = (Boolean) bandanaManager.getValue(confluenceBandanaContext, getBandanaKey(NOTIFY_OWN_ACTIONS));
            // A missing value counts as false.
            config.setNotifyOwnChanges(notify != null && notify.booleanValue());

            return this;
        }

        public ConfigBuilder setNoStats() {
            Boolean noStats = (Boolean) bandanaManager.getValue(confluenceBandanaContext, getBandanaKey(NO_STATS));
            config.setNoStats(noStats != null && noStats.booleanValue());

            return this;
        }
    }

}

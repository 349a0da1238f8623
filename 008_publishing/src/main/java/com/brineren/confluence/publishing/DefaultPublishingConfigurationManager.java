/*
 * Reads and writes the publishing configuration of a Confluence plugin in Bandana key-value
 * storage. Instance-wide settings (allowed groups, allowed spaces, property prefixes, label) live
 * in one global context. Per-space settings (linked destination and source, option flags, batch
 * size, single-page, watermark, lozenge) live in a context built for each space. Linking a source
 * to a destination writes the link both ways, then walks the chain of destinations to break loops.
 * Option flags are stored as "true"/"false" strings, single-page, draft watermark and lozenge as
 * Boolean objects, and comma lists without whitespace and sorted; property prefixes are cached
 * from construction and refreshed on set.
 */
package com.brineren.confluence.publishing;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.user.EntityException;
import com.atlassian.user.GroupManager;
import com.brineren.confluence.publishing.api.PublishingConfigurationManager;
import com.brineren.confluence.publishing.api.model.PublishingSpaceConfiguration;
import com.brineren.confluence.publishing.model.PublishingOption;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of our publishing configuration manager
 */
public class DefaultPublishingConfigurationManager implements InternalPublishingConfigurationManager, PublishingConfigurationManager {
    /** The constant log. */
    private static final Logger log = LoggerFactory.getLogger(DefaultPublishingConfigurationManager.class);

    /** The constant DEFAULT_MAX_BATCH_SIZE. */
    private static final int DEFAULT_MAX_BATCH_SIZE = 300;
    
    /** The constant DEFAULT_MAX_COPY_BATCH_SIZE. */
    private static final int DEFAULT_MAX_COPY_BATCH_SIZE = 300;

    /**
     * Inclusive threshold for isLargeAmountOfPageUpdates: 1000 changes counts as large, 999 does
     * not.
     */
    private static final int MAX_PAGE_CHANGES_WARNING = 1000;
    /**
     * The constant PREFIXES_KEY.
     */
    public static final String PREFIXES_KEY = "com.brineren.config.content.prefixes";

    /**
     * The constant PUBLISHERS_GROUP.
     */
    public static final String PUBLISHERS_GROUP = "com.brineren.config.publishing.usergroup";

    /**
     * The constant COPIERS_GROUP.
     */
    public static final String COPIERS_GROUP = "com.brineren.config.copiers.usergroup";


    /**
     * The constant PUBLISHING_SPACES.
     */
    public static final String PUBLISHING_SPACES = "com.brineren.config.publishing.spaces";

    /**
     * Global key for the publishing label; getPublishingLabel turns an unset value into an empty
     * string.
     */
    public static final String PUBLISHING_LABEL = "com.brineren.config.publishing.label";

    /**
     * Per-space key on a source space holding its destination's key; it pairs with the source key
     * below, and setPublicSpace writes both sides together.
     */
    public static final String PUBLISHING_PUBLIC_SPACE = "com.brineren.space-config.publishing.destination";

    /**
     * Per-space key on a destination space holding the key of the space that publishes into it, so
     * a destination can have at most one source.
     */
    public static final String PUBLISHING_SOURCE_SPACE = "com.brineren.space-config.publishing.source";

    /**
     * Stored as a decimal string and parsed back by getMaxBatchSize.
     */
    public static final String PUBLISHING_MAX_BATCH_SIZE = "com.brineren.space-config.publishing.batch-size";

    /**
     * Stored as a Boolean object rather than a "true"/"false" string, so it is read straight from
     * the Bandana manager instead of through getFlag.
     */
    public static final String PUBLISHING_SINGLE_PAGE = "com.brineren.space-config.publishing.single-page";

    public static final String PUBLISHING_DRAFT_WATERMARK = "com.brineren.space-config.publishing.draftwatermark";

    public static final String PUBLISHING_LOZENGE_DISPLAY = "com.brineren.space-config.publishing.lozengedisplay";

    /**
     * Fallback used by getGroup for both the publishers and the copiers key when nothing non-blank
     * is stored.
     */
    private static final String DEFAULT_PUBLISHERS_GROUP = "confluence-administrators";

    /** the default prefixes. */
	protected static final String[] DEFAULT_PREFIXES = new String[] { "metadata", "com.communardo" };

    /**
     * Backing store for every setting this class reads or writes.
     */
    private final BandanaManager bandanaManager;

    /**
     * Created once and shared by all instance-wide keys, unlike per-space contexts, which are
     * built on each call.
     */
    private final ConfluenceBandanaContext globalBandanaContext;

    private final GroupManager groupManager;

    private final SpaceManager spaceManager;

    private final PluginAccessor pluginAccessor;

    /**
     * Null or empty means getPropertiesPrefixes reads storage on every call instead of using the
     * cache.
     */
    private String[] cachedPrefixes;

    /**
     * Constructor
     * @param bandanaManager the bandana manager to use
     * @param groupManager the group manager to use
     * @param spaceManager the space manager to use
     * @param pluginAccessor the plugin accessor to use
     */
    public DefaultPublishingConfigurationManager(BandanaManager bandanaManager, GroupManager groupManager, SpaceManager spaceManager, PluginAccessor pluginAccessor) {
        this.bandanaManager = bandanaManager;
        this.globalBandanaContext = new ConfluenceBandanaContext();
        this.groupManager = groupManager;
        this.spaceManager = spaceManager;
        this.pluginAccessor = pluginAccessor;
        // Runs while the cache is still null, so storage is read; if nothing is stored, the
        // defaults are cached and, being non-empty, count as a valid cache from then on.
        cachedPrefixes = getPropertiesPrefixes();
    }


    /**
     * Validates the pair, links the spaces, then copies every choice from the configuration object
     * onto the source space, so the source holds the full option set afterwards.
     */
    @Override
    public void linkSpacesToPublish(String sourceSpaceKey, String destinationSpaceKey, PublishingSpaceConfiguration psc) throws Exception {
        if (sourceSpaceKey.equals(destinationSpaceKey))
            throw new PublishingUserException("publishing.space.same");
        Space publicSpace = spaceManager.getSpace(destinationSpaceKey);
        String publicSpaceSourceKey = getSourceSpaceKey(publicSpace);
        // Accepts a destination that exists and either has no source yet or already has this one,
        // so relinking the same pair is allowed.
        if (publicSpace == null || publicSpaceSourceKey != null && !publicSpaceSourceKey.equals(sourceSpaceKey))
            throw new PublishingUserException("publishing.space.invalid", destinationSpaceKey); // missing, or already linked to another source
        

        Space sourceSpace = spaceManager.getSpace(sourceSpaceKey);
       	setPublicSpace(sourceSpace, publicSpace);
        
       	// Each of the following calls stores one configuration field as a "true"/"false" string in
       	// the source space's context under the option's key.
       	PublishingOption po = PublishingOption.COPYPROPERTIES;;
        setOption(sourceSpace, po, psc.copyPropertiesOpt);
        
        po = PublishingOption.COPYLABELS;
        setOption(sourceSpace, po,  psc.copyLabelsOpt);
        
        po = PublishingOption.PUBLISHPAGES;
        setOption(sourceSpace, po,  psc.copyPagesOpt);
        
        po = PublishingOption.PUBLISHBLOGPOSTS;
        setOption(sourceSpace, po, psc.copyBlogPostsOpt);
        
        po = PublishingOption.COPYSCAFFOLDDATA;
        setOption(sourceSpace, po, psc.copyScaffoldDataOpt);
        
        po = PublishingOption.COPYVERSIONCOMMENTS;
        setOption(sourceSpace, po, psc.copyVersionUpdateCommentsOpt);
        
        po = PublishingOption.DELETEINDESTINATION;
        setOption(sourceSpace, po, psc.deleteTargetPagesOpt );
        
        po = PublishingOption.IGNORE_MANIFEST;
        setOption(sourceSpace, po, psc.ignoreManifestOpt );
        
        po = PublishingOption.IGNORE_TOPLEVELPAGES;
        setOption(sourceSpace, po, psc.ignoreTopLevelOpt );
        
        po = PublishingOption.OVERRIDE_CONTENT;
        setOption(sourceSpace, po, psc.overrideContentOpt );
        
        po = PublishingOption.SYNC_LABEL_IGNORE;
        setOption(sourceSpace, po, psc.ignoreSyncLabelOpt );
        
        po = PublishingOption.SYNC_LABEL_CASCADE_MODE_ENABLED;
        setOption(sourceSpace, po, psc.includeChildPagesOpt );
        
        po = PublishingOption.SYNC_LABEL_IGNORE_ON_BLOGPOSTS;
        setOption(sourceSpace, po, psc.copyBlogIgnoreSyncLabelOpt );
        
        po = PublishingOption.DELETE_SYNC_LABL_ON_SOURCE;
        setOption(sourceSpace, po, psc.removeSourceSyncLabelOpt );
        
        po = PublishingOption.EXCLUSIVE_SYNC_LABEL;
        setOption(sourceSpace, po, psc.onlySyncPagesWithNoSyncLabelOpt);
        
        po = PublishingOption.EXACT_LABEL_SYNC;
        setOption(sourceSpace, po, psc.replaceLabelsExactlyOpt);
                
        // Single-page, watermark and lozenge use their own setters because they are stored as
        // Boolean objects, not strings.
        setSinglePagePublishing(sourceSpace, psc.singlePagePublishingOpt );
        
        po = PublishingOption.PUBLISH_AWP_FINAL_STATE;
        setOption(sourceSpace, po, psc.copyWorkflowsFinalStateVersionOpt );
        
        setDraftWatermark(sourceSpace, psc.draftWatermarkOpt );
        setDisplayPublishingLozenge(sourceSpace, psc.displayStatusLozengeOpt );

        po = PublishingOption.USE_PUBLISHING_DATE;
        setOption(sourceSpace, po, psc.replaceModDateWithPubDateOption);  
        
        po = PublishingOption.COPY_RESTRICTIONS;
        setOption(sourceSpace, po, psc.copyPageRestrictionsOpt);
        
        // Writes back the current or default size, so after linking the source always has an
        // explicit stored value; with nothing stored, "300" is written.
        setMaxBatchSize(sourceSpace, getMaxBatchSize(sourceSpace));
    }

    @Override
    public void setPublicSpace(Space source, Space publicSpace) throws PublishingException {
        // The old destination's back-reference is cleared first so it no longer claims this space
        // as its source.
        String oldPublicSpaceKey = this.getPublicSpaceKey(source);
        if (oldPublicSpaceKey != null) {
            final Space oldPublicSpace = spaceManager.getSpace(oldPublicSpaceKey);
            if (oldPublicSpace != null)
                setSourceSpaceKey(oldPublicSpace, null);
        }

        if (publicSpace != null) {
            this.setPublicSpaceKey(source, publicSpace.getKey());
            this.setSourceSpaceKey(publicSpace, source.getKey());
            // Called only after both keys are written, because the loop check follows the stored
            // destination keys starting from the source.
            removePublishingLoop(source, publicSpace);
        } else {
            // A null destination only clears the forward key; the old destination was already
            // released above.
            this.setPublicSpaceKey(source, null);
        }
    }


    /**
     * Follows stored destination keys from the source until a space has none, clearing a key that
     * names a missing space, one that leads back to the source, or one pointing to itself. Trace
     * for A→B with B→A already stored: B is fine, then B's key leads to A, so B's destination and
     * A's source are cleared; the walk continues A→B, and B now has no destination, so it stops.
     */
    private void removePublishingLoop(Space source, Space publicSpace) throws PublishingUserException {
        String publicSpaceKey = publicSpace.getKey();
        Space currentSource = source;
        while (publicSpaceKey != null) {
            final Space pubSpace = spaceManager.getSpace(publicSpaceKey);
            if (pubSpace == null) {
                log.warn("invalid space key {} will be removed as public space of {}", publicSpaceKey, currentSource.getKey());
                this.setPublicSpaceKey(currentSource, null);
            } else if (pubSpace.getKey().equals(source.getKey())) {
                log.warn("removing circular publishing loop back to source space");
                this.setPublicSpaceKey(currentSource, null);
                this.setSourceSpaceKey(pubSpace, null);
            } else if (currentSource.getKey().equals(publicSpaceKey)) {
                log.warn("space cannot publish to itself");
                this.setPublicSpaceKey(currentSource, null);
            }
            currentSource = pubSpace;
            publicSpaceKey = this.getPublicSpaceKey(currentSource);
        }
    }

    @Override
    public String getPublishersGroup() {
        return getGroup(PUBLISHERS_GROUP);
    }

	/**
	 * A blank or unset value falls back to the administrators group, so copiers and publishers
	 * share that default.
	 */
	private String getGroup(String key) {
		String group = this.getValue(globalBandanaContext, key);

        if (!StringUtils.isNotBlank(group))
            group = DEFAULT_PUBLISHERS_GROUP;

        return group;
	}

    
    @Override
    public String getCopiersGroup() {
        return getGroup(COPIERS_GROUP);
    }
    
    
    /**
     * Gets relevant confluence group name based on the flag
     * @param copy  flag for which group name is needed. True -> copiers, False -> publishers
     * @return group name
     */
	@Override
	public String getAllowedGroupName(boolean copy) {
		return copy ? getCopiersGroup() : getPublishersGroup();
	}
    

    @Override
    public void setPublishersGroup(String group) throws PublishingException {
        setGroup(group, PUBLISHERS_GROUP);
    }

	/**
	 * Checks that the group exists before storing it; a lookup failure is logged and reported as
	 * the same user error, and nothing is stored in either case.
	 */
	private void setGroup(String group, String key) throws PublishingUserException {
		try {
            if (groupManager.getGroup(group) == null)
                throw new PublishingUserException("publishing.config.invalid-group", group);
        } catch (EntityException e) {
            log.error("error", e);
            throw new PublishingUserException("publishing.config.invalid-group", group);
        }

        this.setValue(globalBandanaContext, key, group);
	}

    
    @Override
    public void setCopiersGroup(String group) throws PublishingException {
        setGroup(group, COPIERS_GROUP);
        
    }
    
    @Override
    public String[] getPublishingSpaces() {    	
        // "ANY" applies only when the key was never stored; a stored empty string yields an empty
        // array, so the joined string is "" and isPublishAnySpace is false.
        return getCommaSeparatedValues(PUBLISHING_SPACES, "ANY");
    }
    
    @Override
    public String getPublishingSpacesAsString() {
    	String[] spaces = getPublishingSpaces();
    	return String.join(",", spaces);
    }
    
    @Override
    public boolean isPublishAnySpace() {
    	// True only when the whole joined list equals "any" ignoring case; a list that holds other
    	// keys besides it gives false.
    	return getPublishingSpacesAsString().equalsIgnoreCase("any");
    }

    @Override
    public void setPublishingSpaces(String commaSeparatedSpaces) throws PublishingUserException {
    	// Blank input stores an empty string rather than removing the key, which means no spaces,
    	// not any space.
    	if (!StringUtils.isNotBlank(commaSeparatedSpaces)) {
    		setValue(globalBandanaContext, PUBLISHING_SPACES, "");
            return;
    	}	
    	
        final String[] spaces = toStringArray(commaSeparatedSpaces);
        List<String> matchingSpaceKeys = Lists.newArrayList();
        for (String space : spaces) {
        	// "any" ends the scan, so later entries are neither validated nor kept: "DOC, any,
        	// XYZ" checks DOC, adds "any" and ignores XYZ.
        	if (space.equalsIgnoreCase("any")) {
        		matchingSpaceKeys.add(space);
        		break;
        	}
        	if (spaceManager.getSpace(space) == null)
                throw new PublishingUserException("publishing.config.invalid-space", space);
        	// Stores the key as returned by the space itself rather than as typed.
        	matchingSpaceKeys.add(spaceManager.getSpace(space).getKey());
        }
        // The joined list is split, sorted and rejoined again before it is stored.
        setCommaSeparatedValues(PUBLISHING_SPACES, Joiner.on(",").join(matchingSpaceKeys));
    }

    @Override
    public String[] getPropertiesPrefixes() {
    	// A non-empty cache wins; otherwise storage is read and the defaults are returned when it
    	// holds nothing, but neither result is written into the cache here.
    	if (cachedPrefixes == null || cachedPrefixes.length == 0) {
    		final String[] prefixes = getCommaSeparatedValues(PREFIXES_KEY, null);
            if (prefixes.length == 0)
                return DEFAULT_PREFIXES;
            return prefixes;    		
    	}
        return cachedPrefixes;
    }
    
	@Override
	public String getPropertiesPrefixesAsString() {
		String[] prefixes = getPropertiesPrefixes();
		return String.join(",", prefixes);
	}
    
    @Override
    public void setPropertiesPrefixes(String commaSeparatedPrefixes) {
        setCommaSeparatedValues(PREFIXES_KEY, commaSeparatedPrefixes);
        // Re-reads storage so the cache matches what was saved; blank input stores "", which
        // leaves an empty cache, so later reads fall back to the defaults.
        cachedPrefixes = getCommaSeparatedValues(PREFIXES_KEY, null);
    }

    @Override
    public String getPublicSpaceKey(Space space) {
        return getValue(space, PUBLISHING_PUBLIC_SPACE);
    }

    @Override
    public void setPublicSpaceKey(Space space, String spaceKey) throws PublishingUserException {
        setSpaceKey(space, PUBLISHING_PUBLIC_SPACE, spaceKey);
    }

    @Override
    public String getSourceSpaceKey(Space space) {
        return getValue(space, PUBLISHING_SOURCE_SPACE);
    }

    @Override
    public void setSourceSpaceKey(Space space, String spaceKey) throws PublishingUserException {
        setSpaceKey(space, PUBLISHING_SOURCE_SPACE, spaceKey);
    }

    /**
     * Null clears the key; a non-null key must name an existing space, otherwise an exception is
     * thrown and nothing is written.
     */
    private void setSpaceKey(Space space, String key, String spaceKey) throws PublishingUserException {
        if (spaceKey == null) {
            setValue(space, key, null);
            return;
        }
        if (spaceManager.getSpace(spaceKey) == null) throw new PublishingUserException("publishing.config.invalid-space", spaceKey);
        setValue(space, key, spaceKey);
    }

    @Override
    public boolean isOption(Space space, PublishingOption option) {
        // An unset or blank value falls back to the option's own isChecked default.
        return getFlag(space, option.getKeyName(), option.isChecked());
    }

    @Override
    public void setOption(Space space, PublishingOption option, boolean value) {
        setFlag(space, option.getKeyName(), value);
    }
    
    @Override
    public boolean isSinglePagePublishing(Space space) {
    	final Object rawObject = bandanaManager.getValue(new ConfluenceBandanaContext(space), PUBLISHING_SINGLE_PAGE);
        if (rawObject == null)
            return getPublicSpaceKey(space) == null; // Defaults to true only when no public space is linked
        return (Boolean) rawObject;
    }

    @Override
    public void setSinglePagePublishing(Space space, boolean enabled) {
        bandanaManager.setValue(new ConfluenceBandanaContext(space), PUBLISHING_SINGLE_PAGE, enabled);
    }

    @Override
    public boolean isDraftWatermark(Space space) {
    	final Object rawObject = bandanaManager.getValue(new ConfluenceBandanaContext(space), PUBLISHING_DRAFT_WATERMARK);
        if (rawObject == null)
            return true; // Defaults to true
        return (Boolean) rawObject;
    }

    @Override
    public void setDraftWatermark(Space space, boolean enabled) {
        bandanaManager.setValue(new ConfluenceBandanaContext(space), PUBLISHING_DRAFT_WATERMARK, enabled);
    }
    
    @Override
    public Map<PublishingOption, Boolean> getSpacePublishingOptions(Space space){
    	final Map<PublishingOption, Boolean> spacePublishingOptions = new EnumMap<>(PublishingOption.class);
    	for(PublishingOption option: PublishingOption.values()) {
    		// One entry per enum constant, each resolved through isOption, so unset options appear
    		// with their defaults.
    		spacePublishingOptions.put(option, isOption(space, option));
    	}
    	return spacePublishingOptions;
    }

    @Override
    public boolean isDisplayPublishingLozenge(Space space) {
    	final Object rawObject = bandanaManager.getValue(new ConfluenceBandanaContext(space), PUBLISHING_LOZENGE_DISPLAY);
        if (rawObject == null)
            return true; // Defaults to true
        return (Boolean) rawObject;
    }

    @Override
    public void setDisplayPublishingLozenge(Space space, boolean enabled) {
        bandanaManager.setValue(new ConfluenceBandanaContext(space), PUBLISHING_LOZENGE_DISPLAY, enabled);
    }
    
    @Override
    public int getMaxCopyBatchSize(Space space) {
		// Fixed for every space; the space argument is not read.
		return DEFAULT_MAX_COPY_BATCH_SIZE;
	}
    
    @Override
    public int getMaxBatchSize(Space space) {
        // NumberUtils.toInt gives 0 for null or non-numeric text, so an unset key, "abc" and "0"
        // all produce 300.
        int max = NumberUtils.toInt(getValue(space, PUBLISHING_MAX_BATCH_SIZE));
        if (max == 0)
            max = DEFAULT_MAX_BATCH_SIZE;
        return max;
    }
    
    @Override
	public boolean isLargeAmountOfPageUpdates(int number) {
		return number >= MAX_PAGE_CHANGES_WARNING;
	}

    @Override
    public void setMaxBatchSize(Space space, int size) {
        // A size of zero or less is ignored and the previously stored value is kept, so this
        // setter never stores a non-positive number.
        if (size > 0)
            setValue(space, PUBLISHING_MAX_BATCH_SIZE, Integer.toString(size));
    }
    
    @Override
    public Space getPublicSpace(Space space) {
        final String spaceKey = getPublicSpaceKey(space);
        // A blank or unset key gives null without a lookup; a key naming a deleted space gives
        // whatever the space manager returns for an unknown key.
        if (!StringUtils.isNotBlank(spaceKey))
            return null;
        return spaceManager.getSpace(spaceKey);
    }


    @Override
    public Space getSourceSpace(Space space) {
        final String spaceKey = getSourceSpaceKey(space);
        if (!StringUtils.isNotBlank(spaceKey))
            return null;
        return spaceManager.getSpace(spaceKey);
    }

    private boolean getFlag(Space space, String key, boolean defaultValue) {
        return getFlag(new ConfluenceBandanaContext(space), key, defaultValue);
    }

    private void setFlag(Space space, String key, boolean value) {
        setFlag(new ConfluenceBandanaContext(space), key, value);
    }

    /**
     * Only the exact string "true" reads as true; any other non-blank text, such as "TRUE" or
     * "yes", reads as false.
     */
    private boolean getFlag(BandanaContext context, String key, boolean defaultValue) {
        final String value = getValue(context, key);
        if (!StringUtils.isNotBlank(value))
            return defaultValue;
        return Boolean.TRUE.toString().equals(value);
    }

    private void setFlag(BandanaContext context, String key, boolean value) {
        final String strvalue = value ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
        setValue(context, key, strvalue);
    }

    private String[] getCommaSeparatedValues(String key, String defaultValue) {
        // The default applies only when the key was never stored, not when an empty string was
        // saved.
        final String rawValues = getValue(globalBandanaContext, key, defaultValue);
        if (StringUtils.isNotBlank(rawValues)) {
        	return toStringArray(rawValues);
        }
        return new String[0];
    }

	private String[] toStringArray(final String rawValues) {
		if (Objects.isNull(rawValues)) return new String[0];
		// Removes every whitespace character, including inside entries: "a b, c" becomes ["ab",
		// "c"], and "" becomes a single empty entry.
		return rawValues.replaceAll("\\p{Space}", "").trim().split(",");
	}

    private void setCommaSeparatedValues(String key, String strValues) {
    	String[] values = toStringArray(strValues);
    	// Natural string order is case-sensitive, so uppercase sorts first: "b,A,a" is stored as
    	// "A,a,b".
    	Arrays.sort(values);
        strValues =  String.join(",", values);
        this.setValue(globalBandanaContext, key, strValues);
    }

    private String getValue(Space space, String key) {
        return getValue(new ConfluenceBandanaContext(space), key);
    }

    private void setValue(Space space, String key, String value) {
        setValue(new ConfluenceBandanaContext(space), key, value);
    }

    private String getValue(BandanaContext context, String key) {
        return getValue(context, key, null);
    }

    private String getValue(BandanaContext context, String key, String defaultValue) {
        final Object object = bandanaManager.getValue(context, key);
        // The default is returned only when the stored object is null and the default is
        // non-blank; a stored empty string is returned as is.
        if (object == null)
            if (StringUtils.isNotBlank(defaultValue))
                return defaultValue;
        // Assumes the value was stored as a String, which is why the Boolean-valued keys are read
        // directly instead.
        return (String) object;
    }

    private void setValue(BandanaContext context, String key, String strValues) {
        bandanaManager.setValue(context, key, strValues);
    }

	
	@Override
	public void setPublishingLabel(String label) {
        this.setValue(globalBandanaContext, PUBLISHING_LABEL, label);
    }

    @Override
    public String getPublishingLabel() {
		String value = this.getValue(globalBandanaContext, PUBLISHING_LABEL);
		// Callers always get a non-null label; an unset label reads as an empty string.
		if (value == null)
			value = "";
		return value;
	}


	@Override
	public boolean isScaffoldingAppAvailable() {
		return isAppDetected("net.customware.confluence.plugin.scaffolding");
	}

	@Override
	public boolean isComalaDocumentManagementAppAvailable() {
		return isAppDetected("com.brineren.workflow");	}
	
	private boolean isAppDetected (String pluginKey) {
		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		// An app counts as available only when it is installed and its state is exactly ENABLED.
		return plugin != null && plugin.getPluginState().equals(PluginState.ENABLED);
	}
}

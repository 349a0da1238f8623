package com.brineren.confluence.adhoclists.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.util.PairType;
import com.atlassian.plugin.PluginController;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;
import com.brineren.confluence.adhoclists.analytics.BoardsAnalyticsManager;
import com.brineren.confluence.adhoclists.metadata.DefaultMetadataAccessor;
import com.brineren.confluence.adhoclists.model.GlobalConfig;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Global settings screen for lists and boards. isPermitted limits it to Confluence administrators.
 */
public class GlobalConfigAction extends ConfluenceActionSupport {

    /**  Restricted Keywords */
    public static final List<String> RESERVED_KEYS = ImmutableList.of("ANY", "NONE");
	
	/**
	 * The defaults of 20 apply only when the form sends no value. The getters read the stored
	 * configuration, not these fields.
	 */
	private int maxBoardRows = GlobalConfig.MAX_ROWS;
	private int maxListRows = GlobalConfig.MAX_ROWS;
	private boolean editMode;
	private GlobalConfigManager globalConfigManager;
	private SpaceManager spaceManager;
	private PluginController pluginController;
	private DefaultMetadataAccessor metadataAccessor;
	private BoardsAnalyticsManager boardsAnalyticsManager;
	private Map<String,String> showHideMap;
	private GlobalConfig.MetadataAccessorType metadataAccessorType;
	
	private boolean showMacroBody;
	
	private boolean notifyOwnChanges = false;
	
	// if set to true, the user allows some basic anonymous analytics to be collected
	private boolean collectStats = false;
	
	
	public static final String EDITOR_CONTENT_RESOURCES = "com.brineren.adhoccanvas:editor-contentresources";

	public String doEdit() {
		editMode=true;
		return "success";
	}

	@RequireSecurityToken(true)
	public String doSave() {
		// validate runs first. Any error sends the form back without storing anything.
		if (hasActionErrors()) return "input";

        GlobalConfig config = globalConfigManager.loadGlobalConfig();
        // showHideMap becomes non-null once any of the four space setters has run, because they
        // write through loadMap.
        if (showHideMap != null){
			config.setShowHideMap(this.showHideMap);
			addActionMessage("Configuration updated");
        }
        config.setMaxBoardRows(maxBoardRows);
        config.setMaxListRows(maxListRows);
        config.setNotifyOwnChanges(notifyOwnChanges);
        // Stored inverted: the configuration keeps a "no stats" flag.
        config.setNoStats(!collectStats);
        config.setMetadataAccessorType(metadataAccessorType);
        globalConfigManager.storeGlobalConfig(config);
        boardsAnalyticsManager.setEnabled(collectStats);
        // Runs after the new accessor type is stored, so any delegate chosen afterwards sees that
        // type.
        metadataAccessor.setMetadataAccessorDelegate(null);
        setMacroBodyVisibility();
		editMode = false;
		return "success";
	}
	
	/** {@inheritDoc} */
    @Override
    public void validate()
	{
		// Without a show/hide map, all validation is skipped, including the row limits.
		if (showHideMap == null) return;
		
		// Row limits must be between 1 and 100. For example, both 0 and 101 are rejected.
		if (maxBoardRows > AdhocListsUtils.MAXIMUM_ROWS_LIMIT) {
			addActionError("Maximum Board Macro Rows setting value ('"+maxBoardRows+"') is higher than the allowed maximum limit ("+AdhocListsUtils.MAXIMUM_ROWS_LIMIT+")");
		}
		else if (maxBoardRows <= 0)
		{
			addActionError("Maximum Board Macro Rows setting value ('"+maxBoardRows+"') is '0' or lower");
		}
		if (maxListRows > AdhocListsUtils.MAXIMUM_ROWS_LIMIT) {
			addActionError("Maximum List Macro Rows setting value ('"+maxListRows+"') is higher than the allowed maximum limit ("+AdhocListsUtils.MAXIMUM_ROWS_LIMIT+")");
		}
		else if (maxListRows <= 0)
		{
			addActionError("Maximum List Macro Rows setting value ('"+maxListRows+"') is '0' or lower");
		}
		
		// Each distinct key is looked up at most once. Keys already found or already reported are
		// skipped when they appear again.
		Set<String> verifiedSpacekeys = Sets.newHashSet();
		Set<String> bogusSpacekeys = Sets.newHashSet();
		String spaceKey;
		StringBuilder sB = new StringBuilder();
		for (String k : showHideMap.keySet()){
			// Each value is a comma list. For example, "dev, ops,QA" yields DEV, OPS and QA. Empty
			// entries are skipped.
			String[] spaces = showHideMap.get(k).split(",\\s*");
			for (String space : spaces){
				spaceKey = space.trim().toUpperCase();
				if (TextUtils.stringSet(spaceKey) && !verifiedSpacekeys.contains(spaceKey) && !bogusSpacekeys.contains(spaceKey) && !RESERVED_KEYS.contains(spaceKey)){
					if (spaceManager.getSpace(spaceKey) != null) verifiedSpacekeys.add(spaceKey);
					else if (!bogusSpacekeys.contains(spaceKey)) {
						bogusSpacekeys.add(spaceKey);
						// The unknown key is reported as the user typed it, before upper-casing.
						sB.append(space + " ");
					} 
				}
			}
		}
		if (sB.length() > 0) {
			// The list is encoded because it echoes user input back into the page.
			addActionError("Space(s) " + GeneralUtil.htmlEncode(sB.toString()) + " are not defined");
		}
    }
    /**
     * The logic is inverted: showing the macro body means disabling the editor resources module.
     * isShowMacroBody reads it back the same way.
     */
    private void setMacroBodyVisibility(){
    	if(showMacroBody)
    		pluginController.disablePluginModule(EDITOR_CONTENT_RESOURCES);
    	else pluginController.enablePluginModule(EDITOR_CONTENT_RESOURCES);
    }
	
	/**
	 * Only Confluence administrators may use this action.
	 *
	 * @return a boolean.
	 */
	public boolean isPermitted() {
        return super.isPermitted() && permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

	/**
	 * <p>Getter for the field <code>maxBoardRows</code>.</p>
	 *
	 * @return a int.
	 */
	public int getMaxBoardRows() {
		// Reads the stored configuration on every call, so a rejected submission still shows the
		// saved value.
		return globalConfigManager.loadGlobalConfig().getMaxBoardRows();
	}

	/**
	 * <p>Setter for the field <code>maxBoardRows</code>.</p>
	 *
	 * @param maxBoardRows an int.
	 */
	@ParameterSafe
	public void setMaxBoardRows(int maxBoardRows) {
		this.maxBoardRows = maxBoardRows;
	}
	
	/**
	 * <p>Getter for the field <code>maxListRows</code>.</p>
	 *
	 * @return a int.
	 */
	public int getMaxListRows() {
		return globalConfigManager.loadGlobalConfig().getMaxListRows();
	}

	/**
	 * <p>Setter for the field <code>maxListRows</code>.</p>
	 *
	 * @param maxListRows an int.
	 */
	@ParameterSafe
	public void setMaxListRows(int maxListRows) {
		this.maxListRows = maxListRows;
	}
	/**
	 * Retrieves the current setting for the Spaces in which boards are shown
	 */
	public String getShowBoardSpaces() {
		// Keys in the show/hide map begin with a dot.
		return loadMap().get(".showBoardSpaces");
	}
	/**
	 * <p>Setter for the field <code>showBoardSpaces</code>.</p>
	 *
	 * @param showBoardSpaces a {@link java.lang.String} object.
	 */
	@ParameterSafe
	public void setShowBoardSpaces(String showBoardSpaces) {
		// Writes into the map that loadMap returns, so doSave stores this value along with the
		// others.
		loadMap().put(".showBoardSpaces", showBoardSpaces);
	}

	/**
	 * Retrieves the current setting for the Spaces in which boards are hidden
	 */
	public String getHideBoardSpaces() {
		return loadMap().get(".hideBoardSpaces");
	}
	/**
	 * <p>Setter for the field <code>hideBoardSpaces</code>.</p>
	 *
	 * @param hideBoardSpaces a {@link java.lang.String} object.
	 */
	@ParameterSafe
	public void setHideBoardSpaces(String hideBoardSpaces) {
		loadMap().put(".hideBoardSpaces", hideBoardSpaces);
	}

	/**
	 * Retrieves the current setting for the Spaces in which lists are shown
	 */
	public String getShowListSpaces() {
		return loadMap().get(".showListSpaces");
	}
	/**
	 * <p>Setter for the field <code>showListSpaces</code>.</p>
	 *
	 * @param showListSpaces a {@link java.lang.String} object.
	 */
	@ParameterSafe
	public void setShowListSpaces(String showListSpaces) {
		loadMap().put(".showListSpaces", showListSpaces);
	}

	/**
	 * Retrieves the current setting for the Spaces in which lists are hidden
	 */
	public String getHideListSpaces() {
		return loadMap().get(".hideListSpaces");
	}
	/**
	 * <p>Setter for the field <code>hideListSpaces</code>.</p>
	 *
	 * @param hideListSpaces a {@link java.lang.String} object.
	 */
	@ParameterSafe
	public void setHideListSpaces(String hideListSpaces) {
		loadMap().put(".hideListSpaces", hideListSpaces);
	}

	/**
	 * Returns the show/hide map, loading it from the global configuration on first use.
	 *
	 * @return a {@link java.util.Map} object.
	 */
	public Map<String,String> loadMap(){
		// Loaded once per action. Later calls, including those from the setters, share this same
		// map.
		if (showHideMap != null) return showHideMap;

		showHideMap = globalConfigManager.loadGlobalConfig().getShowHideMap();
		return showHideMap;
	}
	
	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * <p>Setter for the field <code>editMode</code>.</p>
	 *
	 * @param editMode a boolean.
	 */
	@ParameterSafe
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	
	/**
	 * <p>Setter for the field <code>showMacroBody</code>.</p>
	 *
	 * @param showMacroBody a boolean.
	 */
	@ParameterSafe
	public void setShowMacroBody(boolean showMacroBody){
		this.showMacroBody = showMacroBody;
	}
	
	/**
	 * The macro body is shown when the editor content resources module is disabled.
	 *
	 * @return a boolean.
	 */
	public boolean isShowMacroBody(){
		return !pluginAccessor.isPluginModuleEnabled(EDITOR_CONTENT_RESOURCES);
	}
	
	/**
	 * <p>Getter for the field <code>notifyOwnChanges</code>.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isNotifyOwnChanges() {
		return globalConfigManager.loadGlobalConfig().isNotifyOwnChanges();
	}

	/**
	 * <p>Setter for the field <code>notifyOwnChanges</code>.</p>
	 *
	 * @param notifyOwnChanges a boolean.
	 */
	@ParameterSafe
	public void setNotifyOwnChanges(boolean notifyOwnChanges) {
		this.notifyOwnChanges = notifyOwnChanges;
	}
	
	public boolean isCollectStats() {
		return !globalConfigManager.loadGlobalConfig().isNoStats();
	}
	
	/**
	 * <p>Setter for the field <code>collectStats</code>.</p>
	 *
	 * @param collectStats a boolean.
	 */
	@ParameterSafe
	public void setCollectStats(boolean collectStats) {
		this.collectStats = collectStats;
	}
	
    /**
     * Lists every metadata accessor type as a name/name pair.
     *
     * @return a {@link java.util.List} object.
     */
    public List<PairType> getMetadataAccessorTypes()
    {
        List<PairType> types = Lists.newArrayList();

        for (GlobalConfig.MetadataAccessorType t : GlobalConfig.MetadataAccessorType.values()) {
            // Both the value and the label are the enum constant name, which is the form
            // setMetadataAccessorType parses.
            types.add(new PairType(t.name(), t.name()));
        }
        return types;
    }
    
    /**
     * <p>Getter for the field <code>metadataAccessorType</code>.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    public String getMetadataAccessorType () {
    	GlobalConfig.MetadataAccessorType metadataAccessorType = globalConfigManager.loadGlobalConfig().getMetadataAccessorType();
		// Returns null when no type has been stored.
		return Objects.isNull(metadataAccessorType) ? null : metadataAccessorType.name();
	}
    
	/**
	 * <p>Setter for the field <code>metadataAccessorType</code>.</p>
	 *
	 * @param metadataAccessorType a {@link java.lang.String} object.
	 */
	@ParameterSafe
	public void setMetadataAccessorType (String metadataAccessorType){
		// valueOf throws for null or for any name that is not a constant, so the submitted value
		// must be an exact enum name.
		this.metadataAccessorType = GlobalConfig.MetadataAccessorType.valueOf(metadataAccessorType);
	}
    
    /**
     * <p>Setter for the field <code>globalConfigManager</code>.</p>
     *
     * @param globalConfigManager a {@link com.brineren.confluence.adhoclists.module.GlobalConfigManager} object.
     */
    public void setGlobalConfigManager(GlobalConfigManager globalConfigManager) {
		this.globalConfigManager = globalConfigManager;
	}
    
    /**
     * <p>Setter for the field <code>spaceManager</code>.</p>
     *
     * @param spaceManager a {@link com.atlassian.confluence.spaces.SpaceManager} object.
     */
    public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}
    
    /**
     * <p>Setter for the field <code>metadataAccessor</code>.</p>
     *
     * @param metadataAccessor a {@link com.brineren.confluence.adhoclists.metadata.DefaultMetadataAccessor} object.
     */
    public void setMetadataAccessor(DefaultMetadataAccessor metadataAccessor) {
  		this.metadataAccessor = metadataAccessor;
  	}
	
    /**
     * <p>Setter for the field <code>pluginController</code>.</p>
     *
     * @param pluginController a {@link com.atlassian.plugin.PluginController} object.
     */
    public void setPluginController(PluginController pluginController) {
		this.pluginController = pluginController;
	}
    
    /**
     * <p>Setter for the field <code>boardsAnalyticsManager</code>.</p>
     *
     * @param boardsAnalyticsManager a {@link com.brineren.confluence.adhoclists.analytics.BoardsAnalyticsManager} object.
     */
    public void setBoardsAnalyticsManager(BoardsAnalyticsManager boardsAnalyticsManager) {
      	this.boardsAnalyticsManager = boardsAnalyticsManager;
    }
	
    /**
     * @return true if the analytics toggle button should be shown in the Admin settings, false otherwise
     */
    public boolean showDisableAnalyticsToggleButton() {
    	return boardsAnalyticsManager.showDisableAnalyticsToggleButton();
    };
}

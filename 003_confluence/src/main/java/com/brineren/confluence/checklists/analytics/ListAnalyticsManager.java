/*
 * Shared base of both license-specific managers. It adds one stat per checklist macro, each
 * counting pages that contain that macro through countPagesWithMacro. The counts run lazily, only
 * when a field's processor is executed, not when the array is built. The constants are the keys
 * under which those counts appear in the stats map.
 */
package com.brineren.confluence.checklists.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.brineren.confluence.analytics.DefaultAnalyticsManager;
import com.brineren.confluence.analytics.StatField;

public abstract class ListAnalyticsManager extends DefaultAnalyticsManager
{
    /**
     * Each constant is a key in the stored stats map, so renaming one changes what is stored and
     * reported under that stat.
     */
    public static final String STAT_ACTIVE_CHECKLIST = "checklistMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_LABEL = "checklistLabelMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_INPUT = "checklistInputMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_WIKIINPUT = "checklistWikiinputMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_SELECT = "checklistSelectMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_WIKI = "checklistWikiMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_EXCERPT = "checklistExcerptMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_PAGELINK = "checklistPagelinkMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_INCLUDE = "checklistIncludeMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_METADATA = "checklistMetadataMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_ATTRIBUTE = "checklistAttributeMacroTotal";
    public static final String STAT_ACTIVE_CHECKLIST_LOG = "checklistLogMacroTotal";

    /**
     * Forwards all services unchanged to DefaultAnalyticsManager.
     */
    public ListAnalyticsManager(
            final BandanaManager bandanaManager,
            final ConfluenceSidManager confluenceSidManager,
            final SystemInformationService systemInformationService,
            final PluginAccessor pluginAccessor,
            final PluginLicenseManager pluginLicenseManager,
            final SearchManager searchManager)
    {
        super(bandanaManager, confluenceSidManager, systemInformationService,
                pluginAccessor, pluginLicenseManager, searchManager);
    }

    /**
     * Adding a macro to the statistics takes both a new constant above and a new field here. The
     * macro name and the key follow one pattern, for example "checklist-wikiinput" maps to
     * checklistWikiinputMacroTotal.
     */
    @Override
    protected StatField[] getExtendedStatFields()
    {
        // Twelve fields, so one resolve makes twelve countPagesWithMacro calls. The select and
        // wiki entries are listed in a different order from their constants, which is harmless
        // because results go into a map keyed by name.
        return new StatField[]{
                new StatField(STAT_ACTIVE_CHECKLIST,
                        () -> countPagesWithMacro("checklist")),
                new StatField(STAT_ACTIVE_CHECKLIST_LABEL,
                        () -> countPagesWithMacro("checklist-label")),
                new StatField(STAT_ACTIVE_CHECKLIST_INPUT,
                        () -> countPagesWithMacro("checklist-input")),
                new StatField(STAT_ACTIVE_CHECKLIST_WIKIINPUT,
                        () -> countPagesWithMacro("checklist-wikiinput")),
                new StatField(STAT_ACTIVE_CHECKLIST_WIKI,
                        () -> countPagesWithMacro("checklist-wiki")),
                new StatField(STAT_ACTIVE_CHECKLIST_SELECT,
                        () -> countPagesWithMacro("checklist-select")),
                new StatField(STAT_ACTIVE_CHECKLIST_EXCERPT,
                        () -> countPagesWithMacro("checklist-excerpt")),
                new StatField(STAT_ACTIVE_CHECKLIST_PAGELINK,
                        () -> countPagesWithMacro("checklist-pagelink")),
                new StatField(STAT_ACTIVE_CHECKLIST_INCLUDE,
                        () -> countPagesWithMacro("checklist-include")),
                new StatField(STAT_ACTIVE_CHECKLIST_METADATA,
                        () -> countPagesWithMacro("checklist-metadata")),
                new StatField(STAT_ACTIVE_CHECKLIST_ATTRIBUTE,
                        () -> countPagesWithMacro("checklist-attribute")),
                new StatField(STAT_ACTIVE_CHECKLIST_LOG,
                        () -> countPagesWithMacro("checklist-log"))
        };
    }
}

/*
 * Renders a checklist inside a page macro. execute first checks that the caller may see lists and
 * reads the macro parameters. It then resolves the checklist from an inline JSON body, from a
 * generated popular-labels list, or from a stored list looked up by name. Next it builds a view
 * context (row limit, read-only state, export mode) and a filter from the parameters, saves the
 * list's cards once per page when they changed, publishes a view event, and passes everything to
 * ChecklistRenderer. Parameters reads and normalises the raw macro parameters in one place.
 */
package com.brineren.confluence.adhoclists.lists.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.adhoclists.AdhocListsException;
import com.brineren.confluence.adhoclists.boards.events.AdhocListViewEvent;
import com.brineren.confluence.adhoclists.cards.CardManager;
import com.brineren.confluence.adhoclists.cards.model.Cards;
import com.brineren.confluence.adhoclists.condition.ConditionalMacro;
import com.brineren.confluence.adhoclists.condition.RestCondition;
import com.brineren.confluence.adhoclists.license.AdhocLicenseManager;
import com.brineren.confluence.adhoclists.lists.ChecklistCreator;
import com.brineren.confluence.adhoclists.lists.ChecklistRenderer;
import com.brineren.confluence.adhoclists.lists.model.Checklist;
import com.brineren.confluence.adhoclists.lists.model.ChecklistViewContext;
import com.brineren.confluence.adhoclists.model.Filter;
import com.brineren.confluence.adhoclists.module.GlobalConfigManager;
import com.brineren.confluence.adhoclists.storage.AdhocListManager;
import com.brineren.confluence.adhoclists.utils.AdhocListsUtils;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The macro that renders the checklist.
 *
 * @see com.brineren.confluence.adhoclists.lists.ChecklistRenderer
 */
public class AdhocListMacro extends ConditionalMacro {

    /**
     * Positional key, read when the list name is given without a parameter name.
     */
    private static final String PARAM_0 = "0";
    static final String PARAM_NAME = "name";
    private static final String PARAM_PARENT = "parent";
    /**
     * The lookup tries spacekey first, then space; see MacroParameters.get for how an empty value
     * ends the search.
     */
    private static final String[] PARAM_SPACEKEY = {"spacekey", "space"};
    private static final String PARAM_LABELS = "labels";
    private static final String PARAM_DEPTH = "depth";
    private static final String PARAM_ALLSPACES = "allSpaces";

    protected final ChecklistRenderer checklistRenderer;
    protected final AdhocListManager adhocListManager;
    protected final ChecklistCreator checklistCreator;
    protected final GlobalConfigManager globalConfigManager;
    protected final PermissionManager permissionManager;
    protected final CardManager cardManager;
    private final EventPublisher eventPublisher;

    public AdhocListMacro(RestCondition restCondition, SpaceManager spaceManager, ChecklistRenderer checklistRenderer,
            AdhocListManager adhocListManager, ChecklistCreator checklistCreator,
            GlobalConfigManager globalConfigManager, AdhocLicenseManager licenseManager,
            PermissionManager permissionManager, CardManager cardManager, EventPublisher eventPublisher) {
        super(restCondition, spaceManager, licenseManager);
        this.checklistRenderer = checklistRenderer;
        this.adhocListManager = adhocListManager;
        this.checklistCreator = checklistCreator;
        this.globalConfigManager = globalConfigManager;
        this.permissionManager = permissionManager;
        this.cardManager = cardManager;
        this.eventPublisher = eventPublisher;
    }

    /**
     * The body carries inline checklist JSON, so the macro declares a body and keeps it unrendered
     * for parsing.
     */
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        // The cast assumes a page or blog post context; any other RenderContext throws
        // ClassCastException. This space key, not the spacekey parameter, drives the list lookup
        // and the popular-labels list.
        final String spaceKey = ((PageContext) renderContext).getSpaceKey();
        // Runs before the parameters are parsed, so a caller without permission never reaches the
        // list lookup.
        checkDisplayPermission(this, spaceKey, MacroCondition.SHOWLIST);

        final Parameters macroParams = new Parameters(parameters, body, renderContext);

        Checklist checklist;

        // First check if the body is not empty
        if (TextUtils.stringSet(macroParams.body)) {
            // An inline JSON body takes priority over popularlabels and name. This parses the
            // cleaned, trimmed copy of the body.
            checklist = adhocListManager.parseJson(macroParams.body);
            // In that case the user tries to inline all the json
            if (checklist == null) {
                // A body that does not parse as a checklist fails the macro; there is no fallback
                // to lookup by name.
                throw new MacroException("Error parsing checklist " + macroParams.name);
            }
        } else if (macroParams.popularLabels){
            // popularlabels=true builds a generated list for the current space and skips lookup by
            // name.
            checklist =  checklistCreator.createPopularLabelsChecklist(spaceKey);
        } else {
            // else it tries to get the list and first it tries to obtain the list according to name and spaceKey
            checklist = adhocListManager.get(spaceKey, macroParams.name);
            if (checklist == null) {
                // And then it looks for the list only by name
                checklist = adhocListManager.get(macroParams.name);
            }

            // Maybe it is a "virtual" list and then special care is needed
            if (checklist == null) {
                // A name equal to the localized title.labels.popular text falls back to the
                // generated popular-labels list, but only when no stored list carries that name.
                if (ConfluenceActionSupport.getTextStatic("title.labels.popular").equals(macroParams.name)) {
                    checklist = checklistCreator.createPopularLabelsChecklist(spaceKey);
                }
            }
        }

        if (checklist == null) {
            // With no name given, the message reads "Checklist with name null doesn't exist".
            throw new MacroException(String.format("Checklist with name %s doesn't exist", macroParams.name));
        }

        AbstractPage page;
        // Any failure to get the page (for example, a context that is not a page) leaves page
        // null, and the later steps receive that null page.
        try {
            page = macroParams.getAbstractPage();
        } catch (Exception e) {
            page = null;
        }

        ChecklistViewContext viewContext = makeChecklistViewContext(checklist, spaceKey, page, macroParams);
        Filter filter = makeFilter(macroParams);

        // Cards are built from the list's rows on every render; isDirty reports that they differ
        // from what is stored.
        final Cards cards = cardManager.createCards(checklist.getRows());
        // Saves at most once per page and list: after the first save the table is marked rendered,
        // so later renders with dirty cards skip the save.
        if (cards.isDirty() && (! adhocListManager.isTableRendered(page, checklist.getId()))) {
            cardManager.saveCards(page, checklist.getId(), cards);
            adhocListManager.setTableRendered(page, checklist.getId());
        }

        try {
            // In preview output the preview flag is set before rendering.
            if (ConversionContextOutputType.PREVIEW.name().equals(renderContext.getOutputType())) {
                viewContext.setPreview(true);
            }
            // The event fires before rendering, so a render that then fails still counts as a
            // view.
            eventPublisher.publish(new AdhocListViewEvent());
            return checklistRenderer.renderChecklist(viewContext, checklist, filter);
        } catch (AdhocListsException e) {
            // Renderer errors become macro errors, with the original exception kept as the cause.
            throw new MacroException(e.getMessage(), e);
        }
    }

    /**
     * Copies into the Filter only the parent, spacekey and labels parameters that are set; unset
     * ones leave those filter fields untouched.
     */
    private Filter makeFilter(Parameters macroParams) {
        Filter filter = new Filter();

        if (TextUtils.stringSet(macroParams.parent)) {
            filter.setParent(macroParams.parent);
        }

        if (TextUtils.stringSet(macroParams.spaceKey)) {
            filter.setSpaceKey(macroParams.spaceKey);
        }

        if (TextUtils.stringSet(macroParams.labels)) {
            // Spaces were already stripped in Parameters, so "a, b" arrives as "a,b" and becomes
            // the list [a, b].
            filter.setLabels(Lists.newArrayList(macroParams.labels.split(",")));
        }

        // depth is 0 and allSpaces is false when those parameters are absent.
        filter.setDepth(macroParams.depth);

        filter.setAllSpaces(macroParams.allSpaces);

        return filter;
    }

    private ChecklistViewContext makeChecklistViewContext(Checklist checklist, String spaceKey, AbstractPage page, Parameters macroParams) {
        int start = 0;

        // The row cap comes from the global config, the list's own maximum and whether a license
        // is present; paging always starts at row 0.
        int max = AdhocListsUtils.retrieveMaximumRowsForList(globalConfigManager, checklist.getMaxRows(), getLicenseManager().isLicensed());

        ChecklistViewContext viewContext = new ChecklistViewContext(spaceKey, start, max);
        viewContext.setPage(page);

        // Read-only when no user is logged in, when the user lacks EDIT on the page, or when
        // unlicensed; the anonymous check comes first, so hasPermission is never reached with a
        // null user.
        viewContext.setReadOnly(AuthenticatedUserThreadLocal.get() == null ||
                !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page) ||
                !getLicenseManager().isLicensed());
        
        List<String> supportedExportFormats = Arrays.asList("pdf", "word");
        // Only pdf and word output set the page-export flag; any other output type, null included,
        // leaves it off.
        if (supportedExportFormats.contains(macroParams.outputType)) {
            viewContext.setPageExport(true);
        }

        return viewContext;
    }

    /**
     * Reads every macro parameter once, in the constructor, into package-visible fields that
     * execute, makeFilter and makeChecklistViewContext use.
     */
    protected static class Parameters extends MacroParameters {

        String name;
        String parent;
        int depth;
        String spaceKey;
        boolean popularLabels;
        // A String containing the list Json
        String body;
        String labels;
        String outputType;
        boolean allSpaces;

        @SuppressWarnings("unchecked")
        Parameters(Map parameters, String body, RenderContext renderContext) throws MacroException {
            super(parameters, renderContext);

            String stringParam = get(PARAM_NAME);
            // Legacy no name 'support'
            if (!TextUtils.stringSet(stringParam)) {
                // If the name parameter is empty, the positional key 0 supplies the list name.
                stringParam = get(PARAM_0);
            }

            this.name = stringParam;
            this.parent = get(PARAM_PARENT);
            this.labels = get(PARAM_LABELS);

            if (TextUtils.stringSet(labels)) {
                labels = labels.replaceAll(" ", "");
            }

            // A missing or empty depth gives 0; a non-numeric value throws MacroException.
            this.depth = getInt(PARAM_DEPTH, 0);
            this.spaceKey = get(PARAM_SPACEKEY);
            // The render's output type, which is checked later against pdf and word.
            this.outputType = renderContext.getOutputType();
            // These flags are true only for a case-insensitive "true".
            this.popularLabels = getFlagWithDefault("popularlabels", false);
            this.allSpaces = getFlagWithDefault(PARAM_ALLSPACES, false);

            // The body argument hides the field of the same name. this.body stays null unless the
            // cleaned body is still set, and in that case execute falls through to lookup by name.
            if(TextUtils.stringSet(body)){
                body = AdhocListsUtils.clean(body);
                if(TextUtils.stringSet(body)){
                    this.body = body.trim();
                }
            }
        }
    }
}

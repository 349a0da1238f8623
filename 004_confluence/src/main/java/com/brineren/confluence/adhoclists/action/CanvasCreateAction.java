/*
 * Web action that creates a new board page in the chosen space. execute first picks an unused
 * title, then wraps the submitted markup in an adhocboard macro whose parent is the page itself.
 * doCreateAndView then saves the page under the selected parent, labels it and sets it as the
 * action's page for the success view. The setters receive the space, space key and markup from the
 * request, and the managers by injection.
 */
package com.brineren.confluence.adhoclists.action;

import com.atlassian.confluence.compat.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.CreatePageAction;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.xwork.ParameterSafe;

import java.util.Date;

/**
 * Create board action.
 */
public final class CanvasCreateAction extends CreatePageAction implements SpaceAware {

    private ContextPathHolder contextPathHolder;
    private Space space;
    private String body;
    private String markup;

    @ReadOnlyAccessBlocked
    public String execute() throws Exception {

        setTitle(makePageTitle(getTitle()));

        // Title and markup are HTML-encoded so that characters such as < or & cannot break the
        // storage-format XML of the macro.
        this.body = "<ac:macro ac:name=\"adhocboard\">\n" +
                "    <ac:parameter ac:name=\"name\">" +
                HtmlUtil.htmlEncode(getTitle()) + "</ac:parameter>\n" +
                "    <ac:parameter ac:name=\"parent\">@self</ac:parameter>\n" +
                "    <ac:plain-text-body>" + HtmlUtil.htmlEncode(markup) + "</ac:plain-text-body>\n" +
                "</ac:macro>\n";

        return doCreateAndView();
    }

    /**
     * Tries up to 100 titles and returns the first one free in the space: the board name, then the
     * name plus today's date as yyyy-MM-dd, then that plus (1), (2) and so on. For a name "Sprint"
     * whose first two forms exist, it returns "Sprint <date> (1)". After checking the suffix (98),
     * the loop exits and throws.
     */
    private String makePageTitle(String boardName) throws Exception {
        final String formattedDate = getDateFormatter().formatGivenString("yyyy-MM-dd", new Date());
        final String titleBase = boardName + " " + formattedDate;
        String title = boardName;
        int counter = 0;
        do {
            if (pageManager.getPage(getSpaceKey(), title) == null) {
                return title;
            }
            if (counter > 0) {
                title = titleBase + " (" + counter + ")";
            } else {
                title = titleBase;
            }
            counter++;
        } while (counter < 100);
        throw new Exception("Cannot create title name");
    }

    /**
     * Creates the board page and views it.
     */
    private String doCreateAndView() {
        Page page = new Page();
        page.setTitle(getTitle());
        page.setBodyAsString(body);
        page.setSpace(this.space);
        Page parent = getParentPage();
        if (parent != null) {
            parent.addChild(page);
        }

        pageManager.saveContentEntity(
                page,
                DefaultSaveContext.builder()
                        .suppressNotifications(false)
                        .updateLastModifier(true)
                        .suppressEvents(false)
                        .build());
        // The label is attached once the page is saved.
        labelManager.addLabel(page, new Label("canvas-board"));
        setPage(page);
        return "success";
    }

    @ParameterSafe
    public void setSpace(Space space) {
        this.space = space;
    }

    public boolean isSpaceRequired() {
        return true;
    }

    @ParameterSafe
    public void setSpaceKey(String spaceKey) {
        super.setSpaceKey(spaceKey);
        // Keeps the inherited space key and the new-space key equal.
        setNewSpaceKey(spaceKey);
    }

    public String getFormaction() {
        // Built from the current context path, so the form posts to the right URL when Confluence
        // runs under a sub-path.
        return contextPathHolder.getContextPath() + "/plugins/createcontent/docreatepage.action";
    }

    /**
     * These injection setters fill fields inherited from CreatePageAction.
     */
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setContextPathHolder(ContextPathHolder contextPathHolder) {
        this.contextPathHolder =contextPathHolder;
    }

    public void setLabelManager(LabelManager labelManager) {
        this.labelManager = labelManager;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @ParameterSafe
    public void setMarkup(String markup) {
        this.markup = markup;
    }
}

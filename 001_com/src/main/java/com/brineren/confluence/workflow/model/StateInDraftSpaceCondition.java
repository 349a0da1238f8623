/*
 * Variant of the state condition that checks a matching page in a linked draft space rather than
 * the page itself. The draft space key is read from the Bandana settings of the current page's
 * space. The page with the same title is then looked up in that draft space. A fresh value store
 * built for that page is passed to the inherited state check.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.component.ComponentLocator;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class StateInDraftSpaceCondition extends StateCondition {
    /**
     * Bandana key, read in the context of the current page's space, whose stored value is taken as
     * the key of the draft space.
     */
    public static final String PUBLISHING_SOURCE_SPACE = "com.brineren.space-config.publishing.source";

    public StateInDraftSpaceCondition(boolean not, String states) {
        super(not, states);
    }

    @Override
    protected boolean evaluateBinary(ValueStore valueStore)
            throws WorkflowException {
        Page draftPage = getPageInDraftSpace(valueStore);
        // With no draft page the result is false. Otherwise the inherited check runs against the
        // draft page's own value store, including its initial-state fallback, so the draft page's
        // state decides the result.
        return (draftPage != null) && super.evaluateBinary(getValueStoreManager().createValueStore(draftPage));
    }

    public static Page getPageInDraftSpace(ValueStore valueStore) {
        AbstractPage page = valueStore.getPage();
        // Only Page instances are looked up, and any other kind of AbstractPage yields null.
        if (!(page instanceof Page)) {
            return null;
        }

        String draftSpaceKey = getDraftSpaceKey(page.getSpaceKey());
        // A space with no draft space key stored under the Bandana key has no draft page.
        if (draftSpaceKey == null) {
            return null;
        }

        // The match is by exact title within the draft space, and no page with that title gives
        // null.
        return getPageManager().getPage(draftSpaceKey, page.getTitle());
    }

    private static String getDraftSpaceKey(String spaceKey) {
        return (String) getBandanaManager().getValue(new ConfluenceBandanaContext(spaceKey), PUBLISHING_SOURCE_SPACE);
    }

    private static BandanaManager getBandanaManager() {
        return ComponentLocator.getComponent(BandanaManager.class);
    }

    private static PageManager getPageManager() {
        return ComponentLocator.getComponent(PageManager.class);
    }

    private static ValueStoreManager getValueStoreManager() {
        return PluginContainerManager.getComponent(ValueStoreManager.class);
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        // Serialized under its own stateindraft parameter, with the same ! prefix for negation as
        // the parent uses.
        macro.addParameter("stateindraft", ((not) ? "!" : "") + MiscUtils.stringListToCommaSeparatedList(states, ","));
    }

    @Override
    public String toString(ValueStore valueStore) {
        StringBuilder sb = new StringBuilder();
        sb.append("state in draft space httpNEW34Nis ");
        if (not)
            sb.append("not ");
        String separator = " " + ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.spaceapprovals.condition.or") + " ";
        sb.append(MiscUtils.stringListToCommaSeparatedList(states, separator));
        return sb.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("state in draft space is ");
        if (not)
            sb.append("not ");
        sb.append("{").append(MiscUtils.stringListToCommaSeparatedList(states, "or")).append("}");
        return sb.toString();
    }
}

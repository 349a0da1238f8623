/*
 * Declares the per-page context that workflow code reads and writes while handling one page: the
 * page and its older versions, the page state, the triggering event, a raw property map, metadata
 * values and the page's workflows. Reference resolution comes from ValueReferenceResolver, and
 * replaceReferences applies it within a whole message.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.states.model.PageState;

import java.util.Map;
import java.util.Set;

/**
 * The values a workflow sees while it handles one page: the page, its state, the event, the
 * workflows and the referenced values.
 */
public interface ValueStore extends ValueReferenceResolver {

    AbstractPage getPage();

    AbstractPage getPageByVersion(int version);

    PageState getPageState();

    void setPageState(PageState pageState);

    void resetPageState();

    ConfluenceEvent getEvent();

    String replaceReferences(String message);

    String getParameterValue(AbstractPage page, String valueName);

    void setMetadataValue(AbstractPage page, String valueName, String value);

    Set<String> getInvolvedUsersNames();

    /**
     * Single-entry form of putProperties; getPropertiesMap exposes the same property store.
     */
    void setProperty(String propertyName, String value);

    void putProperties(Map properties);

    Map getPropertiesMap();

    void setErrorMessage(String errorMessage);

    PageWorkflows getPageWorkflows();

    void setPageWorkflows(PageWorkflows pageWorkflows);

    boolean canAdminWorkflow(ConfluenceUser user);

    boolean isAdminOverride();
}

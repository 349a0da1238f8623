/*
 * Declares per-page storage for workflow state records: a history list plus a separately kept
 * latest state and latest final state. Each of these can be read, written or removed, and the
 * history can also be removed as a whole.
 */
package com.brineren.confluence.states.dao;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.states.model.PageState;

import java.util.List;

public interface PageStateDao {
    PageState getLatestPageState(AbstractPage page);

    PageState getLatestFinalPageState(AbstractPage page);

    void setLatestPageState(AbstractPage page, PageState pageState);

    void setLatestFinalPageState(AbstractPage page, PageState pageState);

    void removeLatestFinalPageState(AbstractPage page);

    /**
     * returns i.e. the 'history' of this page's {@link PageState}s
     */
    List<PageState> getPageStates(AbstractPage page);
    
    void setPageStates(AbstractPage page, List<PageState> pageStates);
    void removePageStates(AbstractPage page);
}

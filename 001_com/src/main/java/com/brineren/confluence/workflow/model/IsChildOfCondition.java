/*
 * Tests whether a page sits below an ancestor with a given title by walking up the parent chain;
 * blog posts never match.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

public class IsChildOfCondition extends Condition {
    /**
     * Raw text passed to valueStore.getValue at evaluation time to get the ancestor title;
     * serialization and display use the raw text itself.
     */
    private String parentName;

    public IsChildOfCondition(boolean not, String parentName) {
        super(not);
        this.parentName = parentName;
    }

    @Override
    protected boolean evaluateBinary(ValueStore valueStore) throws WorkflowException
    {
        AbstractPage page = valueStore.getPage();
        if (page instanceof BlogPost) {
            return false;
        } else {
            String ancestorName = valueStore.getValue(this.parentName);
            // The walk starts at the parent, so a page whose own title matches is not counted as
            // its own child.
            return isChildOf(((com.atlassian.confluence.pages.Page) page).getParent(), ancestorName);
        }
    }

    private boolean isChildOf(Page page, String pageName)
    {
        if (page == null) {
            return false;
        } else {
            // Title comparison is exact and case-sensitive; the recursion stops at the first match
            // or at a page with no parent.
            if (page.getTitle().equals(pageName)) {
                return true;
            }

            return isChildOf(page.getParent(), pageName);
        }
    }

    public String getParentName() {
        return parentName;
    }

    @Override
    public void addMacroParameters(SerializableMacro macro) {
        macro.addParameter("ischildof", (not ? "!" : "") + this.parentName);
    }

    @Override
    public String toString(ValueStore valueStore) {
        if (!not)
            return "page is child of _" + this.parentName + "_";
        else return "is not child of _" + this.parentName + "_";
    }
}

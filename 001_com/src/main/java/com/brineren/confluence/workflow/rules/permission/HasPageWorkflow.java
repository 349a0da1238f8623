/*
 * Checks that a page has an ad hoc workflow and, when the flag is set, that the workflow does not
 * hide its states. A missing workflow, hidden states or a WorkflowException all end in false,
 * logged at debug level.
 */
package com.brineren.confluence.workflow.rules.permission;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HasPageWorkflow implements PermissionRule<AbstractPage> {

    private final Logger log = LoggerFactory.getLogger(HasPageWorkflow.class);

    private AdhocWorkflowManager adhocWorkflowManager;

    public HasPageWorkflow(AdhocWorkflowManager adhocWorkflowManager) {
        this.adhocWorkflowManager = adhocWorkflowManager;
    }

    /**
     * The flag is named hiddenStates here. The one-argument validate passes false, so that form
     * only checks that a workflow exists.
     */
    @Override
    public boolean validate(AbstractPage page, boolean hiddenStates) {
        try {
            if (!adhocWorkflowManager.hasWorkflow(page)) {
                throw new IllegalArgumentException("Page does not have workflow!");
            }

            if (!hiddenStates)
                return true;

            Workflow workflow = adhocWorkflowManager.getPageWorkflow(page);

            // With hasWorkflow already true, a null workflow is still treated as a failure here
            // rather than as success.
            if (workflow == null || workflow.isHideStates()) {
                throw new IllegalArgumentException(MessageFormat.format("Page workflow value is {0}",workflow));
            }
            return true;
        } catch (IllegalArgumentException | WorkflowException ex) {
            log.debug("Page {} does not have Worflows, reason {} ",page,ex);
            return false;
        }
    }
}

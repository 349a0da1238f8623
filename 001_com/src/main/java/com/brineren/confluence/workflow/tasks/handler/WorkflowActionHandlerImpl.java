/*
 * Performs a queued workflow action on a page or blog post. handle loads the content by id and
 * builds its render context with the model's workflow properties added. It then creates a value
 * store from the model's value-store properties, attaches the page's workflows to it, and passes
 * all of this to the workflow action manager. Missing content is only logged. Other failures are
 * rethrown, wrapped with the action and page id, and the base execute logs them.
 */
package com.brineren.confluence.workflow.tasks.handler;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.tasks.model.WorkflowActionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class WorkflowActionHandlerImpl extends AbstractQueuedJobHandler<WorkflowActionModel> {

    private static final Logger log = LoggerFactory.getLogger(WorkflowActionHandlerImpl.class);

    private final ContentEntityManager contentEntityManager;

    private final WorkflowActionManager workflowActionManager;

    private final ValueStoreManager valueStoreManager;

    private final WorkflowAccessor workflowAccessor;

    public WorkflowActionHandlerImpl(@ComponentImport UserAccessor userAccessor,
                                     WorkflowActionManager workflowActionManager, ValueStoreManager valueStoreManager,
                                     WorkflowAccessor workflowAccessor,
                                     @ComponentImport @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager) {
        this.contentEntityManager = contentEntityManager;
        // Assigns the inherited field that getUser reads when execute switches to the job's user.
        this.userAccessor = userAccessor;
        this.workflowActionManager = workflowActionManager;
        this.valueStoreManager = valueStoreManager;
        this.workflowAccessor = workflowAccessor;
    }


    @Override
    public void handle(WorkflowActionModel model) {

        if(log.isDebugEnabled()) {
            log.debug("Processing action: " + model.getAction() + " on pageId: " + model.getPageId());
        }

        // The cast expects the id to name an AbstractPage. Because it sits outside the try, a
        // different content type throws a ClassCastException that reaches the base execute
        // directly, without the wrapping message.
        AbstractPage abstractPage = (AbstractPage) contentEntityManager.getById(model.getPageId());

        if (abstractPage != null) {

            try {

                RenderContext renderContext = abstractPage.toPageContext();
                // putAll merges the model's entries into the context params, so a key that is
                // already present is overwritten by the model's value.
                renderContext.getParams().putAll(model.getWorkflowProperties());
                ValueStore valueStore = valueStoreManager.createValueStore(abstractPage, model.getValueStoreProperties(), true);
                // The value store carries the page's current workflows so that executeAction can
                // resolve the action against them.
                valueStore.setPageWorkflows(workflowAccessor.getPageWorkflows(abstractPage));
                workflowActionManager.executeAction(valueStore, model.getAction(), model.getNewEventName(), renderContext);

            } catch (Exception e) {
                // Adds the action and page id to the message. The base execute catches this and
                // logs it, so it goes no further.
                throw new RuntimeException("There was an error processing action: " + model.getAction() + " on pageId: "
                      + model.getPageId(), e);
            }


        } else {
            log.error("Cannot execute action " + model.getAction() + " on content with id " + model.getPageId() + " because the page/blog-post does not exist");
        }
    }
}

/*
 * Adds or removes one label on a page or blog post for a queued job. handle looks the id up as a
 * page first and then as a blog post. It parses the label name, swaps in the stored label when the
 * label manager knows it, and then adds or removes that label according to the model's flag.
 * Missing content is only logged. Other failures are wrapped with the page id and rethrown to the
 * base execute, which logs them.
 */
package com.brineren.confluence.workflow.tasks.handler;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.Labelable;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.tasks.model.WorkflowLabelledActionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkflowLabelledActionHandlerImpl extends AbstractQueuedJobHandler<WorkflowLabelledActionModel> {

    private static final Logger log = LoggerFactory.getLogger(WorkflowLabelledActionHandlerImpl.class);

    private final PageManager pageManager;

    private final LabelManager labelManager;

    public WorkflowLabelledActionHandlerImpl(@ComponentImport PageManager pageManager,
                                             @ComponentImport LabelManager labelManager,
                                             @ComponentImport UserAccessor userAccessor) {
        this.pageManager = pageManager;
        this.labelManager = labelManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public void handle(WorkflowLabelledActionModel model) {

        if (log.isDebugEnabled()) {
            log.debug("Processing labelled action on page with id: " + model.getPageId());
        }

        try {

            Labelable page = pageManager.getPage(model.getPageId());
            // When no page has this id, the same id is tried as a blog post, so one id field
            // covers both kinds of content.
            if (page == null) {
                page = pageManager.getBlogPost(model.getPageId());
            }

            if (page == null) {
                log.error("page " + model.getPageId() + " does not exist");
            } else {

                Label label = LabelParser.parse(model.getLabelName()).toLabel();
                label = reload(label);
                // A true flag adds the label and a false flag removes it. There is no third
                // choice.
                if (model.getAddLabel()) {
                    labelManager.addLabel(page, label);
                } else {
                    labelManager.removeLabel(page, label);
                }
            }

        } catch (Exception e) {
            throw new RuntimeException("There was an error processing labelled action on page with id: " + model.getPageId(), e);
        }

    }

    /**
     * Returns the stored label that matches the parsed one when the label manager finds it.
     * Otherwise it returns a new label built from the parsed one. This way add and remove work on
     * the existing stored instance whenever there is one.
     */
    private Label reload(Label label) {
        Label daLabel = labelManager.getLabel(label);
        if (daLabel != null) {
            return daLabel;
        } else {
            return LabelParser.create(label).toLabel();
        }
    }


}

/*
 * Rewrites macro definitions in page storage content during rendering, unless the conversion
 * context carries a "snapshots-mode" property. transform first runs GliffyAttachmentsUpdater,
 * which acts only when the "releaseview" property is already set on the same context: it pins each
 * unversioned gliffy macro to the attachment version recorded in the page's final approval check.
 * Then, if macro transformation is enabled for the context's space, ExcerptIncludeUpdater renames
 * excerpt-include and include macros to their awp- variants. Both updaters change the macro
 * definition in place and return it.
 */
package com.brineren.confluence.workflow.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This transformer updates all the information it needs to ensure that the page is stable (the version of the page doesn't change)
 */
public class UpdateMacroDefinitionsTransformer extends AbstractTransformer
{
    private static final Logger log = LoggerFactory.getLogger(UpdateMacroDefinitionsTransformer.class);

    private final AttachmentManager attachmentManager;
    private final XhtmlContent xhtmlContent;
    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final ApprovalAccessor approvalAccessor;

    public UpdateMacroDefinitionsTransformer(AttachmentManager attachmentManager, XhtmlContent xhtmlContent,
        WorkflowConfigurationManager workflowConfigurationManager, ApprovalAccessor approvalAccessor) {

        this.attachmentManager = attachmentManager;
        this.xhtmlContent = xhtmlContent;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.approvalAccessor = approvalAccessor;
    }

    @Override
    public boolean shouldApply(String content, ConversionContext context)
    {
        // Only the presence of the property is checked, not its value, so any value disables both
        // steps.
        return !context.hasProperty("snapshots-mode");
    }

    @Override
    public String transform(String content, ConversionContext context) throws XhtmlException
    {
        // Any failure in the Gliffy step is logged at info level and swallowed, so content keeps
        // its pre-call value and the excerpt step still runs.
        try
        {
            content = xhtmlContent.updateMacroDefinitions(content, context, new GliffyAttachmentsUpdater(context));
        }
        catch (Exception e)
        {
            log.info("Error while transforming Workflow-GliffyAttachmentsUpdater. " + context.getEntity(), e);
        }

        // The switch is read per space, using the space key of the context being rendered.
        if (workflowConfigurationManager.isMacroTransformEnable(context.getSpaceKey()))
        {
            if( log.isDebugEnabled() ) log.debug("Transforming excerpt macros: " + context.getEntity());
            content = xhtmlContent.updateMacroDefinitions(content, context, new ExcerptIncludeUpdater());
        }

        return content;
    }

    /**
     * Update macro to specify which version of the attachment to show. This ensures that only
     * the approved versions are displayed on the page view.
     */
    protected class GliffyAttachmentsUpdater  implements  MacroDefinitionUpdater {
        private final ConversionContext context;

        private GliffyAttachmentsUpdater(ConversionContext context) {
            this.context = context;
        }

        @Override
        public MacroDefinition update(MacroDefinition macroDefinition) {
            // Any non-null "releaseview" value triggers this, whether a Boolean or a State. The
            // macro name is compared ignoring case, and every other macro is returned unchanged.
            if (context.getProperty("releaseview") != null &&
                    macroDefinition.getName().equalsIgnoreCase("gliffy")) {
                if (log.isDebugEnabled()) log.debug("found gliffy macro:" + macroDefinition);
                Map<String, String> macroDefinitionParameters= macroDefinition.getParameters();
                String gliffyName = macroDefinitionParameters.get("name");
                Object gliffyVersion = macroDefinitionParameters.get("version");
                // A version already set on the macro is kept, so a pinned diagram is never
                // re-pinned.
                if (gliffyVersion != null)
                    return macroDefinition;  // don't modify if version specified

                // The check is taken from the latest version of the context entity, which must be
                // an AbstractPage or the cast fails.
                ApprovalCheck.CheckedAttachment[] publishedAttachments= approvalAccessor
                        .getFinalApprovalCheck(((AbstractPage) context.getEntity()).getLatestVersion())
                        .getAttachments();

                // With a null or empty attachment list there is nothing to match, so the macro is
                // returned unchanged.
                if (publishedAttachments != null && publishedAttachments.length > 0) {
                    List<ApprovalCheck.CheckedAttachment> publishedAttachemtsList = Lists.newArrayList(publishedAttachments);

                    // first published attachment matching the gliffy diagram name, or null
                    ApprovalCheck.CheckedAttachment checkedAttachment  = Iterables.find(publishedAttachemtsList,
                            new Predicate<ApprovalCheck.CheckedAttachment>() {
                        @Override
                        public boolean apply(@Nullable ApprovalCheck.CheckedAttachment input) {
                            Attachment attachment = attachmentManager.getAttachment(input.getId());
                            // A match needs a file name with no dot that equals the diagram name
                            // ignoring case. For example, diagram "Flow" matches file "flow" but
                            // not "flow.png". Iterables.find returns the first match or the null
                            // default.
                            return (attachment != null && !attachment.getFileName().contains(".") && gliffyName.equalsIgnoreCase(attachment.getFileName()));
                        }
                    }, null);

                    if (null != checkedAttachment) {
                        // specify version to macro
                        Map<String, Object> updatedParameters = macroDefinition.getTypedParameters();
                        // The version is stored as text; version 3 becomes "3".
                        updatedParameters.put("version", checkedAttachment.getVersion()+"");
                        macroDefinition.setTypedParameters(updatedParameters);
                    }
                }
            }

            return macroDefinition;
        }
    }

    private class ExcerptIncludeUpdater  implements  MacroDefinitionUpdater {
        @Override
        public MacroDefinition update(MacroDefinition macroDefinition) {
            // Names are compared case-sensitively. A renamed "awp-excerpt-include" no longer
            // equals "include", so the second check cannot rename it again.
            if (macroDefinition.getName().equals("excerpt-include")) {
                macroDefinition.setName("awp-excerpt-include");
            }
            if (macroDefinition.getName().equals("include")) {
                macroDefinition.setName("awp-include");
            }

            return macroDefinition;
        }
    }
}
